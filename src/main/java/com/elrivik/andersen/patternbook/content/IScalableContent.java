package com.elrivik.andersen.patternbook.content;

import android.graphics.Rect;

public interface IScalableContent {
    /**
     * Change the scaling when the parent view is zoomed.
     *
     * @param viewportScale Scale of the parent view port.
     * @param relativeScale The scale factor of this view.
     * @param viewportRect  Visible part of this view; may be null.
     * @param forceUpdate   Apply the scale even if it has not changed.
     */
    public void setScalingFactor(float viewportScale, float relativeScale, Rect viewportRect,
            boolean forceUpdate);

    /**
     * Change the view port when the parent view is zoomed.
     *
     */
    public void setViewportWhenScaled(Rect viewportRect, boolean forceRefresh);
}
