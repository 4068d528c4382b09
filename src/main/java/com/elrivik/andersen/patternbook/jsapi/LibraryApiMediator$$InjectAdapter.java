/*
 * Dagger member-injection binding for LibraryApiMediator. attach resolves a binding for each of
 * the eight service types and for the JsApiMediator members. injectMembers sets the eight fields
 * from those bindings, then lets the superclass binding set _threadUtils. It has no provide key,
 * so the graph only injects instances created elsewhere.
 */
package com.elrivik.andersen.patternbook.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator}
 * and its members.  Do not use directly.
 */
public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<JsApiMediator> supertype;

  public LibraryApiMediator$$InjectAdapter() {
    // NOT_SINGLETON describes this binding only. The services it hands out are singletons when
    // their own types are, as LibraryApi is.
    super(null, "members/com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator", NOT_SINGLETON, LibraryApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names.
    _authenticationApi = (Binding<AuthenticationApi>)linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.AuthenticationApi", LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>)linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.LibraryApi", LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>)linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.TransactionApi", LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>)linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.DialogApi", LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>)linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.DeviceApi", LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>)linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.SettingsApi", LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>)linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.ConfigurationApi", LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>)linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.AnalyticsApi", LibraryApiMediator.class);
    // The superclass is requested as a non-required library binding, so JsApiMediator's own fields
    // are injected through its adapter.
    supertype = (Binding<JsApiMediator>)linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a field, so everything goes in injectMembersBindings and getBindings
    // stays empty.
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_libraryApi);
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_settingsApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields on the given instance with
   * appropriate bindings.
   */
  @Override public void injectMembers(LibraryApiMediator object) {
    // For a singleton type such as LibraryApi, every mediator receives the same instance, which is
    // why JsApiService keeps a set of mediators.
    object._authenticationApi = _authenticationApi.get();
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    // Superclass members are injected last. The two sets of fields do not overlap, so this order
    // changes no values.
    supertype.injectMembers(object);
  }
}
