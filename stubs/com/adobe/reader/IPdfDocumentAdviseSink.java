// Stand-in for the Adobe Reader engine's page-bitmap callback interface.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink
{
    /** status: 0 ok, 1 failed, 5 timed out, 6 interrupted, 7 out of memory. */
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
