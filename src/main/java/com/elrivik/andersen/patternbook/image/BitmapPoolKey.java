/*
 * Names a pool slot by bitmap dimension and config; BitmapPool builds one for each request and
 * each returned bitmap to find its list in a HashMap.
 */
package com.elrivik.andersen.patternbook.image;

import android.graphics.Bitmap;

import com.elrivik.andersen.patternbook.foliomodel.Dimension;

public class BitmapPoolKey {
    private final Dimension _dimension;
    private final Bitmap.Config _config;

    public BitmapPoolKey(Dimension dimension, Bitmap.Config config) {
        _dimension = dimension;
        _config = config;
    }

    public Dimension getDimension() {
        return _dimension;
    }

    public Bitmap.Config getConfig() {
        return _config;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BitmapPoolKey) {
            BitmapPoolKey other = (BitmapPoolKey) o;
            return other == this || (_config == other._config &&
                    _dimension.equals(other._dimension));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Every ARGB_8888 key gets the same hash whatever its dimension, but equals still compares
        // dimension and config, so those keys share a bucket yet stay distinct.
        if (_config == Bitmap.Config.ARGB_8888) {
            return 0x1564;
        } else {
            return 0xAB2 + _dimension.hashCode();
        }
    }
}
