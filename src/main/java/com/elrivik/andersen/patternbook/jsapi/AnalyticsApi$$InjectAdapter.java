/*
 * Lets the injection framework build AnalyticsApi. attach looks up the TrackerService binding and
 * the members binding of JsApiService, and getDependencies reports both. get then constructs the
 * object from the resolved TrackerService and injects JsApiService's fields. attach must run
 * before get, because both binding fields are null until then.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class file created by the dagger injection framework
 * to provide constructor injection to the AnalyticsApi class.
 * (amalgamating the javax.inject.Provider contract)
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The true flag matches the @Singleton annotation on AnalyticsApi. The members/ key names its
    // field injector rather than its provider.
    super("com.elrivik.andersen.patternbook.jsapi.AnalyticsApi", "members/com.elrivik.andersen.patternbook.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }
  @Override
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>)linker.requestBinding("com.elrivik.andersen.patternbook.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> needsMembersInjection) {
    injectables.add(trackerService);
    needsMembersInjection.add(supertype);
  }
  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }
}
