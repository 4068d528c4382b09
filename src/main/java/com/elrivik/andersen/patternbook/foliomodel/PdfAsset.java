package com.elrivik.andersen.patternbook.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset
{
    // 1-based page of the document at uri
    public final int pageIndex;

    public PdfAsset(Uri uri, int pageIndex, Dimension size)
    {
        super(uri, size);
        this.pageIndex = pageIndex;
    }
}
