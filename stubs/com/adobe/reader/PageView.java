// Stand-in for the Adobe Reader engine's page view: renders the requested patch on the library's worker thread (via the MuPDF stand-in) and reports it to the document.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.MuPDFCore;
import com.elrivik.andersen.patternbook.pdf.PdfPageBitmapRequest;
import com.elrivik.andersen.patternbook.pdf.TetraPdfDocument;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class PageView
{
    private final TetraPdfDocument _document;

    /** Bumped by every cancel, so a render queued before it is dropped. */
    private final AtomicInteger _generation = new AtomicInteger();

    private MuPDFCore _core = null;

    public PageView(TetraPdfDocument document)
    {
        _document = document;
    }

    public void openDocument(final PdfPageBitmapRequest request)
    {
        final int generation = _generation.get();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (_core == null)
                        _core = new MuPDFCore(null, _document.getFilePath());
                    _document.onOpened();
                }
                catch (IOException e)
                {
                    report(generation, 1, request, null);
                    return;
                }
                render(generation, request);
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request)
    {
        final int generation = _generation.get();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                render(generation, request);
            }
        });
    }

    public void cancelGetPageBitmap()
    {
        _generation.incrementAndGet();
    }

    public void closeDocument()
    {
        _generation.incrementAndGet();
        _document.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_core != null)
                    _core.onDestroy();
                _core = null;
            }
        });
    }

    private void render(int generation, PdfPageBitmapRequest request)
    {
        if (_core == null || generation != _generation.get())
        {
            report(generation, 1, request, null);
            return;
        }

        Rect patch = request.srcRect;
        try
        {
            Bitmap bitmap = Bitmap.createBitmap(patch.width(), patch.height(), Bitmap.Config.ARGB_8888);
            _core.drawPage(bitmap, request.pageNum,
                    (int) Math.round(request.declaredSize.width * request.zoomLevel),
                    (int) Math.round(request.declaredSize.height * request.zoomLevel),
                    patch.left, patch.top, patch.width(), patch.height(), request.isOverlay);
            report(generation, 0, request, bitmap);
        }
        catch (OutOfMemoryError e)
        {
            report(generation, 7, request, null);
        }
    }

    private void report(int generation, int status, PdfPageBitmapRequest request, Bitmap bitmap)
    {
        if (generation == _generation.get())
            _document.onPageBitmapReady(status, request.pageNum, bitmap, request.srcRect);
    }
}
