/*
 * Pannable image model with assets and initial viewports per orientation, null until set;
 * anchorPoint starts at (0, 0).
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay
{
    public Asset portraitAsset;
    public Asset landscapeAsset;
    public Rect portraitInitialViewport;
    public Rect landscapeInitialViewport;
    public PointF anchorPoint;

    public ImagePanOverlay(String id)
    {
        super(id);
        anchorPoint = new PointF(0f, 0f);
    }
}
