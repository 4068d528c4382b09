package com.elrivik.andersen.patternbook.pdf;

import android.graphics.Rect;

import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.HorizontalJustification;
import com.elrivik.andersen.patternbook.foliomodel.ScalingBehavior;
import com.elrivik.andersen.patternbook.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest
{
	/** The path of the PDF file. */
	public String filePath;

	/** The page number to be rendered. */
	public int pageNum = -1;

	/** Declared Page Size / Rendered Page Size */
	public double zoomLevel = 1;

	/** zoomLevel for animation anchor */
	public double anchorZoomLevel = 1;

	/** The bitmap rect that is cropped from the entire rendered PDF page. */
	public Rect srcRect;

	/** The size of full page scale, calculated from the page bounding box. */
	public Dimension declaredSize;

	/** The size of the window content (viewport). */
	public Dimension windowSize;

	/**
	 * The rect inside the content rect where the entire rendered PDF page is pasted.
	 * If this horizontal axis is larger than the width of the content (viewport) rectangle, it is
	 * horizontally scrolling.
	 * If this vertical axis is larger than the height of the content (viewport) rectangle, it is
	 * vertically scrolling.
	 */
	public Rect viewportRect;

	/** A flag to indicate if generating bitmap contains transparent pixels or not */
	public boolean isOverlay = false;

	/** Policy on how to scale page content. */
	public ScalingBehavior scalingBehavior = null;

	/** Policy on how to horizontally justify page content. */
	public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;

	/** Policy on how to vertically justify page content. */
	public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
