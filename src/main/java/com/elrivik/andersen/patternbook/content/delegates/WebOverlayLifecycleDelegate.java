/*
 * Loads and unloads a web overlay view as it moves through the window lifecycle and the auto-start
 * flow of its superclass. With auto start on and a zero delay, the overlay loads eagerly on
 * entering near or in view. Otherwise, entering in view only marks it FULL, and a load comes from
 * onAutoStart when auto start is on. Each request is one of two fixed runnables posted to the view
 * after cancelling any still pending, so only the newest request runs.
 */
package com.elrivik.andersen.patternbook.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.elrivik.andersen.patternbook.content.overlays.OverlayLifecycleDelegate;
import com.elrivik.andersen.patternbook.content.overlays.web.WebOverlayView;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * Lifecycle delegate for {@link WebOverlayView}s.
 */
public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };

    private final WebOverlayView _webOverlayView;
    /**
     * Kept here as well as passed up, because the eager-load and reload choices below read them.
     */
    private final int _autoStartDelay;
    private final boolean _shouldAutoStart;

    /* package */ WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelay, Executor executorService, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        super(webOverlayView, shouldAutoStart, autoStartDelay, executorService, activityLifecycleService, signalFactory);

        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
    }

    /** {@inheritDoc} */
    @Override
    public void onAutoStart() {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");

        // Only an auto-starting overlay loads here; the tracker records the start before the load
        // is queued.
        if (_shouldAutoStart) {
            _webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean canAutoStart() {
        // the overlay's own blocker alone does not prevent auto start
        return _state == LifecycleState.IN_VIEW &&
                _isFocused &&
                (_visibilityBlockers.isEmpty() ||
                        (_visibilityBlockers.size() == 1 &&
                                _visibilityBlockers.contains(_webOverlayView)));
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Overrides
    //////////////////////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        // Eager case: auto start with delay 0 loads at once; a delayed or non-auto overlay is only
        // marked FULL and is not loaded here.
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        } else {
            setReadyState(ReadyState.FULL);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onNear(int priority, WindowLocation location) {
        // Captured before super overwrites _state, so the checks below see where the overlay came
        // from.
        LifecycleState previousState = _state;
        super.onNear(priority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        // leaving the view: hide the keyboard and drop focus
        if (previousState.ordinal() > LifecycleState.NEAR.ordinal()) {
            // Reached only from IN_VIEW, the single state ranked above NEAR; the keyboard is
            // hidden through the overlay's window token with no flags.
            InputMethodManager inputMgr = (InputMethodManager) _webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
            _webOverlayView.clearFocus();
        }

        // Same eager rule as onInView; a delayed overlay is not loaded while near.
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onOutside() {
        LifecycleState previousState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        // Unloads only when arriving from FAR, NEAR or IN_VIEW. A repeated outside call, or one
        // after EXIT_FAR, posts nothing, since an unload was already posted then.
        if (previousState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }

        // Called on every outside transition, even when no unload was posted.
        resetAutoStart();
    }

    /** {@inheritDoc} */
    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

        unloadContent();
        resetAutoStart();
    }

    /** {@inheritDoc} */
    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // Only an eagerly loading overlay still in FAR, NEAR or IN_VIEW keeps its page and reloads
        // next time. Every other case unloads, including a delayed auto-start overlay that is in
        // view.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
            _webOverlayView.forceNextReload();
        } else {
            unloadContent();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Web methods
    //////////////////////////////////////////////////////////////////////////////////////////

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    // drops any pending load/unload so only the latest request runs
    private void postExclusively(Runnable runnable) {
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();

            _webOverlayView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }
}
