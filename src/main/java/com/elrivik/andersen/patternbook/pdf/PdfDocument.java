/*
 * Base for a PDF file shared through reference counting. It has a flag that admits one page render
 * at a time and a list of sinks that are told when a page bitmap is ready. PdfLibrary adds a
 * reference when a document is created and when it becomes current, and closes the document when
 * Release brings the count to zero.
 */
package com.elrivik.andersen.patternbook.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument
{
	protected final PdfLibrary _pdfLibrary;

	protected final String _filePath;

	/**
	 * Guarded by the object's lock through AddRef and Release.
	 */
	protected int _refCount = 0;

	protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<>();

	/**
	 * True while a render is in flight; subclasses set it with compareAndSet, and close,
	 * onPageBitmapReady and cancel clear it.
	 */
	protected AtomicBoolean _renderPending = new AtomicBoolean(false);

	/**
	 * Volatile so that isOpened, which takes no lock, sees the latest value.
	 */
	protected volatile boolean _opened = false;

	/* ================================================================================= */
	public PdfDocument(PdfLibrary pdfLibrary, String filePath)
	{
		_pdfLibrary = pdfLibrary;
		_filePath = filePath;
	}

	/* ================================================================================= */
	public synchronized void AddRef()
	{
		_refCount++;
	}

	/* ================================================================================= */
	public synchronized int Release()
	{
		// Releasing at zero throws; for example, two AddRef calls followed by three Release calls
		// return 1, then 0, then throw.
		if (_refCount > 0)
		{
			_refCount--;
		}
		else
		{
			throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
		}

		return _refCount;
	}

	/* ================================================================================= */
	/**
	 * Adds a sink that is notified when a page bitmap is ready. Null or already attached sinks
	 * are ignored.
	 */
	public synchronized void attachSink(IPdfDocumentAdviseSink sink)
	{
		if (sink != null && _sinkList.contains(sink) == false)
		{
			_sinkList.add(sink);
		}
	}

	/* ================================================================================= */
	public synchronized void detachSink(IPdfDocumentAdviseSink sink)
	{
		if (sink != null && _sinkList.contains(sink) == true)
		{
			_sinkList.remove(sink);
		}
	}

	/* ================================================================================= */
	public boolean open()
	{
		// Always reports success; the opening state lives in _opened.
		return true;
	}

	/* ================================================================================= */
	public boolean isOpened()
	{
		return _opened;
	}

	/* ================================================================================= */
	public synchronized void close()
	{
		// Does not touch the reference count; PdfLibrary calls this once the count reaches zero.
		_renderPending.set(false);
		_opened = false;
	}

	/* ================================================================================= */
	public String getFilePath()
	{
		return _filePath;
	}

	/* ================================================================================= */
	public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);

	/* ================================================================================= */
	public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);

	/* ================================================================================= */
	public abstract void cancelGetPageBitmap();

	/* ================================================================================= */
	public void onPageBitmapReady(final int status,
								  final int pageNum,
								  final Bitmap bitmap,
								  final Rect pageRect)
	{
		// The flag is cleared before the sinks run, so a sink may start the next render.
		_renderPending.set(false);

		// Notify a snapshot of the sinks so they can be changed while notifying.
		List<IPdfDocumentAdviseSink> observers;
		synchronized (this)
		{
			observers = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
		}

		// Sinks run outside the lock, so one that blocks does not hold up attach or detach calls.
		for (IPdfDocumentAdviseSink sink : observers)
		{
			sink.onPageBitmapReady(status, pageNum, bitmap, pageRect);
		}
	}
}
