/*
 * Adds a crop box to RefCountedBitmap, read and written under the object lock; BitmapPool's
 * refCountPdfBitmap creates these only for bitmaps decoded at sample size one.
 */
package com.elrivik.andersen.patternbook.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap {
    public RefCountedPdfBitmap(Bitmap bitmap, Options options, BitmapPool pool) {
        super(bitmap, options, pool);
    }

    private Rect _cropBox = null;
    private long _renderedDur = 0;

    public synchronized void setCropBox(Rect cropBox) {
        _cropBox = cropBox;
    }

    public synchronized Rect getCropBox() {
        return _cropBox;
    }
}
