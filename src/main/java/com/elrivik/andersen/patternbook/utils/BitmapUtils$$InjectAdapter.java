/*
 * Provides BitmapUtils to Dagger, keyed by the class's full name; get() builds one through the
 * empty constructor.
 */
package com.elrivik.andersen.patternbook.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link BitmapUtils}.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils>
{
    public BitmapUtils$$InjectAdapter()
    {
        // The true flag marks the binding as a singleton, so Dagger keeps the first instance it
        // builds.
        super("com.elrivik.andersen.patternbook.utils.BitmapUtils", "members/com.elrivik.andersen.patternbook.utils.BitmapUtils", true, BitmapUtils.class);
    }

    @Override
    public BitmapUtils get()
    {
        return new BitmapUtils();
    }
}
