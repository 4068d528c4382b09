package com.elrivik.andersen.patternbook.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapPoolList {
    /**
     * Time when the BitmapPoolList was last accessed to get or return a Bitmap.
     */
    private Time _lastAccessTime;

    /**
     * List of Bitmaps that have a specific width, height and Bitmap.Config as defined in BitmapPoolKey.
     * The ordering of the Bitmaps in the List is by the time that they were returned to the BitmapPool.
     */
    private List<Bitmap> _bitmaps;

    public BitmapPoolList() {
        _lastAccessTime = new Time();
        _lastAccessTime.setToNow();
        _bitmaps = new ArrayList<Bitmap>();
    }

    /**
     * Get a Bitmap in the list. May return null.
     */
    public synchronized Bitmap getBitmap() {
        Bitmap result = null;
        if (_bitmaps.size() > 0) {
            // Most recently returned Bitmap is at index 0.
            result = _bitmaps.remove(0);
        }
        if (result != null) {
            _lastAccessTime.setToNow();
        }
        return result;
    }

    /**
     * Return a Bitmap to this Bitmaplist.  The Bitmap must match this BitmapList's width, height and
     * Bitmap.Config.  It must also be mutable.
     *
     * @param bitmap    - Bitmap to be added to this BitmapList.
     *
     * @return          - whether or not the Bitmap was successfully added to this BitmapList.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap) {
        boolean result = false;
        if (bitmap != null) {
            if (bitmap.isMutable()) {
                bitmap.eraseColor(0);
                _bitmaps.add(0, bitmap);
                _lastAccessTime.setToNow();
                result = true;
            }
            else {
                throw new IllegalArgumentException("Bitmap must be mutable!");
            }
        }
        return result;
    }

    /**
     * Get the last access time.
     */
    public Time getLastAccessTime() {
        return _lastAccessTime;
    }

    /**
     * Drain all the Bitmaps in this BitmapList.
     *
     * @return  number of bytes drained.
     */
    public synchronized int drain() {
        int byteDrained = 0;
        for (Iterator<Bitmap> it = _bitmaps.iterator(); it.hasNext(); ) {
            Bitmap bitmap = it.next();
            byteDrained += bitmap.getByteCount();
            bitmap.recycle();
            it.remove();
        }
        _bitmaps.clear();
        return byteDrained;
    }

    /**
     * Trim this Bitmap list down by requesting byteRequested bytes.
     *
     * @param byteRequested - number of bytes to trim.
     *
     * @return - actual number of bytes trimmed.
     */
    public synchronized int trim(int byteRequested) {
        int byteDrained = 0;
        for (Iterator<Bitmap> it = _bitmaps.iterator(); it.hasNext(); ) {
            Bitmap bitmap = it.next();
            byteDrained += bitmap.getByteCount();
            bitmap.recycle();
            it.remove();
            if (byteDrained >= byteRequested) {
                break;
            }
        }
        return byteDrained;
    }

    /**
     * @return - number of bytes used by Bitmaps in this BitmapList.
     */
    public synchronized int getByteCount() {
        int bitmapByteCount = 0;
        for (Bitmap bitmap : _bitmaps) {
            bitmapByteCount += bitmap.getByteCount();
        }
        return bitmapByteCount;
    }

    /**
     * @return - whether or not this BitmapList has Bitmaps.
     */
    public synchronized boolean isEmpty() {
        return _bitmaps.isEmpty();
    }
}
