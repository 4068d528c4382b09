/*
 * Lets the injection framework build DeviceApi. attach looks up bindings for DeviceUtils,
 * NetworkUtils and PurchasingServiceFactory, plus the members binding of JsApiService.
 * getDependencies reports the three as constructor inputs and the superclass as needing field
 * injection. get builds the object from the three resolved values and then fills the inherited
 * fields through injectMembers. attach must run before get, because the bindings are null until
 * then.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class file created by the dagger injection framework
 * to provide constructor injection to the DeviceApi class.
 * (amalgamating the javax.inject.Provider contract)
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on DeviceApi.
    super("com.elrivik.andersen.patternbook.jsapi.DeviceApi", "members/com.elrivik.andersen.patternbook.jsapi.DeviceApi", true, DeviceApi.class);
  }
  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory", DeviceApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/com.elrivik.andersen.patternbook.jsapi.JsApiService", DeviceApi.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> needsMembersInjection) {
    injectables.add(deviceUtils);
    injectables.add(networkUtils);
    injectables.add(purchasingServiceFactory);
    needsMembersInjection.add(supertype);
  }
  @Override
  public DeviceApi get() {
    // The three dependencies are passed in constructor order: DeviceUtils, NetworkUtils,
    // PurchasingServiceFactory. The package-private constructor keeps this class in the same
    // package.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }
}
