/*
 * Dagger binding that builds PreferencesService around a SharedPreferencesFactory taken from the
 * graph. attach() requests that binding by its type-name key, getDependencies() reports it, and
 * get() passes its instance to the constructor. attach() must therefore have run before get().
 */
package com.elrivik.andersen.patternbook.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injection adapter for {@link PreferencesService}
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService>
{
    private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

    //--------------------------------------------------
    // CONSTRUCTION
    //--------------------------------------------------
    public PreferencesService$$InjectAdapter()
    {
        // The true flag marks the binding singleton, so the graph keeps a single service together
        // with its cached preferences.
        super("com.elrivik.andersen.patternbook.utils.PreferencesService", "members/" + "com.elrivik.andersen.patternbook.utils.PreferencesService", true, PreferencesService.class);
    }

    //--------------------------------------------------
    // PUBLIC API - Binding
    //--------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory", PreferencesService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencyBindings)
    {
        injectableBindings.add(sharedPreferencesFactory);
    }

    //--------------------------------------------------
    // PUBLIC API - Provider
    //--------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    public PreferencesService get() {
        // Builds the service from whatever instance the factory binding currently returns.
        return new PreferencesService(sharedPreferencesFactory.get());
    }
}
