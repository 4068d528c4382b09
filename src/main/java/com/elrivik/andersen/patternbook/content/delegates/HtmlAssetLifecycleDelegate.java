/*
 * Drives loading and unloading of an HTML asset view from the window lifecycle: entering near or
 * in view requests a load, and going outside or exiting far requests an unload. Requests are
 * posted to the view as two fixed runnables, and each new request first cancels whichever one is
 * still pending. A quick near-then-outside sequence therefore runs only the unload. Moving to far
 * neither loads nor unloads, leaving whatever is loaded in place.
 */
package com.elrivik.andersen.patternbook.content.delegates;

import com.elrivik.andersen.patternbook.content.HtmlAssetView;
import com.elrivik.andersen.patternbook.content.LoadPriority;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {
    /**
     * Guards the cancel-then-post pair so two threads cannot interleave and leave both runnables
     * queued.
     */
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
        }
    };

    private final HtmlAssetView _htmlAssetView;

    /* package */ HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Overrides
    //////////////////////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        loadContent();
    }

    /** {@inheritDoc} */
    @Override
    public void onNear(int priority, WindowLocation location) {
        super.onNear(priority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        loadContent();
    }

    /** {@inheritDoc} */
    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        unloadContent();
    }

    /** {@inheritDoc} */
    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

        unloadContent();
    }

    /** {@inheritDoc} */
    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // With the enum order EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW, this holds for FAR, NEAR and
        // IN_VIEW. In those states the content stays and is marked to reload next time, while
        // OUTSIDE or EXIT_FAR unloads it.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            _htmlAssetView.forceNextReload();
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
            // View.post runs the runnable later on the view's UI thread, which is why a pending
            // one can still be withdrawn.
            _htmlAssetView.post(runnable);
        }

    }

    private void removeSupercededCallbacks() {
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }
}
