/*
 * Base for concrete asset types, holding a URI and a Dimension in final fields. toString prints
 * the subclass name with both values, for example HtmlAsset(uri, 640x480).
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.net.Uri;

public abstract class Asset
{
    public final Uri uri;
    public final Dimension size;

    public Asset(Uri uri, Dimension size)
    {
        this.uri = uri;
        this.size = size;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + uri + ", " + size + ")";
    }
}
