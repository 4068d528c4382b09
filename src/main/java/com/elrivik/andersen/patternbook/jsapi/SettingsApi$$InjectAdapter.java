/*
 * Dagger binding that both constructs SettingsApi and injects its members. attach() resolves the
 * TrackerService needed by the constructor and the JsApiService members binding. get() builds the
 * object from the resolved TrackerService, then runs injectMembers(), which fills in only the
 * superclass's fields.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link SettingsApi}'s members.
 */
public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements Provider<SettingsApi>, MembersInjector<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    // Unlike the ReadingApiMediator adapter, this one passes a provide key, so the graph can ask
    // it to create SettingsApi instances.
    super("com.elrivik.andersen.patternbook.jsapi.SettingsApi", "members/com.elrivik.andersen.patternbook.jsapi.SettingsApi", false, SettingsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  /**
   * Used internally to collect dependencies of the bindings/providers
   * that are involved in this binding's dependency tree.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // trackerService is a constructor argument, so it goes into getBindings; the superclass's
    // field injection goes into injectMembersBindings.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a {@code SettingsApi} instance with its
   * {@code @Inject}-annotated fields injected.
   */
  @Override
  public SettingsApi get() {
    // Construction happens first; field injection can only follow once the instance exists.
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject}-annotated fields on {@code object}
   * and its supertypes.
   */
  @Override
  public void injectMembers(SettingsApi object) {
    // SettingsApi declares no injected fields of its own, so only the superclass binding is
    // applied.
    supertype.injectMembers(object);
  }
}
