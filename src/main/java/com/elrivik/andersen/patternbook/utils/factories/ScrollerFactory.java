/*
 * Singleton that builds a new OverScroller from the given Context on each call, so views obtain
 * scrollers through injection.
 */
package com.elrivik.andersen.patternbook.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {
    @Inject
    public ScrollerFactory(){}

    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
