/*
 * Lets Dagger's Linker create DistributionService instances. attach resolves one binding per
 * dependency by its fully qualified key, getDependencies reports those bindings for graph
 * validation, and get builds the object. SignalFactory is the single constructor argument, while
 * the other eight types are written straight into the service's fields by injectMembers. attach
 * must run before get, getDependencies or injectMembers, since every binding field stays null
 * until then.
 */
package com.elrivik.andersen.patternbook.distribution;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory;
import com.elrivik.andersen.patternbook.utils.TimeUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs a DistributionService and injects its member fields.
 */
public final class DistributionService$$InjectAdapter extends Binding<DistributionService> implements MembersInjector<DistributionService>, Provider<DistributionService> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<EntitlementService> entitlementServiceBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<TimeUtils> timeUtilsBinding;
  private Binding<LoggingService> loggingServiceBinding;

  public DistributionService$$InjectAdapter() {
    // Registers under both the plain key and the members/ key, so one adapter serves requests for
    // a fully built instance and for field injection alone; the true argument is Dagger's
    // singleton flag.
    super("com.elrivik.andersen.patternbook.distribution.DistributionService", "members/com.elrivik.andersen.patternbook.distribution.DistributionService", true, DistributionService.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Passing DistributionService.class as the requester lets the Linker name the class that
    // needed a key when that key cannot be resolved.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", DistributionService.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", DistributionService.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.image.BitmapFactory", DistributionService.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", DistributionService.class);
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.HttpUtils", DistributionService.class);
    entitlementServiceBinding = (Binding<EntitlementService>) linker.requestBinding("com.elrivik.andersen.patternbook.entitlement.EntitlementService", DistributionService.class);
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory", DistributionService.class);
    timeUtilsBinding = (Binding<TimeUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.TimeUtils", DistributionService.class);
    loggingServiceBinding = (Binding<LoggingService>) linker.requestBinding("com.elrivik.andersen.patternbook.logging.LoggingService", DistributionService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> parameterDependencies, Set<Binding<?>> memberDependencies) {
    // Only SignalFactory counts as a parameter dependency because it is the sole constructor
    // argument; the other eight are member dependencies set after construction.
    parameterDependencies.add(signalFactoryBinding);
    memberDependencies.add(settingsServiceBinding);
    memberDependencies.add(bitmapFactoryBinding);
    memberDependencies.add(deviceUtilsBinding);
    memberDependencies.add(httpUtilsBinding);
    memberDependencies.add(entitlementServiceBinding);
    memberDependencies.add(sharedPreferencesFactoryBinding);
    memberDependencies.add(timeUtilsBinding);
    memberDependencies.add(loggingServiceBinding);
  }

  @Override
  public DistributionService get() {
    // The constructor runs before injectMembers, so the DistributionService constructor body must
    // not use any injected field, because each one is still null at that point.
    DistributionService result = new DistributionService(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DistributionService object) {
    // Assigns the service's fields directly from this package, so those fields must keep these
    // names and must not become private, or this class no longer compiles.
    object._settingsService = settingsServiceBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._httpUtils = httpUtilsBinding.get();
    object._entitlementService = entitlementServiceBinding.get();
    object._sharedPreferencesFactory = sharedPreferencesFactoryBinding.get();
    object._timeUtils = timeUtilsBinding.get();
    object._loggingService = loggingServiceBinding.get();
  }
}
