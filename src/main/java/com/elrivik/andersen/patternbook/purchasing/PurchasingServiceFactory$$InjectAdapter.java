/*
 * Dagger binding that builds a PurchasingServiceFactory and fills its settings and logging fields.
 * attach must run first, because it looks up the two dependency bindings by key and get and
 * injectMembers read them. getDependencies reports both as member-injection dependencies. get
 * constructs the factory with its no-argument constructor and then calls injectMembers, which
 * copies each dependency binding's current instance into the matching field.
 */
package com.elrivik.andersen.patternbook.purchasing;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Injection Adapter
 */
public final  class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory> implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
  private Binding<SettingsService> _settingsService;
  private Binding<LoggingService> _loggingService;
  public PurchasingServiceFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, which matches the @Singleton annotation
    // on the class.
    super("com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory", "members/com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
  }
  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", PurchasingServiceFactory.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elrivik.andersen.patternbook.logging.LoggingService", PurchasingServiceFactory.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_settingsService);
    injectBindings.add(_loggingService);
  }
  @Override
  public PurchasingServiceFactory get() {
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    // The fields are filled only after construction, so the factory's constructor cannot use them.
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(PurchasingServiceFactory object) {
    object._settingsService = _settingsService.get();
    object._loggingService = _loggingService.get();
  }
}
