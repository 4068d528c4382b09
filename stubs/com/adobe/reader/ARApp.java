// Stand-in for the Adobe Reader engine's application object: holds the context; its bitmap pool keeps nothing.
package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

public class ARApp
{
    /** ApplicationModule lists this class in staticInjections, which needs an @Inject static field. */
    @Inject
    static Context _appContext;

    private static final BitmapPool _bitmapPool = new BitmapPool();

    public static void init(Context context)
    {
        _appContext = context.getApplicationContext();
    }

    public static BitmapPool getBitmapPool()
    {
        return _bitmapPool;
    }

    /** Page bitmaps here are allocated per render and left to the garbage collector. */
    public static class BitmapPool
    {
        public void onNewPDFDocument()
        {
        }

        public void releaseResource()
        {
        }
    }
}
