package com.elrivik.andersen.patternbook.foliomodel.parser;

import com.elrivik.andersen.patternbook.foliomodel.Dimension;

/**
 * Simple model for an overlay asset from a manifest.
 */
class OverlayAsset
{
    /*
     * Object members.
     */

    public String id;
    public AssetType type;
    public String source;
    public Dimension size;
    public String tag;
    public boolean isLandscape;

    /*
     * Constructors.
     */

    OverlayAsset()
    {
        type = AssetType.RASTER;
    }
}
