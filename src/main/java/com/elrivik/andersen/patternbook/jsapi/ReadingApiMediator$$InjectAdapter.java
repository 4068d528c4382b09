/*
 * Dagger binding that fills in ReadingApiMediator's injected fields on an instance that has
 * already been built. attach() resolves one binding per field plus the JsApiMediator members
 * binding. getDependencies() reports them to the graph. injectMembers() then copies each resolved
 * instance into the object, and attach() must run before it.
 */
package com.elrivik.andersen.patternbook.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binder which injects the {@link ReadingApiMediator}'s members.
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements MembersInjector<ReadingApiMediator> {
  /**
   * Resolved bindings, one per injected field of ReadingApiMediator, set by attach().
   */
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  /**
   * Members binding for JsApiMediator, so the base class's own injected fields are filled in too.
   */
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // The provide key is null, so this binding can only inject into an existing object and never
    // constructs one. That fits a constructor that takes a WebView.
    super(null, "members/com.elrivik.andersen.patternbook.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the type's fully qualified name, and ReadingApiMediator.class is
    // passed as the type that needs it.
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("com.elrivik.andersen.patternbook.jsapi.FolioDataApi", ReadingApiMediator.class);
    // The "members/" key asks only for field injection of the superclass, not for constructing it.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  /**
   * Used internally to collect dependencies of the bindings/providers
   * that are involved in this binding's dependency tree.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because all of
    // them are fields rather than constructor arguments.
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject}-annotated fields on {@code object}
   * and its supertypes.
   */
  @Override
  public void injectMembers(ReadingApiMediator object) {
    // Each get() asks the linked binding for an instance; these bindings are null until attach()
    // has run.
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    // The superclass's fields are injected after the subclass's own fields.
    supertype.injectMembers(object);
  }
}
