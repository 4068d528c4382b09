/*
 * Base for PDF libraries that keeps the app context, a map of open documents by path and the
 * single current document in static fields. Every instance shares this state, and each
 * construction replaces the map. releasePdfDocument closes a document and removes it from the map
 * once its last reference goes. onGetPageBitmap keeps one extra reference on whichever document
 * rendered last.
 */
package com.elrivik.andersen.patternbook.pdf;

import android.content.Context;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary
{
	protected static boolean _initialized = false;

	protected static Context _appContext = null;

	protected static PdfDocument _currentPdf = null;

	protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

	/* ================================================================================= */
	public PdfLibrary(Context appContext)
	{
		if (appContext != null)
		{
			_appContext = appContext;
		}
		else
		{
			throw new NullPointerException("context was null");
		}

		_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
	}

	/* ================================================================================= */
	public abstract PdfDocument newPdfDocument(String filePath);

	/* ================================================================================= */
	public abstract void postToWorkerThread(Runnable r);

	/* ================================================================================= */
	public synchronized void releasePdfDocument(PdfDocument pdfDoc)
	{
		// Null documents are ignored, and until a subclass sets _initialized nothing is released,
		// not even the count.
		if (_initialized && pdfDoc != null && pdfDoc.Release() == 0)
		{
			DpsLog.d(DpsLogCategory.PDF,
					 "PdfLibrary.releasePdfDocument: %s",
					 pdfDoc.getFilePath());
			pdfDoc.close();
			_pdfDocMap.remove(pdfDoc.getFilePath());
		}
	}

	/* ================================================================================= */
	/**
	 * Keep single current PdfDocument at a time.
	 * This function is called from PdfDocument.getPageBitmapSync().
	 */
	public synchronized void onGetPageBitmap(PdfDocument pdfDoc)
	{
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());
		// When the same document renders again, its count goes down and back up, e.g. 2 to 1 to 2,
		// so it stays open as long as the caller still holds its own reference.
		releasePdfDocument(_currentPdf);
		_currentPdf = pdfDoc;
		_currentPdf.AddRef();
	}

	/* ================================================================================= */
	public synchronized void releaseResources()
	{
		if (_initialized)
		{
			releasePdfDocument(_currentPdf);
			_currentPdf = null;

			if (!_pdfDocMap.isEmpty())
			{
				DpsLog.w(DpsLogCategory.PDF,
						 "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected",
						 _pdfDocMap.size());
				// Left-over entries are closed whatever their counts, and then the map is emptied.
				for (Map.Entry<String, PdfDocument> kv : _pdfDocMap.entrySet())
				{
					kv.getValue().close();
				}
				_pdfDocMap.clear();
			}
		}
	}

	/* ================================================================================= */
	public PdfDocument getCurrentPdf()
	{
		return _currentPdf;
	}
}
