/*
 * Supplies new raw SignalingHashMap instances to the injection graph without linking any
 * dependency. Each map built here reads the static signal factory, so static injection of
 * SignalingHashMap must already have run.
 */
package com.elrivik.andersen.patternbook.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap>
        implements Provider<SignalingHashMap>
{

    public SignalingHashMap$$InjectAdapter()
    {

        super("com.elrivik.andersen.patternbook.signal.collection.SignalingHashMap<K, V>",
                "members/com.elrivik.andersen.patternbook.signal.collection.SignalingHashMap", false,
                SignalingHashMap.class);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public SignalingHashMap get()
    {

        return new SignalingHashMap();
    }
}
