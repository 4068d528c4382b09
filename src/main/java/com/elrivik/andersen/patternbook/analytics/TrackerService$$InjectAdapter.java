/*
 * Lets the dependency injector build a TrackerService and fill its fields without reflection.
 * attach looks up one binding per dependency from the linker, and getDependencies reports which
 * ones the constructor needs and which the fields need. get calls the constructor and then
 * injectMembers. attach must run before get or injectMembers, since until then every binding field
 * is null.
 */
package com.elrivik.andersen.patternbook.analytics;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * An adapter for {@link TrackerService} that avoids reflection when first injecting into the constructor
 * and later when injecting fields.
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements MembersInjector<TrackerService>, Provider<TrackerService> {
  private Binding<OmnitureTracker> defaultTracker;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PreferencesService> preferenceService;
  private Binding<SettingsService> settingsService;
  private Binding<SignalFactory> signalFactory;
  /**
   * PreferencesService and SignalFactory are requested twice, once for the constructor and once
   * for field injection, so each role keeps its own binding.
   */
  private Binding<PreferencesService> ctorPreferenceService;
  private Binding<SignalFactory> ctorSignalFactory;

  public TrackerService$$InjectAdapter() {
    // Passes the provide key, the members key used for field injection, a singleton flag set to
    // true, and the class that requires the binding.
    super("com.elrivik.andersen.patternbook.analytics.TrackerService", "members/com.elrivik.andersen.patternbook.analytics.TrackerService", true, TrackerService.class);
  }

  @Override public void attach(Linker linker) {
    ctorPreferenceService = (Binding<PreferencesService>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.PreferencesService", TrackerService.class);
    ctorSignalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", TrackerService.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", TrackerService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", TrackerService.class);
    defaultTracker = (Binding<OmnitureTracker>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.OmnitureTracker", TrackerService.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", TrackerService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils", TrackerService.class);
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.PreferencesService", TrackerService.class);
  }

  @Override public void getDependencies(Set<Binding<?>> injectConstructor, Set<Binding<?>> injectMembers) {
    // The two constructor bindings go in the first set and the six field bindings in the second,
    // matching what get and injectMembers read.
    injectConstructor.add(ctorPreferenceService);
    injectConstructor.add(ctorSignalFactory);
    injectMembers.add(settingsService);
    injectMembers.add(signalFactory);
    injectMembers.add(defaultTracker);
    injectMembers.add(deviceUtils);
    injectMembers.add(networkUtils);
    injectMembers.add(preferenceService);
  }

  @Override public TrackerService get() {
    // The constructor runs first with its two dependencies, and the six fields are set only
    // afterwards, so the TrackerService constructor cannot rely on them.
    TrackerService result = new TrackerService(ctorPreferenceService.get(), ctorSignalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TrackerService object) {
    // Each binding's get supplies the instance, and the assignments write straight into the
    // service's fields, so those fields must stay visible to this package.
    object._settingsService = settingsService.get();
    object._signalFactory = signalFactory.get();
    object._defaultTracker = defaultTracker.get();
    object._deviceUtils = deviceUtils.get();
    object._networkUtils = networkUtils.get();
    object._preferenceService = preferenceService.get();
  }
}
