/*
 * Dagger binding that builds NetworkUtils from three other graph bindings. attach() looks up the
 * SignalFactory, ConnectivityManager and Application bindings by type-name key, and
 * getDependencies() reports them so the graph can link them. get() then takes each instance and
 * passes them to the constructor, so attach() must have run before get().
 */
package com.elrivik.andersen.patternbook.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.elrivik.andersen.patternbook.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injection adapter for {@link NetworkUtils}
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils>
{
    private Binding<SignalFactory> signalFactory;
    private Binding<ConnectivityManager> connectivityManager;
    private Binding<Application> app;

    //--------------------------------------------------
    // CONSTRUCTION
    //--------------------------------------------------
    public NetworkUtils$$InjectAdapter()
    {
        // The true flag marks the binding singleton, matching the @Singleton on NetworkUtils.
        super("com.elrivik.andersen.patternbook.utils.NetworkUtils", "members/" + "com.elrivik.andersen.patternbook.utils.NetworkUtils", true, NetworkUtils.class);
    }

    //--------------------------------------------------
    // PUBLIC API - Binding
    //--------------------------------------------------
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Each key is a fully qualified type name, and NetworkUtils.class is passed as the
        // requiring type.
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", NetworkUtils.class);
        connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
        app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencyBindings)
    {
        // These three are exactly the bindings that get() reads.
        injectableBindings.add(signalFactory);
        injectableBindings.add(connectivityManager);
        injectableBindings.add(app);
    }

    //--------------------------------------------------
    // PUBLIC API - Provider
    //--------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    public NetworkUtils get() {
        // The argument order must match the constructor: factory, manager, application.
        return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
    }
}
