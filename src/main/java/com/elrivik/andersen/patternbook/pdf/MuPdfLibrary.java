/*
 * MuPDF-backed library that starts a worker thread, caches one document per file path and hands
 * out counted references to those documents.
 */
package com.elrivik.andersen.patternbook.pdf;

import android.content.Context;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary
{
	/**
	 * Static and filled by static injection; newPdfDocument passes along whatever it holds, so
	 * injection has to run first.
	 */
	@Inject
	static BitmapPool _bitmapPool;

	private static MuPdfWorkerThread _workerThread = null;

	/* ================================================================================= */
	public MuPdfLibrary(Context appContext)
	{
		super(appContext);

		_initialized = true;

		Object signal = new Object();
		// Each construction replaces the shared static worker thread.
		_workerThread = new MuPdfWorkerThread(signal);
		_workerThread.start();

		// Wait for handler is created in worker thread.
		synchronized (signal)
		{
			try
			{
				// Checking readiness before each wait covers a notify sent before this thread
				// began waiting; an interrupt ends the wait early, possibly before the thread is
				// ready.
				while (_workerThread.isReady() == false)
				{
					signal.wait();
				}
			}
			catch (InterruptedException e)
			{
				// Do nothing...
			}
		}
	}

	/* ================================================================================= */
	@Override
	public synchronized MuPdfDocument newPdfDocument(String filePath)
	{
		if (filePath != null && !filePath.isEmpty())
		{
			MuPdfDocument pdfDoc = (MuPdfDocument) _pdfDocMap.get(filePath);

			if (pdfDoc == null)
			{
				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
				pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
				_pdfDocMap.put(filePath, pdfDoc);
			}

			// Every call, whether the document is cached or new, adds a reference that
			// releasePdfDocument must balance.
			pdfDoc.AddRef();
			return pdfDoc;
		}
		else
		{
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}
	}

	/* ================================================================================= */
	@Override
	public void postToWorkerThread(Runnable r)
	{
		_workerThread.post(r);
	}
}
