/*
 * Dagger binding for EntitlementService that mixes constructor and field injection. Three
 * dependencies go to the constructor. Six more are written into its underscore-prefixed fields by
 * injectMembers, which get calls right after construction. attach must run first, since every
 * binding field is assigned only there. getDependencies mirrors this split, so the linker knows
 * which bindings construction needs and which only member injection needs.
 */
package com.elrivik.andersen.patternbook.entitlement;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code EntitlementService}'s dependencies.
 */
@SuppressWarnings("unchecked")
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService>
    implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
  /**
   * This field and the next two are constructor dependencies.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<SharedPreferencesFactory> sharedPrefsFactory;
  /**
   * From here down, each dependency is written to its matching field in injectMembers.
   */
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<EntitlementXmlParser> entitlementXmlParser;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementService> directEntitlementService;
  private Binding<LoggingService> loggingService;

  public EntitlementService$$InjectAdapter() {
    // The singleton flag is true. The members key identifies this adapter for members-only
    // injection requests.
    super("com.elrivik.andersen.patternbook.entitlement.EntitlementService", "members/com.elrivik.andersen.patternbook.entitlement.EntitlementService", true, EntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified class name, and EntitlementService is recorded as the class
    // that needs it.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", EntitlementService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", EntitlementService.class);
    sharedPrefsFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory", EntitlementService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.HttpUtils", EntitlementService.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", EntitlementService.class);
    entitlementXmlParser = (Binding<EntitlementXmlParser>) linker.requestBinding("com.elrivik.andersen.patternbook.entitlement.EntitlementXmlParser", EntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", EntitlementService.class);
    directEntitlementService = (Binding<DirectEntitlementService>) linker.requestBinding("com.elrivik.andersen.patternbook.entitlement.DirectEntitlementService", EntitlementService.class);
    loggingService = (Binding<LoggingService>) linker.requestBinding("com.elrivik.andersen.patternbook.logging.LoggingService", EntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(backgroundExecutor);
    getBindings.add(sharedPrefsFactory);
    // These six are member dependencies, matching the fields set in injectMembers.
    injectMembersBindings.add(httpUtils);
    injectMembersBindings.add(settingsService);
    injectMembersBindings.add(entitlementXmlParser);
    injectMembersBindings.add(deviceUtils);
    injectMembersBindings.add(directEntitlementService);
    injectMembersBindings.add(loggingService);
  }

  @Override
  public EntitlementService get() {
    // Arguments go in the order signalFactory, backgroundExecutor, sharedPrefsFactory. The other
    // six fields are still unset while the constructor runs, so it cannot use them.
    EntitlementService result = new EntitlementService(signalFactory.get(), backgroundExecutor.get(), sharedPrefsFactory.get());
    // Fills the six fields before the instance is returned, so callers never receive a half-built
    // object.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementService object) {
    // These target fields must stay visible within the package for this adapter to assign them;
    // making one private breaks this method.
    object._httpUtils = httpUtils.get();
    object._settingsService = settingsService.get();
    object._xmlParser = entitlementXmlParser.get();
    object._deviceUtils = deviceUtils.get();
    // DirectEntitlementService comes through its own adapter, which builds it from its five
    // constructor dependencies.
    object._directEntitlementService = directEntitlementService.get();
    object._loggingService = loggingService.get();
  }

}
