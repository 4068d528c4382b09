/*
 * Asset subtype that adds nothing to the URI and size held by Asset.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset
{
    public HtmlAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
