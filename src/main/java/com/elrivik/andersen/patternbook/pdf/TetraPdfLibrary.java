/*
 * Loads the native Adobe Reader library and hands out TetraPdfDocument instances, one per file
 * path, each with a reference count. The static ARViewer supplies the worker thread and cache
 * trimming that documents use through this class. If native loading fails, no viewer is created,
 * newPdfDocument returns null and posted runnables are dropped. releaseResources trims every cache
 * and then releases the shared bitmap pool.
 */
package com.elrivik.andersen.patternbook.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary {

    /**
     * Static, so every instance shares one viewer, and each successful construction replaces it.
     */
    private static ARViewer _arViewer = null;

    public TetraPdfLibrary (Context appContext) {
        super(appContext);

        // The native library is loaded from the lib folder under the app's data directory, and the
        // result decides whether ARApp and the viewer are set up.
        _initialized = JNIInitializer.ensureInit(appContext.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");
        if (_initialized) {
            ARApp.init(_appContext);
            _arViewer = new ARViewer(_appContext, this);
        }
        else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    @Override
    public synchronized PdfDocument newPdfDocument(String filePath) {
        if (filePath == null || filePath.isEmpty())
            throw new IllegalArgumentException("PDF filePath argument is invalid.");

        if (!_initialized)
            return null;

        ARApp.getBitmapPool().onNewPDFDocument();

        // A second request for the same path reuses the cached document. AddRef runs for new and
        // reused documents alike, so two calls for one path give a count of two, and each call
        // needs its own release.
        PdfDocument pdfDocument = _pdfDocMap.get(filePath);
        if (pdfDocument == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);

            pdfDocument = new TetraPdfDocument(this, filePath);
            _pdfDocMap.put(filePath, pdfDocument);
        }
        pdfDocument.AddRef();

        return pdfDocument;
    }

    @Override
    public void postToWorkerThread(Runnable runnable) {
        if (_arViewer != null)
            _arViewer.postToWorkerThread(runnable);
    }

    @Override
    public synchronized void releaseResources() {
        super.releaseResources();

        trimCache(null);

        ARApp.getBitmapPool().releaseResource();
    }

    public synchronized void trimCache(ARDocViewManager viewManager) {
        if (_arViewer != null)
            _arViewer.trimCache(viewManager);
    }
}
