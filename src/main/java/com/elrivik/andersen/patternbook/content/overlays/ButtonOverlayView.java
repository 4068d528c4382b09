/*
 * Shows a button overlay as an image button whose normal and pressed looks come from two asset
 * bitmaps, chosen by orientation at construction. A lifecycle delegate drives memory use: near and
 * in-view start async rendering of each present asset, while far, outside and exit-far cancel
 * renders and release bitmaps. Once every present asset has a bitmap, a StateListDrawable is built
 * on the view's thread. Touch input arrives through the listener returned by getOnGestureListener,
 * not onTouchEvent, and a lift no other gesture claimed dispatches CLICK on the event signal.
 * Pressed state can also be set by MATCH bindings and is saved to the overlay data store on
 * exit-far.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.elrivik.andersen.patternbook.analytics.overlays.ITrackableOverlay;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayStartTracker;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker;
import com.elrivik.andersen.patternbook.content.AbstractRenderer;
import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.content.RendererFactory;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegate;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.content.overlays.binding.IBindableOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.ButtonOverlay;
import com.elrivik.andersen.patternbook.foliomodel.IOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.MatchOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnDoubleTapListener;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnGestureListener;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {

    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    /**
     * One listener object serves as both the gesture listener and the double-tap listener.
     */
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Reset in onDown; set once a long press, scroll, double tap, scale or the click itself has
     * claimed the current touch, so at most one CLICK is sent per touch.
     */
    private boolean _gestureHandled;
    /**
     * Pressed state just before the current touch, restored when the touch turns into a scroll,
     * double tap or scale.
     */
    private boolean _isPressedBeforeOnDown = false;
    private AbstractRenderer _upStateRenderer = null;
    /**
     * Non-null from the start of a render until unloadAssets, so loadAssets never starts a second
     * render for the same state.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    /**
     * Set by a render callback that finished while the view had no handler; consumed once in
     * onAttachedToWindow.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

    private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<Event> _eventSignal;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * When true, lifting the finger leaves the pressed look alone so handleMatch alone decides it.
     */
    private final boolean _hasMatchBinding;
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    /**
     * Mirrors the last value given to setPressed, so onWindowFocusChanged can reapply it.
     */
    private boolean _pressed;
    private ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Sum of estimated bitmap sizes for the present assets; an absent asset adds 0.
     */
    private final int _memoryEstimate;

    ButtonOverlayView(
            Article article, ButtonOverlay overlay,
            IOverlayDataStore overlayDataStore,
            Context context,
            Orientation orientation,
            OverlayBindingActionService bindingService,
            RendererFactory rendererFactory,
            SignalFactory signalFactory,
            ThreadUtils threadUtils,
            BitmapUtils bitmapUtils) {

        super(context);

        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);

        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();
        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if (overlay.contentDescriptionForAutomation != null)
            setContentDescription(overlay.contentDescriptionForAutomation);

        // note whether any MATCH binding is present
        boolean hasMatch = false;
        // A null bindings list counts as having no MATCH binding.
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatch = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatch;

        // FIT_XY with zero padding stretches the bitmap over the whole overlay bounds, and the
        // transparent background keeps the default button frame from showing.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Select the assets for the current orientation
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            // Any orientation other than LANDSCAPE, including null, uses the portrait assets.
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // A missing asset leaves its renderer null; that state is then never rendered and never
        // awaited by allBitmapsAreLoaded.
        if (_upStateAsset != null)
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);

        if (_downStateAsset != null)
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);

        // Reapplies a pressed state saved by an earlier exit-far; a stored value that is not a
        // Boolean is ignored.
        restoreFromDataStore(overlayDataStore);

        // On the way in the superclass hook runs first and assets load afterwards; on the way out
        // bitmaps are dropped before the superclass hook runs.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int scrollDirection, WindowLocation w) {
                super.onNear(scrollDirection, w);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                // Counts a view every time the overlay enters view, even when the bitmaps were
                // already loaded.
                _tracker.trackView();
            }

            @Override
            public void onFar(int scrollDirection, WindowLocation w) {
                unloadAssets();
                super.onFar(scrollDirection, w);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                // Unloads first, then saves isPressed() so a later restoreFromDataStore with the
                // same store brings the selected look back.
                storeIntoDataStore(overlayDataStore);
                super.onExitFar();
            }
        };

        restoreFromDataStore(overlayDataStore);

        // For example, with only an up asset present the down term is 0 and the estimate equals
        // the up bitmap's estimated size alone.
        _memoryEstimate =
                ((_upStateAsset == null) ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height))
                        +
                        ((_downStateAsset == null) ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
    }

    private void initializeGestureDetector() {
        /*
         * A click is dispatched when the finger is lifted, unless another gesture (long press, scroll,
         * double tap, scale) has handled the touch in the meantime.
         */
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");

                // Remember the state before the touch so it can be restored if the gesture is not a click
                _isPressedBeforeOnDown = ButtonOverlayView.this.isPressed();

                // A new touch clears the handled flag and shows the down image right away.
                _gestureHandled = false;
                setPressed(true);

                // Only start tracking if it wasn't already pressed
                if(!_isPressedBeforeOnDown)
                    _tracker.trackStart(false);

                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                // Marks the touch handled so no CLICK follows; the button stays pressed until
                // onUp.
                _gestureHandled = true;
            }


            @Override
            public boolean onUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

                // Without MATCH bindings lifting always unpresses; with them the press stays until
                // a MATCH result changes it.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }

                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }

                // Uses the same condition as trackStart in onDown, so a touch on an
                // already-pressed button records neither start nor stop.
                if(!_isPressedBeforeOnDown)
                    _tracker.trackStop();

                return false;
            }

            /*
             * The click itself is decided in onUp(); this only resets the pressed state.
             */
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");

                // Repeats the unpress from onUp so a tap leaves the normal look even if only this
                // callback runs.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }

                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
                // A scroll takes the touch away from the button: the prior pressed look returns,
                // no CLICK follows, and no scroll descriptor is offered.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap is not a click: restores the prior look and suppresses CLICK for
                // this touch.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch restores the prior look and suppresses the click; returning false declines the
        // scale gesture.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Returns after marking FULL when nothing is missing; otherwise refreshes each renderer's
     * priority from the delegate and starts only renders that have no future yet, so repeated near
     * and in-view calls just update priority.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            // if they're already loaded don't reload them
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }

        if (_upStateRenderer != null) {
            _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
            if (_upStateFuture == null)
                _upStateFuture = startRendering(_upStateRenderer);
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
            if (_downStateFuture == null)
                _downStateFuture = startRendering(_downStateRenderer);
        }
    }

    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                // The lifecycle may have moved on while rendering ran in the background.
                final IContentLifecycle.LifecycleState lifecycle = _lifecycleDelegate.getLifecycleState();
                // If the state now sorts before NEAR, the bitmap is released at once instead of
                // kept.
                if (lifecycle.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    result.release();
                } else {
                    // The slot is chosen by comparing renderer identity.
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = result;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = result;
                    }

                    // The drawable is built only after the last present state arrives; with both
                    // assets, the first result is just stored and the second triggers the update.
                    if (allBitmapsAreLoaded()) {
                        // A null handler means the view is not attached, so the update waits for
                        // onAttachedToWindow instead of being posted.
                        if (getHandler() != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    updateDrawable();
                                }
                            });
                        } else {
                            _updateDrawableOnAttach.set(true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations are expected from unloadAssets and are not logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // compareAndSet makes the deferred update run only once per deferral.
        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    /**
     * An absent asset counts as loaded; with no assets at all this is true, so loadAssets marks
     * FULL immediately.
     */
    private boolean allBitmapsAreLoaded() {
        return ((_downStateAsset == null || _downStateBitmap != null) &&
                (_upStateAsset == null || _upStateBitmap != null));
    }

    /**
     * The pressed entry is added before the empty state set because a StateListDrawable uses the
     * first matching entry and the empty set matches every state.
     */
    private void updateDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            stateListDrawable.addState(new int[]{}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }
        setImageDrawable(stateListDrawable);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Returning false leaves raw touches unconsumed; presses and clicks come only through the
     * gesture listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private void unloadAssets() {
        // The drawable is cleared first so the view stops drawing from bitmaps that are about to
        // be released.
        setImageDrawable(null);

        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            // Clearing the future lets the next loadAssets start a fresh render.
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }
        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        // Ready state NONE matches the now-empty drawable.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Layer type requests are not passed to the superclass and report false.
     */
    @Override
    public boolean setLayerType(int layerType){
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Only NEAR and IN_VIEW hold bitmaps, so all other states report 0.
        switch (lifecycleState) {
            case NEAR:
            case IN_VIEW: return _memoryEstimate;
            default: return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    private void storeIntoDataStore(IOverlayDataStore overlayDataStore) {
        overlayDataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore overlayDataStore) {
        Object o = overlayDataStore.retrieveDataForOverlay(getData());
        // A null or non-Boolean stored value leaves the pressed state unchanged.
        if (o instanceof Boolean) {
            Boolean pressed = (Boolean) o;
            setPressed(pressed);
        }
    }

    //
    // IBindableOverlayView implementation
    //

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean match) {
        // Only the "selected" attribute is handled: a match presses the button, a mismatch
        // unpresses it.
        if (binding.attributeToSet.equals("selected"))
            postSetPressed(match);
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Builds an Event carrying the type and this view, then hands it to every event signal
     * listener.
     */
    private void dispatchEvent(final OnEventOverlayBinding.Type eventType) {
        final Event e = new Event();
        e.type = eventType;
        e.view = this;
        _eventSignal.dispatch(e);
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // no children, nothing to see here...
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        // no children, nothing to see here...
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The superclass may clear the pressed state when focus changes, which would also reset
        // _pressed through the override, so the value is saved first and reapplied afterwards.
        final boolean bWasPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(bWasPressed);
    }

    @Override
    public void setPressed(boolean bPressed) {
        // Keeps _pressed in step with every pressed change, including those made by the
        // superclass.
        super.setPressed(bPressed);
        _pressed = bPressed;
    }

    private void postSetPressed(final boolean pressed) {
        // Runs at once on the main thread; from any other thread the change is posted to the view.
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }
}
