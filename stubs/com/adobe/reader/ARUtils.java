// Stand-in for the Adobe Reader engine's debug helpers: saves a bitmap as PNG on external storage.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ARUtils
{
    public static void saveBitmapToSdCard(int number, Bitmap bitmap)
    {
        File file = new File(Environment.getExternalStorageDirectory(), "bitmap_" + number + ".png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (IOException e)
        {
            Log.w("ARUtils", "Could not save " + file, e);
        }
    }
}
