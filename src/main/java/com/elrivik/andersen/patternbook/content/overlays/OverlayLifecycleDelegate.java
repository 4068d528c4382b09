/*
 * Extends the content lifecycle with binding registration and a delayed, once-only auto start.
 * Visibility callbacks and the FolioActivity pause and resume signals call scheduleAutoStart or
 * cancelPendingAutoStart. The auto start sleeps on the executor, then checks the state again under
 * this object's lock before running. Flags shared with the executor thread are read and written
 * under that lock, and a request counter lets a cancel drop a runnable that is already queued.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.app.Activity;

import com.elrivik.andersen.patternbook.content.LoadPriority;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegate;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * Lifecycle delegate for overlay views. From its first focus until it exits far, the overlay is
 * registered with the binding service (if one is given). An auto-start overlay gets
 * {@link #onAutoStart()} on the executor, after its delay, once it is in view, focused and
 * unblocked; this happens once until {@link #resetAutoStart()}, and not at all after
 * {@link #manuallyStart()}.
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
    private final IOverlayView _overlayView;
    private final OverlayBindingActionService _bindingService;
    /**
     * Held false when there is no executor, so nothing is scheduled and the activity signals are
     * not subscribed.
     */
    private final boolean _autoStart;
    private final int _autoStartDelay;
    private final Executor _executor;

    /**
     * Stops duplicate register and unregister calls to the binding service.
     */
    private boolean _registered = false;
    /**
     * Set by the auto start or manuallyStart, cleared by resetAutoStart.
     */
    private boolean _started = false;
    /**
     * True from scheduling until the runnable checks in or a cancel, so only one runnable is
     * queued at a time.
     */
    private boolean _autoStartPending = false;
    private boolean _activityPaused = false;
    // bumped to drop an auto start that is waiting on the executor
    private int _autoStartRequest = 0;

    // signals hold their handlers weakly, so these live in fields
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Only FolioActivity pauses and resumes count; signals from other activities are
            // ignored.
            if (activity instanceof FolioActivity) {
                synchronized (OverlayLifecycleDelegate.this) {
                    // Set under the lock so a runnable that wakes from its delay sees the pause.
                    _activityPaused = true;
                }
                cancelPendingAutoStart();
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                synchronized (OverlayLifecycleDelegate.this) {
                    _activityPaused = false;
                }
                // Retries the auto start, which queues only if every condition still holds.
                scheduleAutoStart();
            }
        }
    };

    public OverlayLifecycleDelegate(IOverlayView overlayView, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        // Without an executor this delegate never auto starts and only handles binding.
        this(overlayView, bindingService, false, 0, null, null, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView overlayView, boolean autoStart, int autoStartDelay, Executor executor,
                                    ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        // Without a binding service, registerForBinding returns at once.
        this(overlayView, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView overlayView, OverlayBindingActionService bindingService, boolean autoStart,
                                    int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService,
                                    SignalFactory signalFactory) {
        super(overlayView, LoadPriority.ContentType.OVERLAY, signalFactory);
        _overlayView = overlayView;
        _bindingService = bindingService;
        _autoStart = autoStart && executor != null;
        _autoStartDelay = autoStartDelay;
        _executor = executor;

        // Without an activity lifecycle service, auto start still works but does not react to the
        // activity pausing.
        if (_autoStart && activityLifecycleService != null) {
            activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        }
    }

    /**
     * Called on the executor when the overlay auto starts.
     */
    public void onAutoStart() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Auto starting overlay %s", _overlayView.getData().id);
    }

    /**
     * Whether a pending auto start may run now: in view, focused and not blocked.
     */
    protected boolean canAutoStart() {
        // Both callers in this class hold the lock while calling this.
        return _state == LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
    }

    /**
     * Lets the overlay auto start again, dropping any pending auto start.
     */
    protected void resetAutoStart() {
        synchronized (this) {
            _started = false;
        }
        cancelPendingAutoStart();
    }

    /**
     * The user started the overlay: no auto start until the next reset.
     */
    public void manuallyStart() {
        synchronized (this) {
            _started = true;
        }
        cancelPendingAutoStart();
    }

    @Override
    public void onInView() {
        super.onInView();
        scheduleAutoStart();
    }

    @Override
    public void onNear(int priority, WindowLocation location) {
        super.onNear(priority, location);
        // Leaving the in-view state drops a waiting auto start; the runnable's canAutoStart check
        // would refuse it anyway.
        cancelPendingAutoStart();
    }

    @Override
    public void onFar(int priority, WindowLocation location) {
        super.onFar(priority, location);
        cancelPendingAutoStart();
    }

    @Override
    public void onOutside() {
        super.onOutside();
        cancelPendingAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        unregisterForBinding();
        // Reset so the overlay can auto start again when it comes back.
        resetAutoStart();
    }

    @Override
    public void onFocus() {
        super.onFocus();
        registerForBinding();
        scheduleAutoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // Losing focus resets, so focusing again can auto start the overlay again.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        // Only an actual removal retries; removing the last blocker lets canAutoStart pass.
        boolean removed = super.removeVisibilityBlocker(blocker);
        if (removed) {
            scheduleAutoStart();
        }
        return removed;
    }

    private void registerForBinding() {
        synchronized (this) {
            // The flag is set under the lock and the call made outside it, so two threads cannot
            // both register.
            if (_bindingService == null || _registered) {
                return;
            }
            _registered = true;
        }
        _bindingService.registerOverlay(_overlayView.getArticle(), _overlayView.getData(), _overlayView.getView());
    }

    private void unregisterForBinding() {
        synchronized (this) {
            // _bindingService is non-null whenever _registered is true, since registering returns
            // early when it is null.
            if (!_registered) {
                return;
            }
            _registered = false;
        }
        _bindingService.unregisterOverlay(_overlayView.getArticle(), _overlayView.getData());
    }

    private void scheduleAutoStart() {
        final int request;
        synchronized (this) {
            // For example, an overlay focused, in view, unblocked, not started and with nothing
            // pending queues a runnable; a second call while that is pending returns here.
            if (!_autoStart || _started || _autoStartPending || _activityPaused || !canAutoStart()) {
                return;
            }
            _autoStartPending = true;
            // The captured number identifies this runnable; a cancel raises the counter so it no
            // longer matches.
            request = _autoStartRequest;
        }

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // The delay is spent on the executor thread, not the caller's.
                if (_autoStartDelay > 0) {
                    try {
                        Thread.sleep(_autoStartDelay);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and goes straight on to the checks.
                        Thread.currentThread().interrupt();
                    }
                }

                synchronized (OverlayLifecycleDelegate.this) {
                    // Cancelled while sleeping: the cancel already cleared the pending flag, so it
                    // is left as it is.
                    if (request != _autoStartRequest) {
                        return;
                    }
                    _autoStartPending = false;
                    // Checked again after the delay, since the overlay may have left view, lost
                    // focus or been started in the meantime.
                    if (_started || _activityPaused || !canAutoStart()) {
                        return;
                    }
                    // Marked started under the lock before onAutoStart runs outside it, so at most
                    // one runnable gets past per reset.
                    _started = true;
                }
                onAutoStart();
            }
        });
    }

    private synchronized void cancelPendingAutoStart() {
        // The counter only moves when something is pending; with request 3 queued, a cancel sets
        // it to 4, and the runnable sees 3 ≠ 4 and returns.
        if (_autoStartPending) {
            _autoStartPending = false;
            _autoStartRequest++;
        }
    }
}
