/*
 * Builds LibraryModel for the Dagger 1 object graph. attach() asks the Linker for one binding per
 * dependency. getDependencies() reports those bindings split into constructor needs and field
 * needs. get() builds the object with the two constructor bindings and then calls injectMembers()
 * to fill the seven fields. attach() must run before get() or injectMembers(), because every
 * binding field stays null until then.
 */
package com.elrivik.andersen.patternbook.library.model;

import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.AssetUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * One object serves as the binding, the provider and the members injector, so the graph uses the
 * same instance both to construct LibraryModel and to fill its fields.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  private Binding<SignalFactory> signalFactoryParameterBinding;
  private Binding<AuthenticationProvider> authenticationProviderParameterBinding;
  private Binding<PersistenceManager> persistenceManagerBinding;
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<FolioFactory> folioFactoryBinding;
  private Binding<AssetUtils> assetUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  public LibraryModel$$InjectAdapter() {
    // Passes the provide key and the members-injection key for LibraryModel. The true flag marks
    // the binding as a singleton, matching @Singleton on the class.
    super("com.elrivik.andersen.patternbook.library.model.LibraryModel", "members/com.elrivik.andersen.patternbook.library.model.LibraryModel", true, LibraryModel.class);
  }
  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name, with
    // LibraryModel.class as the requester the linker reports against.
    signalFactoryParameterBinding = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", LibraryModel.class);
    authenticationProviderParameterBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", LibraryModel.class);
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.OperationFactory", LibraryModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", LibraryModel.class);
    folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.model.FolioFactory", LibraryModel.class);
    assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.AssetUtils", LibraryModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", LibraryModel.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go into getBindings and field bindings into injectMembersBindings, so
    // the linker can resolve exactly what get() and injectMembers() each need.
    getBindings.add(signalFactoryParameterBinding);
    getBindings.add(authenticationProviderParameterBinding);
    injectMembersBindings.add(persistenceManagerBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(signalFactoryBinding);
    injectMembersBindings.add(folioFactoryBinding);
    injectMembersBindings.add(assetUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }
  @Override
  public LibraryModel get() {
    // Constructs first and injects second, so none of the seven @Inject fields is set yet while
    // the LibraryModel constructor runs.
    LibraryModel result = new LibraryModel(signalFactoryParameterBinding.get(), authenticationProviderParameterBinding.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(LibraryModel object) {
    // Assigns package-private fields directly, so this class must stay in the same package as
    // LibraryModel.
    object._persistenceManager = persistenceManagerBinding.get();
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._signalFactory = signalFactoryBinding.get();
    object._folioFactory = folioFactoryBinding.get();
    object._assetUtils = assetUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
