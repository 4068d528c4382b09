package com.elrivik.andersen.patternbook.analytics.overlays;

/**
 * Defines that an overlay is trackable.
 */
public interface ITrackableOverlay {
    /**
     * @return The tracker associated with the overlay
     */
    public OverlayTracker getTracker();
}
