/*
 * Image overlay model with one asset and one raster thumbnail per orientation, null until set.
 * Both background colours start transparent, and the defaults are isomorphic scaling and centred
 * vertical and horizontal justification.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay
{
    public Asset portraitAsset;
    public Asset landscapeAsset;
    public RasterAsset portraitPdfThumbnail;
    public RasterAsset landscapePdfThumbnail;

    public int backgroundColor;
    public int pdfBackgroundColor;
    public ScalingBehavior scalingBehavior;
    public VerticalJustification verticalJustification;
    public HorizontalJustification horizontalJustification;

    public ImageOverlay(String id)
    {
        super(id);
        backgroundColor = Color.TRANSPARENT;
        pdfBackgroundColor = Color.TRANSPARENT;
        scalingBehavior = ScalingBehavior.ISOMORPHIC;
        verticalJustification = VerticalJustification.CENTER;
        horizontalJustification = HorizontalJustification.CENTER;
    }
}
