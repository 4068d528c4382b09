/*
 * Shows an optional background, a required foreground and an optional viewport content stacked in
 * one view group, each laid out to fill it. The lifecycle delegate forwards every event to the
 * children and derives this view's ready state from the foreground and background states. When the
 * foreground stops being visibility-blocked, it fades in with an alpha animation, and once that
 * ends the background is blocked. The `_crossfadeToForegroundInitiated` flag is shared by the
 * start, cancel, animation-end and visibility paths. Fades must run on the main thread: requests
 * from other threads are posted, or deferred until the view is attached.
 */
package com.elrivik.andersen.patternbook.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegate;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.UiUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent,
        OnImmediateScreenChangeListener {
    private final int _crossfadeDuration;
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
    /**
     * Records a crossfade requested off the main thread while the view had no handler;
     * `onAttachedToWindow` consumes it. The object also serves as the lock for that handoff.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * True from the moment a crossfade is requested until it finishes or is cancelled. While true,
     * the foreground becoming visible does not block the background, so the background shows
     * through the fade.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

    /**
     * Last applied relative scale; `setScalingFactor` skips work when an unforced call repeats it.
     */
    private float _viewportViewScale = 1f;
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);

    // Injected vars
    @Inject
    ThreadUtils _threadUtils;

    protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;

    private final Signal.Handler<IContent> _foregroundReadyHandler;

    public CrossfadeView(
            Context context,
            LoadPriority.ContentType contentType,
            IContent backgroundView,
            IContent foregroundView,
            IContent viewportView,
            SignalFactory signalFactory,
            int crossfadeDurationMs) {
        super(context);

        // Injection must happen before `_threadUtils` is first used. The cast requires the
        // application context to be a `MainApplication`.
        MainApplication application = (MainApplication) context.getApplicationContext();
        application.getApplicationGraph().inject(this);

        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }
        // `setScalingFactor` casts the viewport child to `IScalableContent`, so a viewport that
        // does not implement it is rejected here.
        if (viewportView != null && !(viewportView instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        _crossfadeDuration = crossfadeDurationMs;

        // Each override forwards the event to background, foreground and viewport in that order,
        // skipping null children, before running the base behaviour.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }
                super.onInView();
            }

            @Override
            public void onNear(final int preLoadIndex, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(preLoadIndex, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onNear(preLoadIndex, windowLocation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(preLoadIndex, windowLocation);
                }
                super.onNear(preLoadIndex, windowLocation);
            }

            @Override
            public void onFar(final int preLoadIndex, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(preLoadIndex, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onFar(preLoadIndex, windowLocation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(preLoadIndex, windowLocation);
                }
                // Recomputes the ready state from the children after they have handled the far
                // event.
                updateReadyState();
                super.onFar(preLoadIndex, windowLocation);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();
                }
                // Leaving the window drops this content to NONE regardless of the children's
                // states.
                setReadyState(ReadyState.NONE);
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                setReadyState(ReadyState.NONE);
                super.onExitFar();
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }
                // The viewport's result is ignored; only the foreground's answer is reported.
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }

            @Override
            public boolean removeVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }

                boolean wasRemoved = false;
                // A crossfade starts only when the foreground reports that the blocker was
                // actually removed.
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker)) {
                    postCrossfadeToForegroundView();
                    wasRemoved = true;
                }

                return wasRemoved;
            }
        };

        // If the foreground is below FULL, any fade is cancelled and this view blocks its children
        // with itself as the blocker. Once the foreground is FULL, that blocker is removed, which
        // through the override above can start the crossfade.
        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(IContent foregroundView) {
                if (foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                } else {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        if (_backgroundView != null) {
            // The int overload of `addView` takes a child index, and `MATCH_PARENT` is -1, so each
            // child is appended. The background is therefore drawn first, then the foreground,
            // then the viewport on top.
            addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);
            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent backgroundView) {
                    updateReadyState();
                }
            };
            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(
                    _backgroundReadyHandler);
            // The background is blocked when the foreground becomes visible, unless a fade is in
            // progress and the background must stay behind it. It is unblocked when the foreground
            // becomes invisible. Other visibility values, such as GONE, change nothing.
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
                @Override
                public void onDispatch(Integer visibility) {
                    switch (visibility) {
                        case View.VISIBLE:
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(
                                        CrossfadeView.this);
                            }
                            break;

                        case View.INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(
                                    CrossfadeView.this);
                            break;
                    }
                }
            };
            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(
                    _foregroundChangingVisibilityHandler);
        } else {
            // The field is final, so it is assigned in both branches.
            _foregroundChangingVisibilityHandler = null;
        }

        addView(_foregroundView.getView(), LayoutParams.MATCH_PARENT);

        if (_viewportView != null) {
            addView(_viewportView.getView(), LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    // OnImmediateScreenChangeListener

    @Override
    public void onImmediateScreenEnter() {
        // The background is told only while the foreground is not FULL, because in that state the
        // background is what the user sees.
        if (_backgroundView instanceof OnImmediateScreenChangeListener &&
                _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
            ((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * Maps the foreground state to this content's state. A foreground at NONE falls back to the
     * background: for example, foreground NONE with background PARTIAL gives PARTIAL, and with no
     * background gives NONE. Any other state leaves the current value unchanged.
     */
    private void updateReadyState() {
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null
                        && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                } else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A single runnable instance is reused for every posted crossfade.
     */
    private final Runnable _crossfadeRunnable = new Runnable() {
        @Override
        public void run() {
            crossfadeToForegroundView();
        }
    };

    private void postCrossfadeToForegroundView() {
        // Set before dispatching, because `crossfadeToForegroundView` does nothing unless this
        // flag is true.
        _crossfadeToForegroundInitiated.set(true);
        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                // With no handler the view is not attached, so the request is parked in
                // `_needsCrossfadeOnAttach` under the same lock that `onAttachedToWindow` takes.
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                    return;
                } else {
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0L, true);
                }
            }
        }
    }

    private void crossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
        // If a cancel cleared the flag before this ran, no fade happens.
        if (_crossfadeToForegroundInitiated.get()) {
            if (_crossfadeDuration > 0) {
                // The fade runs the foreground from transparent to opaque over
                // `_crossfadeDuration` ms (for example 300 ms), and fill-after keeps it opaque.
                // When it ends, the background is blocked and the flag is cleared.
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(_crossfadeDuration);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (_backgroundView != null) {
                            // Hide the background now that the foreground is fully shown
                            _backgroundView.getLifecycleDelegate().addVisibilityBlocker(
                                    CrossfadeView.this);
                        }
                        // We've allowed the crossfade to complete.
                        _crossfadeToForegroundInitiated.set(false);
                    }

                });
                // Starting at the current animation time makes the fade begin from now rather than
                // being scheduled for later.
                animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                _foregroundView.getView().setAnimation(animation);
            } else {
                // No fade duration, so there is nothing to animate.
                _crossfadeToForegroundInitiated.set(false);
            }
        }
    }

    private void postCancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                // Off the main thread and detached, cancelling just discards a deferred crossfade
                // instead of posting anything.
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                    return;
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    private void cancelCrossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
        // `getAndSet` both tests and clears the flag, so the animation is cleared only if a fade
        // was pending or running.
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (_needsCrossfadeOnAttach) {
            // Consumes the deferred request exactly once. This runs on the main thread, so the
            // nested call fades directly, and taking the same lock again is allowed because Java
            // monitors are reentrant.
            if (_needsCrossfadeOnAttach.getAndSet(false) && _crossfadeDuration >= 0) {
                postCrossfadeToForegroundView();
            }
        }
    }

    @Override
    public void setScalingFactor(float viewportScale, float viewportViewScale,
            Rect viewportViewportRect, boolean forceUpdate) {
        synchronized (this) {
            // Work is done only when forced or when the relative scale changed, and only for a
            // positive scale; for example, 0 or -1 is ignored.
            if ((forceUpdate || viewportViewScale != _viewportViewScale) && viewportViewScale > 0) {
                _viewportViewScale = viewportViewScale;

                if (_backgroundView != null) {
                    ((IScalableContent) _backgroundView).setScalingFactor(viewportScale,
                            viewportViewScale, null, forceUpdate);
                }
                ((IScalableContent) _foregroundView).setScalingFactor(viewportScale,
                        viewportViewScale, null, forceUpdate);
                if (_viewportView != null) {
                    // The viewport child receives the part of the parent's viewport that overlaps
                    // this view's bounds. Background and foreground receive null instead.
                    _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                    // Determine what part of the content is in the viewport window
                    UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect,
                            viewportViewportRect, _viewportRect);
                    ((IScalableContent) _viewportView).setScalingFactor(viewportScale,
                            viewportViewScale, _viewportRect, forceUpdate);
                }

                // Scaling can change child sizes, so a new layout pass is requested.
                requestLayout();
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean force) {
        synchronized (this) {
            // Only the viewport child tracks the visible region, so the other children are not
            // told.
            if (_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                // Determine what part of the content is in the viewport window
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect,
                        viewport, _viewportRect);
                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, force);
            }
        }
    }

    // IContent implementation
    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums the children's estimates for the given state; for example, a foreground of 4 and a
        // background of 2 give 6.
        int memorySize = _foregroundView.getMemoryEstimate(lifecycleState);
        if (_backgroundView != null) {
            memorySize += _backgroundView.getMemoryEstimate(lifecycleState);
        }
        if (_viewportView != null) {
            memorySize += _viewportView.getMemoryEstimate(lifecycleState);
        }
        return memorySize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given size is taken whatever the spec mode is, and each child may be at most that
        // size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child that is not GONE is laid out to fill this view, so the children overlap
            // exactly.
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, width, height);
            }
        }
    }

}
