/*
 * Fills the static signal factory of SignalingArrayList. attach asks the linker for the
 * SignalFactory binding, and inject later copies that binding's instance into the static field.
 * attach must come before inject, and inject must come before the first list is constructed,
 * because the list constructor reads that field.
 */
package com.elrivik.andersen.patternbook.signal.collection;

import com.elrivik.andersen.patternbook.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingArrayList$$StaticInjection extends StaticInjection
{

    private Binding<SignalFactory> _signalFactory;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {

        _signalFactory = (Binding<SignalFactory>)
                linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory",
                        SignalingArrayList.class);
    }

    @Override
    public void inject()
    {

        SignalingArrayList._signalFactory = _signalFactory.get();
    }
}
