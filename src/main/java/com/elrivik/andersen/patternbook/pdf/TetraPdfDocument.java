/*
 * Holds one PDF file for an Adobe Reader PageView that renders its page bitmaps.
 * getPageBitmapAsync marks a render as pending, tells the library a bitmap was requested, and
 * hands the request to the page view. The first request opens the document with that request.
 * After onOpened sets the opened flag, later requests ask for the bitmap directly.
 */
package com.elrivik.andersen.patternbook.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument
{
    private final PageView _pageView;

    public TetraPdfDocument(TetraPdfLibrary pdfLibrary, String filePath) {
        super(pdfLibrary, filePath);
        _pageView = new PageView(this);
    }

    @Override
    public synchronized void close()
    {
        super.close();
        _pageView.closeDocument();
    }

    public void postToWorkerThread(Runnable runnable)
    {
        if (_pdfLibrary == null)
            throw new IllegalStateException("_pdfLibrary is null");

        ((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnable);
    }

    @Override
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request)
    {
        // Only one asynchronous render may be outstanding, so a second call before the pending
        // flag is cleared throws.
        if(!_renderPending.compareAndSet(false, true))
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");

        _pdfLibrary.onGetPageBitmap(this);

        if (!_opened)
            _pageView.openDocument(request);
        else
            _pageView.getPageBitmap(request);
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
    {
        return null;
    }

    @Override
    public void cancelGetPageBitmap()
    {
        // getAndSet clears the flag and cancels in the page view only if a render was pending, so
        // repeated cancels do nothing.
        if(_renderPending.getAndSet(false))
            _pageView.cancelGetPageBitmap();
    }

    public void trimCache(ARDocViewManager viewManager)
    {
        if (_pdfLibrary != null)
            ((TetraPdfLibrary)_pdfLibrary).trimCache(viewManager);
    }

    public void onOpened()
    {
        _opened = true;
    }

    public PageView getPageView() {
        return _pageView;
    }
}
