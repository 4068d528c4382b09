/*
 * Lets the injection framework build ConfigurationApi. attach looks up the DeviceUtils and
 * ExternalIntentHandler bindings plus JsApiService's members binding. getDependencies lists the
 * two constructor inputs separately from the superclass that needs field injection. get constructs
 * the object with both resolved values and then fills the inherited fields through injectMembers.
 * attach must run before get, because every binding field is null until then.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class file created by the dagger injection framework
 * to provide constructor injection to the ConfigurationApi class.
 * (amalgamating the javax.inject.Provider contract)
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // Passes false where the singleton services pass true, matching the absence of @Singleton on
    // ConfigurationApi.
    super("com.elrivik.andersen.patternbook.jsapi.ConfigurationApi", "members/com.elrivik.andersen.patternbook.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }
  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> needsMembersInjection) {
    injectables.add(deviceUtils);
    injectables.add(externalIntentHandler);
    needsMembersInjection.add(supertype);
  }
  @Override
  public ConfigurationApi get() {
    // Arguments follow the constructor's order, DeviceUtils then ExternalIntentHandler. Superclass
    // fields are injected only after construction.
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }
}
