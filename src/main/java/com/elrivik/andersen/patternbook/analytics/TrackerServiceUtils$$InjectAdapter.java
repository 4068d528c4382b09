/*
 * Lets the dependency injector build a TrackerServiceUtils through its constructor without
 * reflection. attach fetches the AlertUtils and PreferencesService bindings, getDependencies lists
 * both as constructor needs, and get passes their instances in.
 */
package com.elrivik.andersen.patternbook.analytics;

import com.elrivik.andersen.patternbook.utils.AlertUtils;
import com.elrivik.andersen.patternbook.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * An adapter for {@link TrackerServiceUtils} that avoids reflection when injecting into the constructor.
 */
public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils> implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils", "members/com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
  }

  @Override public void attach(Linker linker) {
    alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.AlertUtils", TrackerServiceUtils.class);
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.PreferencesService", TrackerServiceUtils.class);
  }

  /**
   * The members set stays empty because TrackerServiceUtils declares no injected fields, which is
   * also why this adapter does not implement MembersInjector.
   */
  @Override public void getDependencies(Set<Binding<?>> injectConstructor, Set<Binding<?>> injectMembers) {
    injectConstructor.add(alertUtils);
    injectConstructor.add(preferenceService);
  }

  @Override public TrackerServiceUtils get() {
    // attach must have run first; otherwise both binding fields are still null.
    return new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
  }
}
