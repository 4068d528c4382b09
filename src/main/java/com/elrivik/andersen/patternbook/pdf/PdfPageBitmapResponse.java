package com.elrivik.andersen.patternbook.pdf;

import android.graphics.Rect;

import com.elrivik.andersen.patternbook.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {
	/** IPdfDocumentAdviseSink.PageBitmapReadyStatus */
	public int status = -1;
	
	/** The request page number, assigned by PdfPageBitmapRequest.pageNum. */
	public int pageNum = -1;

	/**
	 * The reference counted PDF bitmap generated.
	 * If the request fails, this will be null.
	 */
	public RefCountedPdfBitmap refPdfBitmap = null;
	
	/**
	 * The bitmap rect that is cropped from the entire rendered PDF page.
	 * This is the same with PdfPageBitmapRequest.srcRect when the request is successful. 
	 */
	public Rect cropBox = null;
	
}
