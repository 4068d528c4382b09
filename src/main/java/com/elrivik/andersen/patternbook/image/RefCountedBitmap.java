/*
 * Wraps a bitmap with a reference count that starts at one, and retain adds a holder. The release
 * that brings the count to zero passes the bitmap and its options back to the BitmapPool. If there
 * is no pool, or the pool does not keep it, the bitmap is recycled instead.
 */
package com.elrivik.andersen.patternbook.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

public class RefCountedBitmap {
    private int _referenceCount = 1;
    private Bitmap _bitmap;
    private Options _options;
    private final BitmapPool _pool;
    private Rect _viewport = null;
    private float _scalingFactor = 1.0f;

    public RefCountedBitmap(Bitmap bitmap, Options options, BitmapPool pool) {
        if (bitmap == null) {
            throw new NullPointerException("Must pass in a non-null bitmap!");
        }

        _bitmap = bitmap;
        _options = options;
        _pool = pool;
    }

    public synchronized Bitmap getBitmap() {
        return _bitmap;
    }

    public synchronized void retain() {
        _referenceCount++;
    }

    public synchronized void release() {
        // Releasing past zero throws, so the first reference and each retain need exactly one
        // matching release.
        if (_referenceCount == 0) {
            throw new IllegalStateException(
                "Cannot release a bitmap that has already reached a reference count of 0!");
        }

        _referenceCount--;

        if (_referenceCount == 0 && _bitmap != null) {
            boolean recycled = false;
            if (_pool != null) {
                recycled = _pool.returnBitmap(_bitmap, _options);
            }

            if (!recycled) {
                _bitmap.recycle();
            }

            // After this, getBitmap returns null for this wrapper.
            _bitmap = null;
        }
    }

    public void setOptions(Options options) {
        _options = options;
    }

    public void setViewport(Rect viewport) {
        _viewport = viewport;
    }

    public Rect getViewport() {
        return _viewport;
    }

    public void setScalingFactor(float newScalingFactor) {
        _scalingFactor = newScalingFactor;
    }

    public float getScalingFactor() {
        return _scalingFactor;
    }

    public RefCountedPdfBitmap toPdf() {
        RefCountedPdfBitmap pdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
        pdfBitmap.setScalingFactor(_scalingFactor);
        pdfBitmap.setViewport(_viewport);
        // The new wrapper takes over the bitmap with a fresh count of one, and clearing it here
        // means releasing this wrapper never hands the bitmap back.
        _bitmap = null;
        return pdfBitmap;
    }
}
