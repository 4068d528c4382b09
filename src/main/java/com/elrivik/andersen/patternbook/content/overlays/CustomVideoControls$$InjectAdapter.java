/*
 * Lets the Dagger object graph fill the injected field of the video controls view. attach asks the
 * linker for the signal factory binding, getDependencies reports it as a members-only dependency,
 * and injectMembers copies the bound instance into the field, so attach must run before any
 * injection.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
    implements MembersInjector<CustomVideoControls> {
    private Binding<SignalFactory> _signalFactory;

    public CustomVideoControls$$InjectAdapter() {
        // The null provide key means this binding only injects members and never constructs the
        // view itself.
        super(null, "members/com.elrivik.andersen.patternbook.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
    }

    @Override public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", CustomVideoControls.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
    }

    @Override public void injectMembers(CustomVideoControls object) {
        object._signalFactory = _signalFactory.get();
    }
}
