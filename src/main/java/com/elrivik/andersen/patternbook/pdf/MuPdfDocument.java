/*
 * Renders regions of PDF pages into pooled bitmaps through MuPDFCore. The constructor opens the
 * file and counts its pages. getPageBitmapSync, one call at a time, makes this the library's
 * current document and draws on the caller's thread. close queues the core's destruction on the
 * library's worker thread.
 */
package com.elrivik.andersen.patternbook.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.image.BitmapPool;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument
{
	private final BitmapPool _bitmapPool;

	private MuPDFCore _muPdfCore = null;

	private int _numPages = 0;

	/* ================================================================================= */
	public MuPdfDocument(MuPdfLibrary muPdfLibrary, BitmapPool bitmapPool, String filePath)
	{
		super(muPdfLibrary, filePath);
		_bitmapPool = bitmapPool;

		try
		{
			_muPdfCore = new MuPDFCore(null /* context */, filePath);
			// Any exception from opening or counting leaves _opened false; a file with zero pages
			// still counts as opened but is logged.
			_numPages = _muPdfCore.countPages();

			_opened = true;
		}
		catch (Exception e)
		{
			_opened = false;
		}

		if (!_opened || _numPages == 0)
		{
			DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
		}
	}

	/* ================================================================================= */
	@Override
	public synchronized void close()
	{
		super.close();

		_pdfLibrary.postToWorkerThread(new Runnable()
		{
			@Override
			public void run()
			{
				closeInternal();
			}
		});
	}

	/* ================================================================================= */
	@Override
	public void getPageBitmapAsync(PdfPageBitmapRequest request)
	{
	}

	/* ================================================================================= */
	@Override
	public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest r)
	{
		// Note: This function is not synchronized except adding/removing sink
		// because callers should call it in turn.
		RefCountedBitmap refCountedBitmap = null;

		if (_opened)
		{
			// The flag admits one render at a time: a second call made while one is running throws
			// instead of waiting.
			if (!_renderPending.compareAndSet(false, true))
			{
				throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
			}

			// Makes this the library's current document, which takes a reference on it and drops
			// one from the previous current document.
			_pdfLibrary.onGetPageBitmap(this);

			Dimension size = new Dimension(r.srcRect.width(), r.srcRect.height());
			try
			{
				// The bitmap is only as large as the cropped region; a null from the pool makes
				// the method return null.
				refCountedBitmap = _bitmapPool.getBitmap(size, Bitmap.Config.ARGB_8888, false);

				if (refCountedBitmap != null)
				{
					// MuPDF is told the full page size at this zoom, e.g. a 600x800 declared page
					// at zoom 1.5 gives 900x1200, and srcRect picks the region copied into the
					// bitmap.
					int muPdfRenderWd = (int) Math.round(r.declaredSize.width * r.zoomLevel);
					int muPdfRenderHt = (int) Math.round(r.declaredSize.height * r.zoomLevel);

					_muPdfCore.drawPage(refCountedBitmap.getBitmap(),
										r.pageNum,
										muPdfRenderWd,
										muPdfRenderHt,
										r.srcRect.left,
										r.srcRect.top,
										r.srcRect.width(),
										r.srcRect.height(),
										r.isOverlay);

					// Thread.interrupted also clears the thread's interrupt flag.
					if (Thread.interrupted())
					{ // Discard the rendered bitmap if the thread was interrupted
						refCountedBitmap.release();
						refCountedBitmap = null;
					}
				}
			}
			catch (OutOfMemoryError e)
			{
				throw e;
			}
			catch (RuntimeException e)
			{
				if (refCountedBitmap != null)
				{
					refCountedBitmap.release();
				}
				// Releasing the bitmap before rethrowing gives back its reference after a failed
				// draw.
				throw e;
			}
			finally
			{
				// The flag is cleared on every exit so the next request is admitted; when the
				// document is not opened the flag is never touched and null is returned.
				_renderPending.set(false);
			}
		}

		return refCountedBitmap;
	}

	/* ================================================================================= */
	@Override
	public void cancelGetPageBitmap()
	{
		// Note: getPageBitmapSync function will return right after issuing request and _renderPending
		// will be set to false regardless of the request has been processed or not. Thus cancel is
		// no-op as far as it is implemented synchronously.
		_renderPending.set(false);
	}

	/* ================================================================================= */
	/**
	 * Releases the MuPDF core resources.
	 */
	private void closeInternal()
	{
		// The null check and reset make a repeated call do nothing.
		if (_muPdfCore != null)
		{
			_muPdfCore.onDestroy();
			_muPdfCore = null;
		}
	}
}
