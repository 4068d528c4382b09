/*
 * Dagger binding that puts MediaUtils into the object graph under its class-name key, with the
 * true flag marking it singleton. get() calls the no-argument constructor, which fetches the
 * AudioManager itself.
 */
package com.elrivik.andersen.patternbook.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger injection adapter for {@link MediaUtils}
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils>
{
    //--------------------------------------------------
    // CONSTRUCTION
    //--------------------------------------------------
    public MediaUtils$$InjectAdapter()
    {
        super("com.elrivik.andersen.patternbook.utils.MediaUtils", "members/" + "com.elrivik.andersen.patternbook.utils.MediaUtils", true, MediaUtils.class);
    }

    //--------------------------------------------------
    // PUBLIC API - Provider
    //--------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    public MediaUtils get() {
        // No other bindings are needed, so there is nothing to attach before this call.
        return new MediaUtils();
    }
}
