/*
 * Draws an image overlay from a raster or PDF asset inside its page. With asset scaling on, sizing
 * and drawing are left to AssetView. Otherwise the constructor works out the overlay and asset
 * sizes and hands them to the renderer, and onSizeChanged follows the view size. onDraw then swaps
 * in the latest posted bitmap, calls updateRects to place it and paints the overlay background
 * around it. _overlayRect, _cropBox and _canvasBitmapRect are recomputed on each draw from the
 * screen size, crop box, scaling factor and viewport.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.elrivik.andersen.patternbook.content.AbstractRenderer;
import com.elrivik.andersen.patternbook.content.AssetView;
import com.elrivik.andersen.patternbook.content.LoadPriority;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.ImageOverlay;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.foliomodel.RasterAsset;
import com.elrivik.andersen.patternbook.foliomodel.ScalingBehavior;
import com.elrivik.andersen.patternbook.image.RefCountedPdfBitmap;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView 
{
	private final ImageOverlay _overlay;
	private final Rect _screenRect;
	private final Rect _overlayRect;
	private final Rect _cropBox;
	private final Background _background = new Background();

	private final Dimension _overlayDimensions;
	private final Dimension _assetDimensions;
	private final Article _article;
	/**
	 * When true, all geometry fields stay null and every override defers to AssetView, so those
	 * fields must not be read in that mode.
	 */
	private final boolean _useAssetScaling;

	public ImageOverlayView(Context context,
							Article article,
							ImageOverlay overlay,
							Asset asset,
							Orientation orientation,
							AbstractRenderer renderer,
							LoadPriority.ContentType contentType,
							SignalFactory signalFactory,
							boolean useAssetScaling)
	{
		super(context, asset, renderer, contentType, signalFactory);

		if (article == null) throw new IllegalArgumentException("Article is null");
		if (overlay == null) throw new IllegalArgumentException("Overlay is null");

		_article = article;
		_overlay = overlay;
		_useAssetScaling = useAssetScaling;

		if (_useAssetScaling) {
			_screenRect = null;
			_cropBox = null;
			_overlayRect = null;
			_overlayDimensions = null;
			_assetDimensions = null;
		} else {
			_screenRect = new Rect();
			_cropBox = new Rect();
			_overlayRect = new Rect();
			
			// The orientation picks which bounds give the overlay's size on the page.
			if (orientation == Orientation.PORTRAIT) {
				_screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
				_overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
			} else {
				_screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
				_overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
			}

			// For a raster asset, the declared size comes from the overlay's asset for this
			// orientation, which must have a size; any other asset uses its own size.
			if (_asset instanceof RasterAsset) {
				Asset pdfAsset = (orientation == Orientation.PORTRAIT) ? overlay.portraitAsset : overlay.landscapeAsset;
				if (pdfAsset.size == null) throw new IllegalArgumentException("pdfAsset size is null");
				_cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
				_assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
			} else {
				_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
				_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
			}

			// The adjuster fits the asset inside the overlay: an 800x400 asset in a 400x300
			// overlay gives a width scale of 0.5 and a height scale of 0.75, so 0.5 is used. With
			// ScalingBehavior.NONE the inherited value is left unchanged.
			if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
				float widthScale = (float) _overlayDimensions.width / (float) _assetDimensions.width;
				float heightScale = (float) _overlayDimensions.height / (float) _assetDimensions.height;
				_scalingFactorAdjuster = Math.min(widthScale, heightScale);
			}

			// The renderer gets the same scaling behaviour, sizes and justification that
			// updateRects uses for placement, so rendering and placement agree.
			_renderer.setScalingBehavior(_overlay.scalingBehavior);
			_renderer.setContentDeclaredSize(_assetDimensions);
			_renderer.setWindowSize(_overlayDimensions);
			_renderer.setHorizontalJustification(_overlay.horizontalJustification);
			_renderer.setVerticalJustification(_overlay.verticalJustification);
		}
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		if (_useAssetScaling) {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
		} else {
			// The real view size replaces the on-page bounds set in the constructor; in this mode
			// the base onSizeChanged is not called.
			_screenRect.set(0, 0, width, height);
			_renderer.setWindowSize(new Dimension(width, height));

			DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
					(_overlay != null), _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (_useAssetScaling) {
			super.onDraw(canvas);
		} else {
			// Swap in the most recently posted bitmap, releasing the previous one.
			if (_postedBitmap != null)
			{
				// Only the bitmap currently on screen is released. The posted one is taken over,
				// and _postedBitmap is cleared so the same bitmap is not swapped in twice.
				if (_canvasBitmap != null)
				{
					_canvasBitmap.release();
					_canvasBitmap = null;
				}

				_canvasBitmap = _postedBitmap;
				_postedBitmap = null;
			}

			// With a scalable viewport, a bitmap is drawn only if it has a non-empty viewport and
			// was rendered at the current scaling factor; at the anchor scaling factor nothing is
			// drawn here.
			if (_renderer.isViewportScalable()) {
				if (_canvasBitmap == null
						|| _canvasBitmap.getViewport()==null
						|| _canvasBitmap.getViewport().isEmpty()
						|| _scalingFactor == _anchorScalingFactor
						|| _canvasBitmap.getScalingFactor() != _scalingFactor) {
					canvas.drawColor(Color.TRANSPARENT);
				} else {
					updateRects(_canvasBitmap.getViewport());
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				}
			} else {
				// Without a bitmap, the current viewport positions the placeholder fill.
				updateRects(_canvasBitmap==null ? _currentViewport : _canvasBitmap.getViewport());

				// The overlay's background colour fills the screen outside the overlay rect before
				// the image is drawn.
				paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

				// Until a bitmap arrives, the bitmap rect is filled with the PDF background
				// colour, and the clip keeps that fill inside it.
				if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null)
				{
					canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
					canvas.drawColor(_overlay.pdfBackgroundColor);
				}
				else
				{
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				}
			}
		}
	}

	private void paintBackgroundColor(final Canvas canvas, final Rect overlayRect, final int backgroundColor)
	{
		// The four bands cover the screen around the overlay. The bands above and below span the
		// full width, while the left and right bands span only the overlay's height, so no area is
		// painted twice. An overlay starting at top 0 leaves the top band empty, and it is
		// skipped.
		_background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
		_background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
		_background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
		_background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);
		_background.paint.setColor(backgroundColor);

		if (!_background.above.isEmpty()) canvas.drawRect(_background.above, _background.paint);
		if (!_background.left.isEmpty()) canvas.drawRect(_background.left, _background.paint);
		if (!_background.right.isEmpty()) canvas.drawRect(_background.right, _background.paint);
		if (!_background.bottom.isEmpty()) canvas.drawRect(_background.bottom, _background.paint);
	}

	private void updateRects(Rect viewport)
	{
		// A PDF bitmap's own crop box, when present and non-empty, replaces the one set in the
		// constructor and stays in _cropBox for later draws.
		Rect cropBox = null;
		if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null)
		{
			cropBox = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
		}

		if (cropBox != null && !cropBox.isEmpty()) _cropBox.set(cropBox);

		// Derive the overlay rectangle based on the expected dimensions
		_overlayRect.set(
				PdfUtils.calculateOverlayRect(
						new Dimension(_screenRect.width(), _screenRect.height()),
						new Dimension(_cropBox.width(), _cropBox.height()),
						_overlay.scalingBehavior,
						_scalingFactor,
						_overlay.verticalJustification,
						_overlay.horizontalJustification));

		// Derive output rect for the canvas bitmap, offset by the viewport if there is one.
		int startX = _overlayRect.left;
		// The bitmap starts at the overlay origin or the viewport origin, whichever lies further
		// right and down: an overlay left of 0 and a viewport left of 250 start it at x 250.
		int startY = _overlayRect.top;

		if (viewport != null && !viewport.isEmpty()) {
			startX = Math.max(startX, viewport.left);
			startY = Math.max(startY, viewport.top);
		}

		// For a scalable PDF the rect takes the bitmap's pixel size; otherwise it is stretched to
		// the overlay rect's size.
		if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap()!=null) {
			_canvasBitmapRect.set(
					startX,
					startY,
					startX + _canvasBitmap.getBitmap().getWidth(),
					startY + _canvasBitmap.getBitmap().getHeight());
		} else {
			_canvasBitmapRect.set(
					startX,
					startY,
					startX + _overlayRect.width(),
					startY + _overlayRect.height());
		}

		// Snap the bitmap rect to the screen edges when it is within a few pixels of them.
		if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC
				&& _overlayDimensions.equals(_assetDimensions)
				&& Math.abs(_assetDimensions.width - _cropBox.width()) < 3
				&& Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
			// Applies only to isomorphic scaling where the overlay and asset sizes match and the
			// crop box is within 2 pixels of the asset size. Any edge closer than 3 pixels to the
			// screen edge moves onto it: a left of 2 becomes 0, and a right of 1022 on a screen
			// 1024 wide becomes 1024.
			_canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
			_canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
			_canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
			_canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;

			// The overlay rect follows the snapped rect, so paintBackgroundColor leaves no gap
			// beside the image.
			_overlayRect.set(_canvasBitmapRect);
		}
	}

	public ImageOverlay getData()
	{
		return _overlay;
	}

	public Article getArticle()
	{
		return _article;
	}

	/**
	 * Holds the band rects and the paint, which are reused on every draw rather than created for
	 * each frame.
	 */
	private class Background
	{
		public final Rect above = new Rect();
		public final Rect bottom = new Rect();
		public final Rect left = new Rect();
		public final Rect right = new Rect();
		public final Paint paint = new Paint();
	}
}
