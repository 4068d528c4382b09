// Stand-in for the MuPDF engine: counts and renders pages with the framework's PdfRenderer, or (where that cannot run, e.g. under Robolectric) counts page objects and fills the page plain.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore
{
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private ParcelFileDescriptor _file = null;

    private PdfRenderer _renderer = null;

    private int _pageCount = 0;

    public MuPDFCore(Context context, String path) throws IOException
    {
        File file = new File(path);
        try
        {
            _file = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            _renderer = new PdfRenderer(_file);
            _pageCount = _renderer.getPageCount();
        }
        catch (RuntimeException | LinkageError e)
        {
            onDestroy();
        }

        if (_renderer == null || _pageCount == 0)
        {
            Matcher pages = PAGE_OBJECT.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
            while (pages.find())
                _pageCount++;
        }
    }

    public int countPages()
    {
        return _pageCount;
    }

    /**
     * Renders the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into
     * the top left corner of the bitmap. Page numbers are zero-based.
     */
    public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, boolean isOverlay)
    {
        bitmap.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
        if (_renderer == null || page < 0 || page >= _renderer.getPageCount())
            return;

        PdfRenderer.Page pdfPage = _renderer.openPage(page);
        try
        {
            Matrix transform = new Matrix();
            transform.setScale((float) pageW / pdfPage.getWidth(), (float) pageH / pdfPage.getHeight());
            transform.postTranslate(-patchX, -patchY);
            pdfPage.render(bitmap, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
        finally
        {
            pdfPage.close();
        }
    }

    public synchronized void onDestroy()
    {
        try
        {
            if (_renderer != null)
                _renderer.close();
            if (_file != null)
                _file.close();
        }
        catch (IOException | RuntimeException e)
        {
            // Nothing left to release.
        }
        _renderer = null;
        _file = null;
    }
}
