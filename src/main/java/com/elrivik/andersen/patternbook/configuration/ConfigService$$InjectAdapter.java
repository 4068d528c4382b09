/*
 * Dagger binding that supplies ConfigService through constructor injection. attach resolves the
 * bindings for ConfigXmlParser and HttpUtils, and get passes their current instances to the
 * constructor. attach must have run first, because get dereferences both bindings.
 */
package com.elrivik.andersen.patternbook.configuration;

import com.elrivik.andersen.patternbook.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of type com.elrivik.andersen.patternbook.configuration.ConfigService.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.configuration.ConfigService", "members/com.elrivik.andersen.patternbook.configuration.ConfigService", true, ConfigService.class);
  }

  /**
  	 * Used internally by Dagger to resolve references to types that were not known at compile
  	 * time.
  	 */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>)linker.requestBinding("com.elrivik.andersen.patternbook.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.HttpUtils", ConfigService.class);
  }

  /**
  	 * Returns the direct dependencies of the provided instance.
  	 */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are constructor arguments, so they go into getBindings, and no
    // members-injection dependency is reported.
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }

  /**
  	 * Returns a fully-injected instance of this binders type.
  	 */
  @Override public ConfigService get() {
    // The order of the arguments must match the ConfigService constructor: parser first, then HTTP
    // helper.
    ConfigService result = new ConfigService(configParser.get(), httpUtils.get());
    return result;
  }

}
