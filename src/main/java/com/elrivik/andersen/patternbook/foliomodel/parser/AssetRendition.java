package com.elrivik.andersen.patternbook.foliomodel.parser;

import android.net.Uri;

import com.elrivik.andersen.patternbook.foliomodel.Dimension;

/**
 * Simple model for an asset rendition from a manifest.
 */
class AssetRendition
{
    /*
     * Object members.
     */

    public AssetType type;
    public Uri source;
    public Dimension size;
    public boolean includesOverlays;
    public boolean paginated;

    /*
     * Constructors.
     */

    AssetRendition()
    {
        includesOverlays = false;
        paginated = false;
    }
}
