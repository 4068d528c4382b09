/*
 * Helps decode images into reused bitmaps, and estimates bitmap memory as width times height times
 * the bytes per pixel of a config.
 */
package com.elrivik.andersen.patternbook.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils
{
    @Inject public BitmapUtils()
    {
    }

    public BitmapFactory.Options createOptionsToRecycle(final Bitmap bitmap, final int inSampleSize)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding writes into this existing bitmap's memory instead of allocating new memory;
        // reuse needs a mutable bitmap, hence inMutable.
        options.inBitmap = bitmap;
        options.inSampleSize = inSampleSize;
        options.inMutable = true;
        return options;
    }

    public int getEstimatedBitmapSizeInBytes(final int width, final int height)
    {
        // Assumes ARGB_8888 at 4 bytes per pixel, so 100 by 50 gives 20000 bytes.
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getEstimatedBitmapSizeInBytes(final int width, final int height, final Bitmap.Config config)
    {
        return width * height * getBytesPerPixel(config);
    }

    public int getBytesPerPixel(final Bitmap.Config config)
    {
        //noinspection deprecation
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
                return 2;
            case ARGB_4444:
                // ARGB_4444 is counted as 4 bytes from KitKat on and as 2 bytes on older
                // platforms.
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? 4 : 2;
            case ARGB_8888:
                return 4;
            default:
                throw new IllegalArgumentException("Unsupported config: " + config);
        }
    }
}
