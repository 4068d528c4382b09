/*
 * Renders one page of a PDF asset into a ref-counted bitmap on a background thread, through one of
 * two PDF back ends chosen by PdfUtils.enableMuPDF. Setters store the zoom factors, viewport,
 * window size, justification and overlay scaling, and render() packs them into a
 * PdfPageBitmapRequest whose source rectangle comes from calculateSrcRect(). The Tetra path issues
 * an asynchronous request and blocks on a monitor until an inner sink callback reports a status.
 * The MuPDF path calls synchronously, and both paths report through the same numeric status codes,
 * which render() turns into exceptions. The PdfDocument is created lazily, kept open across
 * renders, and freed by unload().
 */
package com.elrivik.andersen.patternbook.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.HorizontalJustification;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.foliomodel.ScalingBehavior;
import com.elrivik.andersen.patternbook.foliomodel.VerticalJustification;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.image.RefCountedPdfBitmap;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.pdf.PdfDocument;
import com.elrivik.andersen.patternbook.pdf.PdfManager;
import com.elrivik.andersen.patternbook.pdf.PdfPageBitmapRequest;
import com.elrivik.andersen.patternbook.pdf.PdfPageBitmapResponse;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.PdfUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.PrioritizedTaskScheduler;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {
    /**
     * Set to true only by setScalingBehavior(); it switches calculateSrcRect() to the overlay
     * clipping calculation and is passed through in the request.
     */
    private boolean _isOverlay = false;
    private boolean _isViewportScalable = false;
    private float _scalingFactor = 1f;
    private float _anchorScalingFactor = 1f;
    /**
     * Copy of the viewport used by the previous render(); it is empty until the first render, so
     * the first call always passes the viewport-change check.
     */
    private Rect _prevViewportRect = new Rect();
    private Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;
    /**
     * Non-null only while getPageBitmapViaTetra() runs, so an unload() from its timeout path can
     * detach it.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Created lazily on the first render and reused until unload() releases it and nulls it; the
     * next render then creates and opens a new one.
     */
    private PdfDocument _pdfDoc = null;
    private final PdfAsset _asset;
    /**
     * Computed once from the asset; setScalingFactor() uses it to cap the anchor factor of
     * non-scalable renderers.
     */
    private final float _maxAnchorScalingFactor;
    private PdfManager _pdfManager;
    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    public PdfAssetRenderer(Article article, PdfAsset asset, PrioritizedTaskScheduler<LoadPriority> threadPool,
            PdfManager pdfManager, boolean isViewportScalable, FolioViewUtils folioViewUtils,
            ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(threadPool);

        // Only the presence of the article and its folio is checked; the article itself is not
        // kept.
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }

        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    /**
     * render the PDF bitmap
     *
     * @return the rendered bitmap
     */
    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // Sanity check. Should never try to render a PDF on the main thread.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // if the previous viewport is non-zero
        //      compare to the current viewport
        //      throw if they are different on a non-scalable renderer
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }
        // The viewport is copied rather than referenced, because setViewport() writes into the
        // same _viewportRect object and would otherwise change the remembered value too.
        _prevViewportRect.set(_viewportRect);

        // construct the filepath
        String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());

        // convert the asset's page index to a zero-based page number
        int pageNum = Math.max(_asset.pageIndex - 1, 0);
        // create the request object
        final PdfPageBitmapRequest request = new PdfPageBitmapRequest();

        request.filePath = filePath;
        // pageIndex is one-based, so pageIndex 3 becomes pageNum 2, and 0 or negative values clamp
        // to page 0.
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        // Recomputed on every render from the current scaling factor and viewport; the same
        // rectangle is later stored on the bitmap through setViewport().
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        RefCountedPdfBitmap refPdfBitmap = null;

        // status codes: 0 ok, 5 timed out, 6 interrupted, 7 out of memory
        PdfPageBitmapResponse response = PdfUtils.enableMuPDF ? getPageBitmapViaMuPDF(request)
                : getPageBitmapViaTetra(request);
        if (response != null) {
            // Status 7 becomes OutOfMemoryError, 5 and 6 become CancellationException, and any
            // other non-zero status, or status 0 without a bitmap, becomes IllegalStateException.
            // For example, the Tetra page-number mismatch produces status 1 and lands in the last
            // branch.
            if (response.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (response.status == 6
                    || response.status == 5) {
                /* ref counted pdf bitmap might not exist for those status values */
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (response.status != 0 || response.refPdfBitmap == null) {
                throw new IllegalStateException("getPageBitmap failed");
            }

            if (response.refPdfBitmap != null) {
                // The bitmap records the source rectangle, zoom factor and crop box it was
                // rendered with; the crop box is null on the MuPDF path.
                response.refPdfBitmap.setViewport(request.srcRect);
                response.refPdfBitmap.setScalingFactor(_scalingFactor);
                response.refPdfBitmap.setCropBox(response.cropBox);

                refPdfBitmap = response.refPdfBitmap;
            }
        }

        return refPdfBitmap;
    }

    /**
     * Attaches a fresh sink, fires getPageBitmapAsync, then blocks until the sink reports a status
     * or about 15 s have passed. It handles interruption, timeout and out-of-memory, then copies
     * the delivered bitmap into a response.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
        // Construct the PdfDocument and attach the PdfDocumentAdviseSink
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // All sink objects should not live past the duration of a render()
        final Object responseReadySignal = new Object();
        // Each call gets its own signal object and sink, so a late callback on an earlier sink
        // notifies that sink's own signal, not this one.
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        _pdfDoc.attachSink(_sink);

        // open the document if necessary
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // remember the start time
        final long startTime = System.currentTimeMillis();

        // issue the async request
        _pdfDoc.getPageBitmapAsync(request);

        // wait for the response
        final long timeOut = 15000L;
        // The wait loop holds the same monitor the sink notifies on. Rechecking _status after each
        // wake-up covers spurious wake-ups, and if the callback set a status before the lock was
        // taken, the loop is skipped.
        synchronized (responseReadySignal) {
            // -1 means no response has been delivered yet
            while (_sink._status == -1) {
                // wait until response has been delivered
                try {
                    // Returns on notify, on a spurious wake-up or after 15 s; the elapsed time
                    // since startTime is measured below instead of being inferred from the return.
                    responseReadySignal.wait(timeOut);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum, System.currentTimeMillis() - startTime);
                    // On interruption the pending request is cancelled and status 6 recorded, but
                    // the document stays open for reuse.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break;
                }

                // Detect time out
                long renderTime = System.currentTimeMillis() - startTime;
                // Example: a wait that returns at 15002 ms elapsed sets status 5, while one that
                // returns at 9000 ms with no status keeps looping.
                if (renderTime >= timeOut) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, renderTime);
                    _sink._status = 5;
                }

                // On time out or out-of-memory, release resource of the pdf document
                if ((_sink._status == 5)
                        || (_sink._status == 7)) {
                    // On timeout (5) or out-of-memory (7) the document is closed, and unload()
                    // detaches the sink, releases the document through the library and nulls
                    // _pdfDoc, so the next render starts with a new document.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        // After unload() _pdfDoc is null and the sink has already been detached, so detaching is
        // skipped here.
        if (_pdfDoc != null) {
            /* detaching sink should happen here. Since once detached, no more response will be delivered.*/
            _pdfDoc.detachSink(_sink);
        }

        // create a response object
        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;

        // check for success
        if (response.status == 0) {
            // The delivered page must match the requested one; for example, a request for page 4
            // answered with page 3 gets status 1.
            if (request.pageNum != _sink._pageNum) {
                // Sanity check.
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum, (System.currentTimeMillis() - startTime));
                response.status = 1;
            } else {
                // update model
                response.pageNum = _sink._pageNum;

                // we must copy the bitmap
                if (_sink._bitmap != null) {
                    try {
                        // The sink's bitmap is copied into a new ref-counted bitmap, and a copy
                        // that exhausts memory turns the response into status 7 with no bitmap. If
                        // the sink delivered no bitmap, the response keeps status 0 with no
                        // bitmap, which render() rejects.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError outOfMemory) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            }
        }

        // done with the sink
        _sink = null;
        return response;
    }

    /**
     * Opens the document if needed and renders synchronously. A null result maps to status 6 and
     * an OutOfMemoryError maps to status 7, with cropBox left null.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
        // Construct the PdfDocument
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // open the document if necessary
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // create a response object
        PdfPageBitmapResponse response = null;
        RefCountedBitmap refBitmap = null;
        try {
            // issue the sync request
            refBitmap = _pdfDoc.getPageBitmapSync(request);

            response = new PdfPageBitmapResponse();
            if (refBitmap != null) {
                response.status = 0;
                // The PDF form is kept in the response, while the original reference is released
                // in the finally block on every path, including out-of-memory.
                response.refPdfBitmap = refBitmap.toPdf();
                response.cropBox = null;
            } else {
                response.refPdfBitmap = null;
                response.status = 6;
            }
        } catch (OutOfMemoryError outOfMemory) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            // An OutOfMemoryError can come from getPageBitmapSync itself, before the response
            // object exists, so the response is created here if needed.
            if (response == null) {
                response = new PdfPageBitmapResponse();
            }
            response.refPdfBitmap = null;
            response.status = 7;
        } finally {
            if (refBitmap != null) {
                refBitmap.release();
            }
        }

        return response;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorFactor, float scalingFactor) {
        if (_isViewportScalable == false) {
            // non-scalable renderers use the anchor factor, capped at the maximum anchor factor
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorFactor;
            _scalingFactor = scalingFactor;
        }
    }

    @Override
    public void setViewport(Rect viewport) {
        // Non-scalable renderers therefore keep an empty viewport, which makes calculateSrcRect()
        // use the whole scaled page.
        if (_isViewportScalable == false) {
            throw new IllegalStateException(
                    "Only viewport scalable renderers take viewports. " +
                            "Non-viewport scalable renderers will render the entire pdf");
        }

        // A null or empty viewport is ignored and the previous viewport stays in place; a valid
        // one is copied into _viewportRect rather than referenced.
        if (viewport != null && !viewport.isEmpty()) {
            _viewportRect.set(viewport);
        }
    }

    /**
     * returns the current viewport
     *
     * @return viewport.
     */
    @Override
    public Rect getViewport() {
        // Returns the live internal Rect, so changes made by the caller alter what the next render
        // uses.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension contentDeclaredSize) {
        _contentDeclaredSize = contentDeclaredSize;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Any call, even with null, marks the renderer as an overlay for all later renders;
        // nothing in this class resets the flag.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification justification) {
        _horizontalJustification = justification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification justification) {
        _verticalJustification = justification;
    }

    /**
     * Request to release the PDF resource because it is no longer in use
     */
    @Override
    public void unload() {
        if (_pdfDoc != null) {
            // Called directly and from the Tetra timeout path; _sink is non-null only during a
            // Tetra render, so otherwise null is passed here.
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            // Nulling the field makes the next render create and open a fresh document.
            _pdfDoc = null;
        }
    }

    /**
     * Starts from the full page scaled by _scalingFactor, so a 1000x800 asset at 1.5 gives
     * (0,0,1500,1200). Overlays replace this with the viewport-clipped result from PdfUtils.
     * Otherwise a non-empty viewport clips it, so viewport (200,100,900,700) yields
     * (200,100,900,700); Rect.intersect leaves the rectangle unchanged when the two do not
     * overlap.
     */
    private Rect calculateSrcRect() {
        // Calculate the srcRect based on window size, viewport and scaling factor.
        final int scaledWidth = Math.round(_asset.size.width * _scalingFactor);
        final int scaledHeight = Math.round(_asset.size.height * _scalingFactor);
        Rect srcRect = new Rect(0, 0, scaledWidth, scaledHeight);
        if (_isOverlay) {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size, _viewportRect,
                    _scalingBehavior, _scalingFactor, _verticalJustification, _horizontalJustification);
        } else if (_viewportRect != null && !_viewportRect.isEmpty()) {
            srcRect.intersect(_viewportRect);
        }
        DpsLog.v(
                DpsLogCategory.PDF,
                "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                _windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height : 0,
                _viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0,
                _viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);
        return srcRect;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Class used for getting notified when a page bitmap is ready.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        /**
         * -1 means no callback has arrived yet; the wait loop keys on this value and also writes 5
         * or 6 into it itself.
         */
        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(final Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            // The fields are written before taking the monitor, and notify() then wakes the thread
            // waiting in getPageBitmapViaTetra.
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = bitmap;
            // notify
            synchronized (_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }
}
