/*
 * Shows one pan-and-zoom image overlay inside a two-dimensional scroll view that starts hidden and
 * reset, is revealed by a single tap and hidden again by a double tap or loss of focus. The
 * constructor injects its helpers, picks the asset and starting viewport for the orientation,
 * builds the content view, derives scale limits and a starting scroll offset from the overlay
 * bounds, and wires gesture and lifecycle callbacks. setOverlayEnabled is the single switch
 * between the revealed and reset states. Lifecycle events are passed on to the content view, and
 * layer type and memory estimates are taken from it.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.AssetView;
import com.elrivik.andersen.patternbook.content.CrossfadeView;
import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.content.LoadPriority;
import com.elrivik.andersen.patternbook.content.RendererFactory;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegate;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.ImagePanOverlay;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.foliomodel.RasterAsset;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.folioview.view.ScrollView2D;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Class for display of an ImagePanOverlay
 */
public class ImagePanOverlayView implements IOverlayView
{
    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    RendererFactory _rendererFactory;

    @Inject
    ViewFactory _viewFactory;

    private final Article _article; // Container article for this overlay
    private final ImagePanOverlay _overlay;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    private final IContent _contentView; // This contains the content for the overlay,
                                         // e.g. the high and low res images for pdf-backed
                                         // assets
    private final ScrollView2D _scrollView;
    /**
     * False when the asset fits the view in width or height, since the minimum scale is then 1;
     * also reapplied each time the overlay is revealed.
     */
    private final boolean _scalingEnabled;
    /**
     * Set once in the constructor and reused on every reset to return the view to the same spot.
     */
    private final int _initialScrollX;//Starting position, as pixels in pan-space at current scale
    private final int _initialScrollY;

    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay baseOverlay, Orientation orientation, SignalFactory signalFactory)
    {
        // The signal factory is not checked and is handed straight to the content views.
        if (context == null || article == null || baseOverlay == null || orientation == null)
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");

        // Must come before the fields below are used, since the renderer, view and bounds helpers
        // are all injected here.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = baseOverlay;
        Asset asset;
        Rect initialViewport;
        if (orientation == Orientation.LANDSCAPE)
        {
            asset = _overlay.landscapeAsset;
            // Without a stored viewport the whole asset is the starting viewport, which later
            // makes the maximum scale equal the minimum.
            if(_overlay.landscapeInitialViewport == null)
                initialViewport = new Rect(0, 0, asset.size.width, asset.size.height);
            else
                initialViewport = _overlay.landscapeInitialViewport;
        }
        else if (orientation == Orientation.PORTRAIT)
        {
            asset = _overlay.portraitAsset;
            if(_overlay.portraitInitialViewport == null)
                initialViewport = new Rect(0, 0, asset.size.width, asset.size.height);
            else
                initialViewport = _overlay.portraitInitialViewport;
        }
        else
        {
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        if (asset instanceof RasterAsset)
        {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
        }
        else if (asset instanceof PdfAsset)
        {
            // A PDF asset gets two views of the same asset, a default-rendered low-resolution one
            // and one from the PDF renderer loaded at viewport priority, joined by a crossfade
            // view.
            AssetView low = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            AssetView high = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, low, high, signalFactory, 200);
        }
        else
        {
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }

        // Created after _contentView is assigned so the forwarding callbacks below can reach it.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory)
        {

            @Override
            public void onInView()
            {
                super.onInView();
                // Each forwarding callback runs the base handling first, then repeats the event on
                // the content view's own delegate.
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int currentPageIndex, WindowLocation windowLocation)
            {
                super.onNear(currentPageIndex,windowLocation);
                _contentView.getLifecycleDelegate().onNear(currentPageIndex, windowLocation);
            }

            @Override
            public void onFar(int currentPageIndex, WindowLocation windowLocation)
            {
                super.onFar(currentPageIndex,windowLocation);
                _contentView.getLifecycleDelegate().onFar(currentPageIndex, windowLocation);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                // Losing focus hides the content and resets scale and scroll, so the overlay is
                // back at its starting state when next focused.
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState()
            {
                // Always reports FULL, whatever the loading state of the content view.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);

        float viewWidth = overlayBounds.width();;
        float viewHeight = overlayBounds.height();;
        // Content extent as a multiple of the view extent; for example a 2000-pixel-wide asset in
        // a 500-pixel-wide view gives 4.0.
        float contentWidth = asset.size.width / viewWidth;
        float contentHeight = asset.size.height / viewHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayBounds.width(), contentWidth, overlayBounds.height(), contentHeight);


        // Calculate allowed min and max scale:
        float initialMinScale = Math.max(viewWidth / asset.size.width, viewHeight / asset.size.height);
        //Fit to asset, choose larger scale needed
        initialMinScale = Math.min(initialMinScale, 1f); // <=100%
        // For example a 500x400 view and a 2000x1000 asset give a minimum of max(0.25, 0.4) = 0.4;
        // a 1000x500 viewport then gives max(0.5, 0.8) = 0.8, which stays between 0.4 and 1.
        float initialMaxScale = Math.max(viewWidth / initialViewport.width(), viewHeight / initialViewport.height());
        initialMaxScale = Math.max(initialMaxScale, initialMinScale); // >=minScale
        initialMaxScale = Math.min(initialMaxScale, 1f); // <=100%

        // Index 0 places the content first in the scroll view, sized to the asset's own pixel
        // dimensions.
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));

        _scalingEnabled = initialMinScale != 1f;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(initialMinScale, 1f, initialMaxScale, true);
        _scrollView.setDoubletapEnabled(false);
        //Initial scroll position is calculated now and stored as pixels
        //in pan-space
        _initialScrollX = (int) (initialViewport.left + viewWidth * _overlay.anchorPoint.x * (initialMaxScale - 1));
        _initialScrollY = (int) (initialViewport.top + _overlay.anchorPoint.y * viewHeight * (initialMaxScale - 1));
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);


        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // A single tap only does something while the content is hidden and is consumed
                // only then; a double tap mirrors this for visible content.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE)
                {
                    setOverlayEnabled(true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE)
                {
                    setOverlayEnabled(false);
                    return true;
                }
                return false;
            }
        });

        // Runs last because the reset needs the scroll view, scaling flag and starting offsets
        // already set; every new view starts hidden.
        setOverlayEnabled(false);
    }


    private void setOverlayEnabled(boolean isEnabled)
    {
        if (isEnabled)
        {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            // Restores the stored flag rather than true, so assets that fit the view stay
            // unscalable.
            _scrollView.setScalingEnabled(_scalingEnabled);
        }
        else
        {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            // Scale is reset and any running animation finished before scrolling, because the
            // stored offsets are pan-space pixels at that scale.
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    @Override
    public View getView() { return _scrollView; }

    @Override
    public IContentLifecycle getLifecycleDelegate() { return _lifecycleDelegate; }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Layer type and memory estimate come entirely from the content view; the scroll view adds
        // nothing to either.
        return _contentView.setLayerType(layerType);
    }

    /**
     * Returns the memory estimate of the content view for the given state.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        return _contentView.getMemoryEstimate(state);
    }

    @Override
    public Overlay getData() { return _overlay; }

    @Override
    public Article getArticle()
    {
        return _article;
    }
}
