/*
 * Binds ViewControllerFactory into a Dagger object graph. attach looks up the bindings for
 * SignalFactory, FolioViewUtils and SettingsService by their class-name keys, and getDependencies
 * reports them as member-injection dependencies. get builds a factory with the no-arg constructor
 * and then fills its three fields through injectMembers. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link ViewControllerFactory} instances and injects their fields.
 */
public final class ViewControllerFactory$$InjectAdapter
        extends Binding<ViewControllerFactory>
        implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
    
    /**
     * Each binding is resolved in attach from the fully qualified name of its type, and is only
     * read when a factory is injected.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<SettingsService> _settingsService;


    public ViewControllerFactory$$InjectAdapter() {
        // The second key with the members/ prefix lets this adapter also answer members-only
        // requests; true marks the binding as a singleton, matching @Singleton on the factory.
        super("com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory",
                "members/com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory",
                true, ViewControllerFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // The cast is unchecked: the Linker returns a binding for the key string, and the key must
        // name the same type as the field.
        _signalFactory =
                (Binding<SignalFactory>) linker.requestBinding(
                        "com.elrivik.andersen.patternbook.signal.SignalFactory",
                        ViewControllerFactory.class);
        _folioViewUtils =
                (Binding<FolioViewUtils>) linker.requestBinding(
                        "com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils",
                        ViewControllerFactory.class);
        
        _settingsService =
                (Binding<SettingsService>) linker.requestBinding(
                        "com.elrivik.andersen.patternbook.configuration.SettingsService",
                        ViewControllerFactory.class);

    }

    @Override
    public void getDependencies(Set<Binding<?>> dependencies,
                                Set<Binding<?>> injectMembersBindings) {
        // All three go into the member set and none into dependencies, because the factory's
        // constructor takes no arguments and every dependency is a field.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_settingsService);

    }

    @Override
    public ViewControllerFactory get() {

        // Construction and field injection are separate steps, so the fields are null until
        // injectMembers returns.
        ViewControllerFactory result = new ViewControllerFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ViewControllerFactory object) {
        // Assigns the package-private fields directly, so their names and visibility must stay in
        // step with ViewControllerFactory.
        object._signalFactory = _signalFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._settingsService = _settingsService.get();
    }
}
