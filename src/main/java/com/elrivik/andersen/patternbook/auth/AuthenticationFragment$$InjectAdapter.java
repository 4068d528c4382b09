/*
 * Creates and injects AuthenticationFragment for the object graph. attach resolves a binding for
 * each of the six injected types by its class-name key, and getDependencies reports those bindings
 * as members-injection dependencies. injectMembers copies one instance from each binding into the
 * fragment's package-private field of the same name. get builds a fragment with the no-argument
 * constructor and then injects it. attach has to run before get or injectMembers, because the
 * binding fields stay null until it does.
 */
package com.elrivik.andersen.patternbook.auth;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a MembersInjector and Factory for a fragment.
 */
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment>
    implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
  /**
   * One binding per injected field of the fragment; attach fills them in and injectMembers reads
   * them.
   */
  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  /**
   * Creates a new member injector for the fragment class.
   */
  public AuthenticationFragment$$InjectAdapter() {
    // The provide key is the fully qualified class name, and the members key is that same name
    // prefixed with members/.
    super("com.elrivik.andersen.patternbook.auth.AuthenticationFragment", "members/com.elrivik.andersen.patternbook.auth.AuthenticationFragment", false, AuthenticationFragment.class);
  }

  /**
   * Requests the bindings for the fragment's injected fields from the linker.
   *
   * @param linker the linker used to resolve the bindings
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
      // Each key is the fully qualified name of the dependency's type, and
      // AuthenticationFragment.class is given as the class that requires it.
      _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", AuthenticationFragment.class);
      _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
      _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
      _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils", AuthenticationFragment.class);
      _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", AuthenticationFragment.class);
      _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ExternalIntentHandler", AuthenticationFragment.class);
  }

  /**
   * {@inheritDoc}
   *
   * @param getBindings
   * @param injectMembersBindings
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // All six bindings are members-injection dependencies. getBindings is left unchanged because
      // the constructor used in get takes no arguments.
      injectMembersBindings.add(_libraryModel);
      injectMembersBindings.add(_authenticationHandlerFactory);
      injectMembersBindings.add(_authProgressDialogFactory);
      injectMembersBindings.add(_networkUtils);
      injectMembersBindings.add(_settingsService);
      injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public AuthenticationFragment get() {
    // The fragment is built directly, and then its fields are filled exactly as for a fragment the
    // system created.
    AuthenticationFragment AuthenticationFragment = new AuthenticationFragment();
    injectMembers(AuthenticationFragment);
    return AuthenticationFragment;
  }

  @Override
  public void injectMembers(AuthenticationFragment AuthenticationFragment) {
      // Fields are assigned in the same order attach requested their bindings, each one from that
      // binding's get().
      AuthenticationFragment._libraryModel = _libraryModel.get();
      AuthenticationFragment._authenticationHandlerFactory = _authenticationHandlerFactory.get();
      AuthenticationFragment._authProgressDialogFactory = _authProgressDialogFactory.get();
      AuthenticationFragment._networkUtils = _networkUtils.get();
      AuthenticationFragment._settingsService = _settingsService.get();
      AuthenticationFragment._externalIntentHandler = _externalIntentHandler.get();
  }
}
