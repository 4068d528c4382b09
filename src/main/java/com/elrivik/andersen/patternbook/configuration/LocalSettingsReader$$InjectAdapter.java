/*
 * Dagger binding that supplies LocalSettingsReader by passing the resolved Context into its
 * constructor. attach must run before get, because get reads the Context binding that attach
 * stores.
 */
package com.elrivik.andersen.patternbook.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of type com.elrivik.andersen.patternbook.configuration.LocalSettingsReader.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.configuration.LocalSettingsReader", "members/com.elrivik.andersen.patternbook.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  /**
  	 * Used internally by Dagger to resolve references to types that were not known at compile
  	 * time.
  	 */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  /**
  	 * Returns the direct dependencies of the provided instance.
  	 */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor argument, so it is a get dependency, and no members-injection
    // dependency is reported.
    getBindings.add(context);
  }

  /**
  	 * Returns a fully-injected instance of this binders type.
  	 */
  @Override public LocalSettingsReader get() {
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }

}
