/*
 * Supplies new SignalingArrayList instances to the injection graph without linking any dependency.
 * Each list built here reads the static signal factory, so static injection of SignalingArrayList
 * must already have run.
 */
package com.elrivik.andersen.patternbook.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList>
        implements Provider<SignalingArrayList>
{

    public SignalingArrayList$$InjectAdapter()
    {

        super("com.elrivik.andersen.patternbook.signal.collection.SignalingArrayList<E>",
                "members/com.elrivik.andersen.patternbook.signal.collection.SignalingArrayList", false,
                SignalingArrayList.class);
    }

    @Override
    public SignalingArrayList get()
    {

        return new SignalingArrayList<>();
    }
}
