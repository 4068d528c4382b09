/*
 * Dagger binding for TimeUtils: get calls the no-argument constructor directly. With no
 * dependencies, it defines no attach or member injection.
 */
package com.elrivik.andersen.patternbook.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A manual binding between the binding key com.elrivik.andersen.patternbook.utils.TimeUtils and a
 * JIT Binding.
 */
public final class TimeUtils$$InjectAdapter
    extends Binding<TimeUtils>
    implements Provider<TimeUtils> {

    public TimeUtils$$InjectAdapter() {
        // The true flag matches TimeUtils' @Singleton annotation.
        super("com.elrivik.andersen.patternbook.utils.TimeUtils", "members/com.elrivik.andersen.patternbook.utils.TimeUtils", true, TimeUtils.class);
    }
    
    @Override
    public TimeUtils get() {
        TimeUtils result = new TimeUtils();
        return result;
    }
}
