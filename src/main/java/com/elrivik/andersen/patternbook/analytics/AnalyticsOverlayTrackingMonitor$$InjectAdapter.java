/*
 * Dagger binding that provides AnalyticsOverlayTrackingMonitor by calling its no-argument
 * constructor. It injects no fields, so callers must still call initWithHandler on the result.
 */
package com.elrivik.andersen.patternbook.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Part of Dagger's Compile Time dependency injection
 */
public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor> implements Provider<AnalyticsOverlayTrackingMonitor> {

    public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
        // The keys name the class for provision and for member injection; true marks the binding
        // as a singleton.
        super("com.elrivik.andersen.patternbook.analytics.AnalyticsOverlayTrackingMonitor", "members/com.elrivik.andersen.patternbook.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
    }

    @Override
    public AnalyticsOverlayTrackingMonitor get() {
        AnalyticsOverlayTrackingMonitor result = new AnalyticsOverlayTrackingMonitor();

        return result;
    }
}
