/*
 * Builds the single ActivityLifecycleService by constructor injection. attach asks the linker for
 * the MainApplication and SignalFactory bindings, getDependencies reports both, and get passes
 * their instances to the constructor. attach must run before get, or both binding fields are still
 * null.
 */
package com.elrivik.andersen.patternbook.utils;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService>
        implements Provider<ActivityLifecycleService>
{

    private Binding<MainApplication> app;
    private Binding<SignalFactory> signalFactory;

    public ActivityLifecycleService$$InjectAdapter()
    {

        // The true argument marks the binding as a singleton, matching the class's @Singleton
        // annotation.
        super("com.elrivik.andersen.patternbook.utils.ActivityLifecycleService",
                "members/com.elrivik.andersen.patternbook.utils.ActivityLifecycleService", true,
                ActivityLifecycleService.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {

        app = (Binding<MainApplication>)
                linker.requestBinding("com.elrivik.andersen.patternbook.MainApplication",
                        ActivityLifecycleService.class);

        signalFactory = (Binding<SignalFactory>)
                linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory",
                        ActivityLifecycleService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injections, Set<Binding<?>> dependencies)
    {

        // Both go in the first set because get consumes them through the constructor; nothing is
        // field-injected, so the second set stays empty.
        injections.add(app);
        injections.add(signalFactory);
    }

    @Override
    public ActivityLifecycleService get()
    {

        return new ActivityLifecycleService(app.get(), signalFactory.get());
    }
}
