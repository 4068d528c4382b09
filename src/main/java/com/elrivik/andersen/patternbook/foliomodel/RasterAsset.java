/*
 * An Asset that adds nothing, passing its uri and size straight up.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset
{
    public RasterAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
