/*
 * Builds one state's child overlay views for a single orientation and lays them out as a
 * ViewGroup, each at its model bounds multiplied by the current scaling factor. The constructor
 * fills the lists _children and _childBounds side by side, and onMeasure, onLayout and
 * getChildViewport read both by the same index. Lifecycle calls go to the anonymous
 * ContentLifecycleDelegate, which runs its own handling and then forwards each call to every
 * child. A ContentReadyHandler over the same children moves the delegate's ready state between
 * FULL and NONE. Scaling changes go to scalable children along with their share of the viewport,
 * and then a new layout pass is requested.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.andersen.patternbook.analytics.overlays.ITrackableOverlay;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayStartTracker;
import com.elrivik.andersen.patternbook.content.ContentReadyHandler;
import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.content.IScalableContent;
import com.elrivik.andersen.patternbook.content.LoadPriority;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegate;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.foliomodel.MultiStateOverlay;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.UiUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One state of a {@link MultiStateOverlayView}: holds the state's child overlays for the current
 * orientation, placed at their bounds, passes its lifecycle on to them and is ready once they all are.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    /**
     * Direction a transition moves this state in: BECOME_ACTIVE and BECOME_INACTIVE toggle focus
     * in onStateTransitionBegin, while NONE leaves focus as it is.
     */
    public enum ActiveStateChange {
        BECOME_ACTIVE, NONE, BECOME_INACTIVE
    }

    private final Article _article;
    private final MultiStateOverlay.State _state;
    /**
     * A child and its bounds are added together and nothing removes them, so index i in _children
     * always matches index i in _childBounds.
     */
    private final List<IOverlayView> _children = new ArrayList<>();
    private final List<Rect> _childBounds = new ArrayList<>();
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Only positive values are stored here. Measurement and layout multiply every bound by it, and
     * it starts at 1, so unscaled bounds are used until setScalingFactor changes it.
     */
    private float _scalingFactor = 1f;
    /**
     * Scratch rects reused by getChildViewport so that scaling calls allocate nothing.
     */
    private final Rect _childPositionRect = new Rect();
    private final Rect _childViewportRect = new Rect();

    StateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation,
              OverlayStartTracker tracker, OverlayFactory overlayFactory, SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(context);

        _article = article;
        _state = state;

        // Each override runs the base handling first and then forwards the same call to every
        // child. The loops read _children at call time, so they include the children added later
        // in this constructor.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onOutside() {
                super.onOutside();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onFar(int priority, WindowLocation location) {
                super.onFar(priority, location);
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onFar(priority, location);
                }
            }

            @Override
            public void onNear(int priority, WindowLocation location) {
                super.onNear(priority, location);
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onNear(priority, location);
                }
            }

            @Override
            public void onInView() {
                super.onInView();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IOverlayView child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // Only the given orientation's children and bounds are used. An overlay with null bounds
        // is skipped without asking the factory, and one for which the factory returns null is
        // skipped too.
        final List<Overlay> overlays = (orientation == Orientation.LANDSCAPE) ? state.landscapeChildren : state.portraitChildren;
        final List<IContent> readyContent = new ArrayList<>();
        for (Overlay overlay : overlays) {
            final Rect bounds = (orientation == Orientation.LANDSCAPE) ? overlay.landscapeBounds : overlay.portraitBounds;
            final IOverlayView child = (bounds == null) ? null : overlayFactory.contentForOverlay(context, article, overlay, dataStore, orientation);
            if (child == null) {
                continue;
            }

            // Links the child's tracker under the tracker passed in for the enclosing overlay.
            if (child instanceof ITrackableOverlay) {
                ((ITrackableOverlay) child).getTracker().setParent(tracker);
            }
            _children.add(child);
            _childBounds.add(bounds);
            readyContent.add(child);
            addView(child.getView());
        }

        new ContentReadyHandler(this, readyContent, new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, threadUtils);
    }

    /**
     * @return the id of the state shown by this view
     */
    public String getName() {
        return _state.id;
    }

    /**
     * Focuses the children of the state that becomes active and unfocuses those of the state left.
     */
    public void onStateTransitionBegin(ActiveStateChange change) {
        // The isFocused checks keep focus and unfocus from being sent twice, because each call
        // would again be forwarded to every child.
        switch (change) {
            case BECOME_ACTIVE:
                if (!_lifecycleDelegate.isFocused()) {
                    _lifecycleDelegate.onFocus();
                }
                break;
            case BECOME_INACTIVE:
                if (_lifecycleDelegate.isFocused()) {
                    _lifecycleDelegate.onUnfocus();
                }
                break;
            default:
                break;
        }
    }

    public void resetToInitialState() {
        // Only nested multi-state and image-sequence children are reset; children of any other
        // type are left unchanged.
        for (IOverlayView child : _children) {
            if (child instanceof MultiStateOverlayView) {
                ((MultiStateOverlayView) child).resetToInitialState();
            } else if (child instanceof ImageSequenceOverlayView) {
                ((ImageSequenceOverlayView) child).resetToInitialState();
            }
        }
    }

    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        for (IOverlayView child : _children) {
            // Each child is registered under this view's article with its own data and view, so
            // unregisterChildrenForBinding has to be called on the same service to remove them.
            bindingService.registerOverlay(_article, child.getData(), child.getView());
        }
    }

    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (IOverlayView child : _children) {
            bindingService.unregisterOverlay(_article, child.getData());
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Every child is asked, with no stop at the first true. The result is true if at least one
        // child returned true.
        boolean didSetPermanentType = false;
        for (IOverlayView child : _children) {
            if (child.setLayerType(layerType)) {
                didSetPermanentType = true;
            }
        }
        return didSetPermanentType;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sum of the children's estimates for the given state; a state with no children reports 0.
        int estimate = 0;
        for (IOverlayView child : _children) {
            estimate += child.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public synchronized void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewportRect, boolean forceUpdate) {
        // A non-positive factor is ignored, and so is an unchanged one unless forceUpdate is set.
        // For example, two calls with 1.5 update only on the first.
        if (scalingFactor > 0 && (forceUpdate || scalingFactor != _scalingFactor)) {
            _scalingFactor = scalingFactor;
            for (int i = 0; i < _children.size(); i++) {
                View childView = _children.get(i).getView();
                if (childView instanceof IScalableContent) {
                    ((IScalableContent) childView).setScalingFactor(anchorScalingFactor, scalingFactor,
                            getChildViewport(i, viewportRect), forceUpdate);
                }
            }
            // Needed so that onMeasure and onLayout apply the new factor to the child bounds.
            requestLayout();
        }
    }

    @Override
    public synchronized void setViewportWhenScaled(Rect viewportRect, boolean forceRefresh) {
        // Unlike setScalingFactor, this runs on every call and requests no layout.
        for (int i = 0; i < _children.size(); i++) {
            View childView = _children.get(i).getView();
            if (childView instanceof IScalableContent) {
                ((IScalableContent) childView).setViewportWhenScaled(getChildViewport(i, viewportRect), forceRefresh);
            }
        }
    }

    // the part of the viewport (in this view's coordinates) that falls on the child, in the child's coordinates
    private Rect getChildViewport(int index, Rect viewportRect) {
        // Uses the child's position from the last layout pass. It returns the shared
        // _childViewportRect, whose contents the next call overwrites. Both callers are
        // synchronized on this view, so their uses of it do not interleave.
        View childView = _children.get(index).getView();
        _childPositionRect.set(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
        UiUtils.setChildViewportRectRelativeToParentViewportRect(_childPositionRect, viewportRect, _childViewportRect);
        return _childViewportRect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given, whatever the mode. Each child is then measured exactly at
        // its bounds times the scaling factor, rounded: bounds of 200 by 100 at 1.5 give 300 by
        // 150.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        for (int i = 0; i < _children.size(); i++) {
            Rect bounds = _childBounds.get(i);
            _children.get(i).getView().measure(
                    MeasureSpec.makeMeasureSpec(Math.round(bounds.width() * _scalingFactor), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(bounds.height() * _scalingFactor), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < _children.size(); i++) {
            View childView = _children.get(i).getView();
            // GONE children keep their old position. Others are placed at their bounds scaled and
            // rounded, so a left edge of 10 at 1.5 lands at 15.
            if (childView.getVisibility() != GONE) {
                Rect bounds = _childBounds.get(i);
                childView.layout(
                        Math.round(bounds.left * _scalingFactor),
                        Math.round(bounds.top * _scalingFactor),
                        Math.round(bounds.right * _scalingFactor),
                        Math.round(bounds.bottom * _scalingFactor));
            }
        }
    }
}
