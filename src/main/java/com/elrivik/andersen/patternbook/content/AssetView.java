/*
 * Shows one asset as an Android view whose bitmap comes from a renderer, and loads or drops that
 * bitmap as a lifecycle delegate moves the view between NEAR, IN_VIEW, FAR, OUTSIDE and EXIT_FAR.
 * Lifecycle callbacks set _shouldRenderAsset and either start a background render or unload. Scale
 * and pan calls update the renderer's viewport and then either cancel or schedule a render through
 * the shared _loadAndUnloadRunnable. Finished bitmaps reach postBitmap on the main thread and are
 * held as _postedBitmap; onDraw then swaps that into _canvasBitmap and releases the older
 * reference. postLoadContent and postBitmap insist on the main thread or move there, because the
 * state fields are plain and unsynchronized.
 */
package com.elrivik.andersen.patternbook.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegate;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.UiUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.CalledFromWrongThreadException;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * View that displays an Asset through the renderer supplied in the constructor and loads or unloads
 * its bitmap according to the content lifecycle.
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * MAIN renders synchronously inside loadContent, while BACKGROUND starts renderAsync and
     * receives the bitmap through a callback.
     */
    public enum ThreadPreference {
        MAIN, BACKGROUND;
    }

    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Latest viewport requested by scale or pan; an empty rect means none. postBitmap compares it
     * with the viewport a finished bitmap was made for.
     */
    protected final Rect _currentViewport = new Rect();
    /**
     * Reused by onDraw so that drawing to the full view bounds does not allocate a Rect on every
     * frame.
     */
    protected final Rect _canvasBitmapRect = new Rect();

    @Inject ThreadUtils _threadUtils;
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;
    @Inject FolioViewModel _folioViewModel;
    /**
     * Fixed at construction; getMemoryEstimate returns either this value or zero, depending on the
     * lifecycle state.
     */
    private final int _memoryEstimate;

    /**
     * Pending background render; postBitmap and cancelAndReset set it back to null.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;
    /**
     * _postedBitmap is a finished bitmap that has not been drawn yet, and _canvasBitmap is the one
     * on screen. Each is reference counted and must be released when it is replaced or dropped.
     */
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;
    /**
     * Both _scalingFactor and _anchorScalingFactor are stored already multiplied by
     * _scalingFactorAdjuster. While they are equal and the renderer is viewport-scalable,
     * loadContent renders nothing.
     */
    protected float _scalingFactor = 1;
    protected float _scalingFactorAdjuster = 1;
    protected float _anchorScalingFactor = 1;
    /**
     * True while a scale gesture is unfinished, which makes setViewportWhenScaled cancel instead
     * of render.
     */
    private boolean _scaleActive = false;
    protected boolean _isBitmapRendered = false;
    protected final LoadPriority.ContentType _contentType;
    private boolean _shouldRenderAsset = false;
    /**
     * False while a posted _loadAndUnloadRunnable is pending, so postLoadContent does not queue a
     * second delayed load on top of it.
     */
    private boolean _loadRunnableCompleted = true;
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            } finally {
                // Reset in finally so that a throwing load cannot block later delayed loads for
                // good.
                _loadRunnableCompleted = true;
            }
        }
    };

    public AssetView(final Context context, final Asset asset, final AbstractRenderer renderer,
        final LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        super(context);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;

        final float anchorScale;
        // Only PDF assets are estimated at the folio's anchor scale; every other asset counts at
        // its own size.
        if (_asset instanceof PdfAsset) {
            anchorScale = _folioViewModel.getCurrentFolioAnchorScale();
        } else {
            anchorScale = 1f;
        }

        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        if (_asset instanceof PdfAsset && contentType == LoadPriority.ContentType.TILE_FOREGROUND) {
            // Foreground PDF tiles use RGB_565 to reduce memory consumption
            bitmapConfig = Bitmap.Config.RGB_565;
        }

        // For example, a 1000 by 800 PDF asset at anchor scale 1.5 is rounded to 1500 by 1200
        // pixels before the estimate is taken.
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(
            Math.round(_asset.size.width * anchorScale),
            Math.round(_asset.size.height * anchorScale),
            bitmapConfig
        );
        // Every callback first removes any pending _loadAndUnloadRunnable and marks it completed,
        // so a stale delayed load or unload cannot run after the state change. It then sets
        // _shouldRenderAsset to match the new state.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onNear(int direction, WindowLocation relativeWindowLocation) {
                super.onNear(direction, relativeWindowLocation);
                // Priority combines content type, state and direction; IN_VIEW below always passes
                // direction 0.
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, direction));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(int direction, WindowLocation relativeWindowLocation) {
                super.onFar(direction, relativeWindowLocation);
                // Background tiles and overlays stay loaded while FAR, at FAR priority. Every
                // other content type unloads at this point.
                switch (contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, direction));
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;
                    default:
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = false;
                        unloadInternal();
                        break;
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }
        };
        // The view blocks visibility from the start; setReadyState lifts the block only when a
        // full bitmap arrives.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // Background content entering the immediate screen is rendered synchronously, so it
        // appears without waiting for a background render.
        switch (_contentType) {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                loadContent(ThreadPreference.MAIN);
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    private void postLoadContent(final boolean isOperationDone) {
        // _isBitmapRendered, _future and _loadRunnableCompleted are plain fields, so calls from
        // any other thread are refused.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }
        // A finished gesture cancels any running render and posts the runnable with no delay; the
        // runnable then loads or cancels according to _shouldRenderAsset.
        if (isOperationDone) {
            //Reload bitmap immediately if scale or pan operation is already done
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            if (_future != null) {
                _future.cancel(true);
            }
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        } else if (_loadRunnableCompleted) {
            /*
             * If operation not done, load after a delay, unless a delayed load is already pending
             */
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            // While a gesture is still running, the load waits 500 ms, and further calls do
            // nothing until it runs, so a burst of rapid pans ends in one render.
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }
    }

    private void loadContent(final ThreadPreference thread) {
        // Renders only when no bitmap is current and either the renderer ignores viewports or the
        // scale differs from the anchor. For example, scale 2.0 against anchor 1.0 renders, but
        // 1.0 against 1.0 does not on a scalable renderer.
        if (!_isBitmapRendered && (!_renderer.isViewportScalable() || _scalingFactor != _anchorScalingFactor)) {
            if (thread == ThreadPreference.MAIN) {
                DpsLog.v(
                    DpsLogCategory.PERFORMANCE,
                    "%d %d AssetView.loadContent render()",
                    SystemClock.uptimeMillis(),
                    hashCode()
                );
                // Cancels any background render first, so its late result cannot replace the
                // bitmap rendered here.
                if (_future != null) {
                    _future.cancel(true);
                }
                try {
                    DpsLog
                        .d(
                            DpsLogCategory.FOLIO_VIEW,
                            "Rendering on ui thread: %s : %d : %s  : %s",
                            this.getClass().getSimpleName(), hashCode(), _contentType, _asset.uri
                        );
                    postBitmap(_renderer.render());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
                    cancelAndReset();
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
                    cancelAndReset();
                } catch (OutOfMemoryError e) {
                    DpsLog.w(
                        DpsLogCategory.MEMORY,
                        "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s",
                        thread,
                        _lifecycleDelegate.getLifecycleState(),
                        _asset.uri
                    );
                    // Resets first so the failed view holds no bitmaps, then reports the failure
                    // to the memory manager along with the current state.
                    cancelAndReset();
                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                }
            } else {
                DpsLog.v(
                    DpsLogCategory.PERFORMANCE,
                    "%d %d AssetView.loadContent renderAsync() %s",
                    SystemClock.uptimeMillis(),
                    hashCode(),
                    _asset.uri
                );
                // A new render starts only when none is running and the view is not OUTSIDE. A
                // running render is left to finish rather than being duplicated.
                if ((_future == null || _future.isDone())
                    && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
                    _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                        @Override
                        public void onFailure(final Throwable t) {
                            // Cancellations come from cancelAndReset or postLoadContent and are
                            // not logged. After any failure _future stays set but done, so a later
                            // loadContent can start again.
                            if (t instanceof OutOfMemoryError) {
                                DpsLog.w(
                                    DpsLogCategory.MEMORY,
                                    "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s",
                                    thread,
                                    _lifecycleDelegate.getLifecycleState(),
                                    _asset.uri
                                );
                                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                            } else if (!(t instanceof CancellationException)) { //ignore cancellation exceptions
                                DpsLog.w(
                                    DpsLogCategory.FOLIO_VIEW,
                                    t,
                                    "Failed to render Asset, lifecycle state: %s, Asset: %s",
                                    _lifecycleDelegate.getLifecycleState(),
                                    _asset.uri
                                );
                            }
                        }

                        @Override
                        public void onSuccess(final RefCountedBitmap result) {
                            // The callback may run off the main thread; postBitmap moves itself
                            // there.
                            postBitmap(result);
                        }
                    });
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Layer type changes are refused
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Zero for EXIT_FAR and OUTSIDE, for NEAR on the two viewport types, and for FAR on every
        // type except the two background ones; the fixed estimate in all other cases.
        switch (lifecycleState) {
            case EXIT_FAR:
            case OUTSIDE:
                return 0;
            case NEAR:
                switch (_contentType) {
                    case TILE_VIEWPORT:
                    case OVERLAY_VIEWPORT:
                        return 0;
                    default:
                        return _memoryEstimate;
                }
            case IN_VIEW:
                return _memoryEstimate;
            case FAR:
                switch (_contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND:
                        return _memoryEstimate;
                    default:
                        return 0;
                }
            default:
                // A state not listed here throws, so a new lifecycle state cannot silently count
                // as zero.
                throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
        }
    }

    @Override
    public void setScalingFactor(
        final float anchorScalingFactor,
        final float totalScalingFactor,
        final Rect viewport,
        final boolean isOperationDone
    ) {
        // Both factors pass through the adjuster; for example, with an adjuster of 0.5, anchor 2
        // and total 3 give an anchor of 1 and a new factor of 1.5.
        float newScalingFactor = totalScalingFactor * _scalingFactorAdjuster;
        _anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
        _scaleActive = !isOperationDone;

        if (_renderer.isViewportScalable()) {
            if (newScalingFactor <= 0f) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }
            // The renderer is told only when the factor actually changes, which avoids redundant
            // work during a gesture.
            if (newScalingFactor != _scalingFactor) {
                _scalingFactor = newScalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            if (!_currentViewport.equals(viewport)) {
                // A null viewport is stored as an empty rect, but the renderer receives the null
                // itself.
                if (viewport != null) {
                    _currentViewport.set(viewport);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }

            // At the end of a gesture the old bitmap is dropped. Back at anchor scale the view
            // just waits as a visibility blocker; otherwise an immediate render is posted when the
            // viewport overlaps the view and the view is IN_VIEW.
            if (isOperationDone) {
                cancelAndReset();
                if (_scalingFactor == _anchorScalingFactor) {
                    _lifecycleDelegate.addVisibilityBlocker(this);
                } else if (isRelativeRectInViewBounds(viewport)
                      && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    postLoadContent(true);
                }
            }
        } else {
            // A non-scalable renderer always renders at the anchor scale; only the stored factor
            // follows the gesture.
            _scalingFactor = newScalingFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean isOperationDone) {
        {
            if (_renderer.isViewportScalable()) {
                // Skips only a repeated identical viewport at the end of a gesture. Any change,
                // and any update during a gesture, is processed.
                if (!(_currentViewport.equals(viewport) && isOperationDone)) {
                    if (viewport != null) {
                        _currentViewport.set(viewport);
                    } else {
                        _currentViewport.setEmpty();
                    }
                    // The viewport is stored but not yet sent to the renderer; postBitmap later
                    // compares it with the finished bitmap's viewport and re-renders if they
                    // differ.
                    if (_future != null && !_future.isDone()) {
                        return; //Wait for current render to finish
                    }
                    _renderer.setViewport(viewport);
                    // Cancels instead of rendering while scaling, outside IN_VIEW, or when the
                    // viewport lies off the view.
                    if (_scaleActive || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW
                           || !isRelativeRectInViewBounds(viewport)) {
                        cancelAndReset();
                    } else {
                        // Passes !isOperationDone, so an unfinished pan posts an immediate render
                        // and a finished pan posts the 500 ms delayed one, unless one is already
                        // pending.
                        postLoadContent(!isOperationDone);
                    }
                }
            }
        }
    }

    private void postBitmap(final RefCountedBitmap result) {
        // Off the main thread it reposts itself there, so the fields below are written only on the
        // main thread.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postBitmap(result);
                }
            }, 0, false);
        } else {
            DpsLog.v(
                DpsLogCategory.PERFORMANCE,
                "%d %d AssetView.postBitmap",
                SystemClock.uptimeMillis(),
                hashCode()
            );
            _isBitmapRendered = true;
            _future = null;
            // The same bitmap arriving again is only marked FULL, not released. A null result
            // leaves the posted bitmap and the ready state as they were.
            if (_postedBitmap == result) {
                //No replacement needed
                setReadyState(IContentLifecycle.ReadyState.FULL);
            } else if (result != null) {
                // The previous undrawn bitmap is released before the new one takes its place, so
                // each reference is released exactly once.
                if (_postedBitmap != null) {
                    _postedBitmap.release();
                    _postedBitmap = null;
                }

                _postedBitmap = result;

                setReadyState(IContentLifecycle.ReadyState.FULL);
                UiUtils.postInvalidateWithCompatibility(this);

                /*
                 * The viewport may have changed while the bitmap was loading. If the current viewport no longer
                 * matches the bitmap's viewport, request a new render for the current viewport.
                 */
                final boolean viewportMissing = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
                final boolean currentViewportMissing = _currentViewport == null || _currentViewport.isEmpty();
                // Re-renders when the current viewport differs from the bitmap's viewport by 3
                // pixels or more; for example, lefts of 10 and 14 differ by 4 and trigger a
                // delayed load.
                if ((_renderer.isViewportScalable() && !viewportMissing && !currentViewportMissing
                    && !equalRectWithinThreshold(_currentViewport, result.getViewport()))) {
                    _renderer.setViewport(_currentViewport);
                    postLoadContent(false);
                }
            }
        }
    }

    /**
     * Takes a rect in this view's coordinate space. For a view 200 wide, a left edge of 200 or a
     * right edge of 0 counts as off screen, while a left edge of 199 counts as on screen.
     */
    protected boolean isRelativeRectInViewBounds(final Rect parentRelativeViewport) {
        //Do not render if viewport entirely off screen
        return (parentRelativeViewport != null && !parentRelativeViewport.isEmpty()
            && parentRelativeViewport.right > 0 && parentRelativeViewport.bottom > 0
            && parentRelativeViewport.left < this.getWidth() && parentRelativeViewport.top < this.getHeight());
    }

    private void cancelAndReset() {
        _isBitmapRendered = false;
        // Ready state NONE makes this view a visibility blocker again.
        setReadyState(IContentLifecycle.ReadyState.NONE);
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }
        _renderer.cancel();
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        // Release the bitmap being drawn immediately
        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
            setBackgroundColor(Color.TRANSPARENT);
            // Toggle visibility so the view redraws without the released bitmap
            if (getVisibility() == View.VISIBLE) {
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    private void unloadInternal() {
        cancelAndReset();
        // Also asks the renderer to unload; every callback that stops rendering goes through here.
        _renderer.unload();
    }

    private void setReadyState(final IContentLifecycle.ReadyState readyState) {
        _lifecycleDelegate.setReadyState(readyState);
        // Any state other than FULL re-adds the block, so NONE and partial states both keep the
        // view blocking.
        if (readyState == IContentLifecycle.ReadyState.FULL) { //A full bitmap no longer blocks visibility
            _lifecycleDelegate.removeVisibilityBlocker(this);
        } else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + _asset.uri;
    }

    private boolean equalRectWithinThreshold(final Rect rect1, final Rect rect2) {
        //Threshold is in pixels
        final int threshold = 3;
        // Compares position and size rather than the right and bottom edges; a difference of 3
        // fails the test, while 2 passes.
        return Math.abs(rect1.left - rect2.left) < threshold
                && Math.abs(rect1.top - rect2.top) < threshold
                && Math.abs(rect1.width() - rect2.width()) < threshold
                && Math.abs(rect1.height() - rect2.height()) < threshold;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Swapping at draw time releases the bitmap on screen only once its replacement is about
        // to be drawn.
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
            return;
        }
        if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
            /*
             * The renderer's bitmap covers only the viewport, so it is drawn into the viewport rect.
             */
            if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                // A null source rect draws the whole bitmap, stretched into the viewport rect it
                // was rendered for.
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
                DpsLog.v(
                    DpsLogCategory.FOLIO_VIEW,
                    "AssetView.onDraw() - viewport: %s - asset: %s",
                    _canvasBitmap.getViewport(), _asset.uri
                );
            } else {
                //Scale factor is different we will wait for new bitmap
                canvas.drawColor(Color.TRANSPARENT);
                DpsLog.v(
                    DpsLogCategory.FOLIO_VIEW,
                    "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s",
                    _asset.uri
                );
            }
        } else {
            // Bitmaps from a non-scalable renderer, or bitmaps without a viewport, are stretched
            // to fill the whole view.
            final int canvasWidth = this.getWidth();
            final int canvasHeight = this.getHeight();
            _canvasBitmapRect.set(0, 0, canvasWidth, canvasHeight);
            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
            DpsLog.v(
                DpsLogCategory.FOLIO_VIEW,
                "AssetView.onDraw() - draw to view dimensions: %s - asset: %s",
                _canvasBitmapRect, _asset.uri
            );
        }
    }
}
