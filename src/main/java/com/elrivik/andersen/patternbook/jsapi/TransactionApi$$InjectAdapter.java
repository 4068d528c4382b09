/*
 * Builds and injects TransactionApi for a Dagger object graph. The linker first calls attach to
 * look up one binding per injected field. getDependencies then reports those bindings so the graph
 * can link them. Only after that may get or injectMembers run, because both read the attached
 * bindings. get constructs the object with its no-argument constructor and fills its fields, and
 * injectMembers also passes the object to JsApiService's members binding, which sets the fields
 * that type declares.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.library.operation.OperationManager;
import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** Inject adapter for {@link com.elrivik.andersen.patternbook.jsapi.TransactionApi}. */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi> implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
  /**
   * Each binding field holds the graph's binding for the TransactionApi field of the same name;
   * all of them are null until attach runs.
   */
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<JsApiService> _jsApiService;

  public TransactionApi$$InjectAdapter() {
    // The provide key lets the graph supply TransactionApi by type, the members key lets it inject
    // an existing instance, and true marks the binding as a singleton.
    super("com.elrivik.andersen.patternbook.jsapi.TransactionApi", "members/com.elrivik.andersen.patternbook.jsapi.TransactionApi", true, TransactionApi.class);
  }

  /** Used by the graph generator to initialize the bindings. */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", TransactionApi.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.OperationManager", TransactionApi.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory", TransactionApi.class);
    // Requested under JsApiService's members key with mustHaveInjections false, so the lookup
    // doesn't require JsApiService to declare injected fields of its own.
    _jsApiService = (Binding<JsApiService>) linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  /** Used by the graph generator to obtain references to the inject types. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a field injection, so all seven go into injectMembersBindings;
    // getBindings stays empty because the constructor takes no arguments.
    injectMembersBindings.add(_libraryOperationFactory);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_jsApiService);
  }

  /** Used by the graph generator to obtain instances of type {@link TransactionApi}. */
  @Override
  public TransactionApi get() {
    TransactionApi result = new TransactionApi();
    injectMembers(result);
    return result;
  }

  /** Used by the graph generator to inject instances of {@link TransactionApi}. */
  @Override
  public void injectMembers(TransactionApi object) {
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._operationManager = _operationManager.get();
    object._executor = _executor.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    // Runs after this class's six fields are set, to fill the fields JsApiService declares;
    // passing the object here compiles only because TransactionApi is assignable to JsApiService.
    _jsApiService.injectMembers(object);
  }
}
