/*
 * Dagger binding that puts NotificationHelper into the object graph under its class-name key, with
 * the true flag marking it singleton. get() calls the no-argument constructor, which looks up the
 * NotificationManager itself, so no bindings are attached.
 */
package com.elrivik.andersen.patternbook.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger injection adapter for {@link NotificationHelper}
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper>
{
    //--------------------------------------------------
    // CONSTRUCTION
    //--------------------------------------------------
    public NotificationHelper$$InjectAdapter()
    {
        super("com.elrivik.andersen.patternbook.utils.NotificationHelper", "members/" + "com.elrivik.andersen.patternbook.utils.NotificationHelper", true, NotificationHelper.class);
    }

    //--------------------------------------------------
    // PUBLIC API - Provider
    //--------------------------------------------------
    @SuppressWarnings("unchecked")
    @Override
    public NotificationHelper get() {
        // No dependencies are read here, so get() can run without a linking step.
        return new NotificationHelper();
    }
}
