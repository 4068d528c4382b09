/*
 * Fills the static signal factory of SignalingHashMap. attach asks the linker for the
 * SignalFactory binding, and inject then copies that binding's instance into the static field.
 * attach must come before inject, and inject must come before the first map is constructed,
 * because the map constructor reads the field.
 */
package com.elrivik.andersen.patternbook.signal.collection;

import com.elrivik.andersen.patternbook.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection
{

    private Binding<SignalFactory> _signalFactory;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {

        _signalFactory = (Binding<SignalFactory>)
                linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory",
                        SignalingHashMap.class);
    }

    @Override
    public void inject()
    {
        SignalingHashMap._signalFactory = _signalFactory.get();
    }
}
