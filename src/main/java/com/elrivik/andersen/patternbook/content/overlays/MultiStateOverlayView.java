/*
 * Shows one state of a multi-state overlay at a time and moves between states on swipes, on bound
 * tap events, on overlay actions and during timed slideshow playback. Each state is a StateView
 * child stacked over the full bounds of this group. The constructor builds views for the states
 * that have children in the current orientation, restores any saved snapshot and picks the
 * starting state. Lifecycle callbacks and every state switch call loadStates, which gives each
 * nearby state view an in-view, near, far or outside lifecycle by its circular distance from the
 * current index. A switch waits until the new view is ready; didFinishLoadNewState then shows it
 * directly or through a SlideshowAnimator, and the animator's completion fires the state-changed
 * signal that PlaySlideshowTask uses to schedule its next step. Current state, index and animator
 * are shared across these paths and are changed under _animationLock and this view's monitor.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.andersen.patternbook.analytics.overlays.ITrackableOverlay;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayStartTracker;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker;
import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.content.IScalableContent;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegate;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle.LifecycleState;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle.ReadyState;
import com.elrivik.andersen.patternbook.content.overlays.binding.IBindableOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.binding.IBindableOverlayView.Event;
import com.elrivik.andersen.patternbook.content.overlays.binding.IBindableOverlayView.PropertyChange;
import com.elrivik.andersen.patternbook.content.overlays.binding.IOverlayActionTarget;
import com.elrivik.andersen.patternbook.content.overlays.binding.IOverlayActionTarget.ExecutionDelegate;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.ChangeStateOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.IOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.MatchOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.MultiStateOverlay;
import com.elrivik.andersen.patternbook.foliomodel.MultiStateOverlay.State;
import com.elrivik.andersen.patternbook.foliomodel.MultiStateOverlay.SwipeBehavior;
import com.elrivik.andersen.patternbook.foliomodel.NextStateOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding.Type;
import com.elrivik.andersen.patternbook.foliomodel.OverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.PlaySlideshowOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.ResetOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.StopOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnDoubleTapListener;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnGestureListener;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener.Vector2D;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.Signal.Handler;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.DpsIterator;
import com.elrivik.andersen.patternbook.utils.UiUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view that encapsulates a single slide show.
 *
 * A slide show cycles through child views that are transitioned between by an animator.
 */
public class MultiStateOverlayView extends ViewGroup
        implements ITrackableOverlay, IScalableContent, IOverlayView, IBindableOverlayView, IOverlayActionTarget,
        HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Saved overlay state holding the current state id, whether the enter-view event was handled
     * and whether a start was tracked. It is written to the data store when the overlay exits the
     * far window and read back in the constructor.
     */
    private static final class Snapshot {
        String currentId;
        boolean processedEnterView;
        boolean haveTrackedOverlayStart;
    }

    /**
     * For each lifecycle state of the overlay, gives the width of each distance band used by
     * loadStates and getMemoryEstimate. A state view whose circular distance from the current
     * index falls in a band gets that band's lifecycle. Bands are cumulative: for IN_VIEW,
     * distance 0 is in view, distance 1 lands in the far band because 1 < 1 + 0 + 1, and distance
     * 2 is past every band. For OUTSIDE, distances 0 and 1 are both loaded as outside.
     */
    private enum Window {
        IN_VIEW(1, 0, 1, 0),
        NEAR(0, 1, 1, 0),
        FAR(0, 0, 1, 1),
        OUTSIDE(0, 0, 0, 2);

        public final int inView;
        public final int near;
        public final int far;
        public final int outside;

        Window(int inView, int near, int far, int outside) {
            this.inView = inView;
            this.near = near;
            this.far = far;
            this.outside = outside;
        }
    }

    /**
     * Class for defining a background task to play a slideshow.
     */
    static class PlaySlideshowTask implements Runnable {

        /**
         * The currently running execution delegate.
         */
        private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;

        /**
         * The view that owns this task.
         */
        private MultiStateOverlayView _view;

        /**
         * The last index that should be trigger in the slide show.
         */
        private int _finalIndex;

        /**
         * How many more times to loop.
         */
        private int _loopCount;

        /**
         * The number of times the loop count was initially set to.
         */
        private final int _loopCountFromAction;

        /**
         * The delay between state transitions when playing the action.
         */
        private final int _delayInMs;

        /**
         * Should stop when slive show get to the end.
         */
        private final boolean _stopAtEnd;

        /**
         * Should the slide show run in reverse direction
         */
        private final boolean _reverseDirection;

        /**
         * Should it be a toggle action.
         */
        private final boolean _toggle;

        /**
         * Is the slideshow playing (auto advancing)?
         */
        private boolean _playing;

        /**
         * Is this the first slide change of a PLAY action?
         */
        private boolean _isFirstSlideChange;

        /**
         * Constructor used to create instance
         */
        public PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action) {
            // The final index computed here is computed again in play, because the current state
            // may change before playback starts.
            _view = view;
            _finalIndex = view.getFinalIndexForSlideshowPlay(action.stopAtEnd, action.reverseDirection);
            // _loopCountFromAction keeps the original count so that play can restore _loopCount
            // after a run has used it up.
            _loopCountFromAction = _loopCount = action.loopCount;
            _delayInMs = action.delayInMs;
            _stopAtEnd = action.stopAtEnd;
            _reverseDirection = action.reverseDirection;
            _toggle = action.toggle;
            _playing = false;
            _isFirstSlideChange = false;
        }

        boolean isPlaying() {
            return _playing;
        }

        /**
         * Starts auto-advancing unless the task is already playing. The handler subscribes to the
         * view's state-changed signal, and each finished change posts the next step after the
         * delay, so playback advances one state per completed transition rather than on a fixed
         * timer.
         */
        void play(IOverlayActionTarget.ExecutionDelegate delegate) {
            if (!isPlaying()) {
                // When the count is used up, the delegate completes without playing and the count
                // is re-armed from the action, so the next play starts a full run.
                if(_loopCount == 0) {
                    if(delegate != null) {
                        delegate.done();
                    }
                    _playing = false;
                    _loopCount = _loopCountFromAction;
                } else {
                    // Recomputed from the current position; with stopAtEnd false, the run ends
                    // where it starts. Example: five states, current index 2, loopCount 1, going
                    // forward: the final index is 2, and the run stops after 3, 4, 0, 1 and back
                    // to 2.
                    _finalIndex = _view.getFinalIndexForSlideshowPlay(_stopAtEnd, _reverseDirection);
                    // With stopAtEnd, if the view already shows the end state in the play
                    // direction, there is nothing to play and the delegate completes at once.
                    if (_finalIndex == _view.getCurrentViewIndex() && _stopAtEnd) {
                        if(delegate != null) {
                            delegate.done();
                        }
                    } else {
                        // Subscribing before the switch below lets that switch's state-changed
                        // dispatch schedule the following step.
                        _view.getStateChangedSignal().add(_onSlideChangedHandler);
                        _playing = true;
                        _currentExecutionDelegate = delegate;
                        // When there is no current state (an overlay hidden until triggered), the
                        // first step shows the default state immediately. With stopAtEnd false,
                        // the default state's index is also the final index, so
                        // _isFirstSlideChange stops that arrival from counting as a loop.
                        if (_view.getCurrentState() == null) {
                            _isFirstSlideChange = true;
                            _view.switchToState(_view.getDefaultState());
                        } else {
                            _isFirstSlideChange = false;
                            // From an existing state, the first advance waits one full delay.
                            _view.postDelayed(this, _delayInMs);
                        }
                    }
                }
            }
        }

        /**
         * Stops auto-advancing but keeps _loopCount, so a later play on this task resumes with the
         * loops that remain. The running delegate is cancelled, not completed.
         */
        void pause() {
            if (_currentExecutionDelegate != null) {
                _currentExecutionDelegate.cancel();
                _currentExecutionDelegate = null;
            }
            _playing = false;
            // The animator is read now and cancelled from a posted runnable, so the animator
            // cancelled is the one that was current when pause was called.
            final SlideshowAnimator animator = _view.getAnimator();
            if (animator != null)
            {
                _view.post(new Runnable() {
                    @Override
                    public void run() {
                        animator.cancel(); // animation callback will clear _animator
                    }
                });
            }
            // Removes a step already queued by postDelayed. The unsubscribe below stops a
            // transition that is still finishing from queueing another step.
            _view.removeCallbacks(this);
            _view.getStateChangedSignal().remove(_onSlideChangedHandler);
        }

        /**
         * Used to determine if two slideshow tasks represent the same slideshow based on behavioral attributes only.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof PlaySlideshowTask)) {
                return false;
            }

            PlaySlideshowTask task = (PlaySlideshowTask) object;

            // Loop count and owning view are left out of the comparison. executePlayAction
            // therefore treats a repeated play action with the same settings as the task it
            // already holds, which lets a toggle action pause and resume that task.
            return _delayInMs == task._delayInMs
                    && _stopAtEnd == task._stopAtEnd
                    && _reverseDirection == task._reverseDirection
                    && _toggle == task._toggle;
        }

        /**
         * Runs on each state change while subscribed. Reaching the final index counts one loop,
         * except on the first change of a play that started from no state. When the count reaches
         * zero, the delegate completes and the view stops the slideshow, which also drops this
         * task; otherwise the next step is posted after the delay. A negative loop count skips the
         * counting, so playback continues until it is paused or stopped.
         */
        private Handler<StateView> _onSlideChangedHandler = new Handler<StateView>() {
            @Override
            public void onDispatch(StateView stateView) {
                if(_loopCount > 0) {
                    if (_view.getCurrentViewIndex() == _finalIndex && !_isFirstSlideChange) {
                        _loopCount--;

                        if (_loopCount == 0) {
                            if (_currentExecutionDelegate != null) {
                                _currentExecutionDelegate.done();
                                _currentExecutionDelegate = null;
                            }
                            _view.stopPlayingSlideshow();
                            return;
                        }
                    }
                }
                _isFirstSlideChange = false;
                _view.postDelayed(PlaySlideshowTask.this, _delayInMs);
            }
        };

        /**
         * One step of playback, posted by play and by the handler. It moves one state in the play
         * direction with wrapping on, and the resulting state-changed dispatch drives the next
         * step.
         */
        @Override
        public void run() {
            if (_loopCount == 0){
                throw new InvalidParameterException("Cannot run a slideshow with a loop count of 0.");
            }

            if (_reverseDirection)  {
                _view.switchToPreviousState(true);
            } else {
                _view.switchToNextState(true);
            }
        }
    }

    /**
     * Creates PlaySlideshowTask instances. The view receives the factory through its constructor
     * and uses it for every play action.
     */
    static class PlaySlideshowTaskFactory {
        public PlaySlideshowTask create(MultiStateOverlayView view, PlaySlideshowOverlayAction action) {
            return new PlaySlideshowTask(view, action);
        }
    }

    /**
     * Custom ContentLifecyle delegate for MultiStateOverlayView.
     *
     * It overrides standard ContentLifecycle delegate and adds proper handling for visibility and data store.
     */
    private final class MsoLifecycleDelegate extends OverlayLifecycleDelegate {

        /**
         * Data store that the snapshot is written to when the overlay exits the far window.
         */
        private final IOverlayDataStore store;

        public MsoLifecycleDelegate(IOverlayView view,
                                    OverlayBindingActionService bindingService,
                                    IOverlayDataStore store,
                                    SignalFactory signalFactory) {
            super(view, bindingService, signalFactory);
            this.store = store;
        }

        /**
         * Leaving the in-view window pauses playback, then the state views around the current
         * index are moved to the NEAR band widths.
         */
        @Override
        public void onNear(int tilesFromContent, WindowLocation cutOff) {
            super.onNear(tilesFromContent, cutOff);
            if (_playSlideshowTask != null) _playSlideshowTask.pause();
            loadStates(_index, Window.NEAR, -1);
        }

        /**
         * On entering view, this calls the tracker's trackView, loads the in-view band,
         * republishes the current state id to bindings on every entry, and then tries to raise the
         * enter-view event.
         */
        @Override
        public void onInView() {
            super.onInView();
            _tracker.trackView();
            loadStates(_index, Window.IN_VIEW, -1);
            dispatchStateChangeForBindings(_currentState);
            processEnterView();
        }

        /**
         * Like onNear, but with the FAR band widths.
         */
        @Override
        public void onFar(int tilesFromContent, WindowLocation cutOff) {
            super.onFar(tilesFromContent, cutOff);
            if (_playSlideshowTask != null) _playSlideshowTask.pause();
            loadStates(_index, Window.FAR, -1);
        }

        /**
         * Like onNear, but with the OUTSIDE band widths, which keep only the current view and its
         * direct neighbours loaded.
         */
        @Override
        public void onOutside() {
            super.onOutside();
            if (_playSlideshowTask != null) _playSlideshowTask.pause();
            loadStates(_index, Window.OUTSIDE, -1);
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            // The snapshot is stored first; playback then pauses and every state view exits far as
            // well.
            storeIntoDataStore(store);
            if (_playSlideshowTask != null) _playSlideshowTask.pause();
            for (StateView view : _stateViews) {
                view.getLifecycleDelegate().onExitFar();
            }
        }

        /**
         * Only the current state view gains focus; the other loaded views keep their lifecycle.
         */
        @Override
        public void onFocus() {
            super.onFocus();

            StateView focusedView = getCurrentStateView();
            if (focusedView != null) {
                focusedView.getLifecycleDelegate().onFocus();
            }
        }

        /**
         * Losing focus resets the overlay to its initial state, which clears the enter-view flag
         * and stops tracking, before each state view loses focus.
         */
        @Override
        public void onUnfocus() {
            super.onUnfocus();
            resetToInitialState();

            for (StateView view : _stateViewsById.values()) {
                view.getLifecycleDelegate().onUnfocus();
            }
        }

        /**
         * Blockers are mirrored onto every state view, and each state view also carries this
         * overlay as its own blocker while it is hidden. When the base delegate returns true for
         * the removal, the enter-view event is tried again, since the blocker set may now be
         * empty.
         */
        @Override
        public boolean removeVisibilityBlocker(Object object) {
            for (StateView view : _stateViewsById.values()) {
                view.getLifecycleDelegate().removeVisibilityBlocker(object);
            }
            if (super.removeVisibilityBlocker(object)) {
                processEnterView();
                return true;
            }
            return false;
        }

        /**
         * Mirrors the blocker onto every state view before adding it here.
         */
        @Override
        public boolean addVisibilityBlocker(Object object) {
            for (StateView view : _stateViewsById.values()) {
                view.getLifecycleDelegate().addVisibilityBlocker(object);
            }
            return super.addVisibilityBlocker(object);
        }

        /**
         * Raises ENTERVIEW only while the overlay is in view and has no blockers. It fires at most
         * once until _processedEnterView is cleared by a reset or restored as false from a
         * snapshot. If the current state view is not yet fully ready, the event is deferred to
         * didFinishLoadNewState through _needsDispatchEnterViewOnLoad.
         */
        private void processEnterView() {
            if (!_processedEnterView && _state == LifecycleState.IN_VIEW && _visibilityBlockers.isEmpty()) {
                _processedEnterView = true;
                StateView currentView = getCurrentStateView();
                if (currentView != null &&
                        currentView.getLifecycleDelegate().getReadyState() != ReadyState.FULL) {
                    _needsDispatchEnterViewOnLoad = true;
                } else {
                    _needsDispatchEnterViewOnLoad = false;
                    dispatchEvent(Type.ENTERVIEW);
                }
            }
        }
    }

    /**
     * Set when didFinishLoadNewState runs before the view is attached; onAttachedToWindow then
     * replays the load.
     */
    private boolean _needsLoadOnAttach = false;
    /**
     * Set by processEnterView when the current state view was not fully ready;
     * didFinishLoadNewState raises ENTERVIEW and clears it.
     */
    private boolean _needsDispatchEnterViewOnLoad = false;
    /**
     * States that have children in this orientation, in the same order as _stateViews. The other
     * list holds the states with children in the other orientation, and getDefaultState maps
     * between the two lists by position.
     */
    private List<State> _statesInThisOrientation = new ArrayList<>();
    private List<State> _statesInOtherOrientation = new ArrayList<>();
    /**
     * Position of the current state's view in _stateViews, or -1 when there is no current state.
     */
    private int _index = -1;
    private State _currentState = null;
    /**
     * Animator of the transition in progress, or null; the animation-complete handler clears it.
     */
    private SlideshowAnimator _animator;
    /**
     * Guards _currentState, _index and _animator across switching, finishing loads and animation
     * callbacks. It is also passed to SlideshowAnimator.
     */
    private final Object _animationLock = new Object();

    /**
     * Task for the current or last play action. stopPlayingSlideshow sets it to null, while
     * onNear, onFar, onOutside and the paused handler only pause it.
     */
    private PlaySlideshowTask _playSlideshowTask;
    /**
     * When the activity pauses, playback pauses and the tracker's start-tracked flag is cleared.
     */
    private Handler<Activity> _pausedHandler = new Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (_playSlideshowTask != null) _playSlideshowTask.pause();
            _tracker.setStartAlreadyTracked(false);
        }
    };

    /**
     * Last scaling values received, applied to children that are added later through addView.
     */
    private float _anchorScalingFactor = 1;
    private float _currentScalingFactor = 1;

    /**
     * Horizontal scroll, in the units of the scroll delta, that must accumulate within one gesture
     * before a swipe changes state.
     */
    private final int _minimumOnScrollDistanceX = 20;
    private Article _article = null;
    /**
     * Set in the constructor when the overlay has CLICK or DOUBLECLICK event bindings; the gesture
     * listener claims taps only when these are true.
     */
    private boolean _willRespondToTap = false;
    private boolean _willRespondToDoubleTap = false;

    /**
     * Whether ENTERVIEW has been raised for the current visit; saved in the snapshot.
     */
    private boolean _processedEnterView = false;
    /**
     * Reused rectangles: this view's bounds in its parent, and the viewport derived from them that
     * is passed to the state views.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);
    /**
     * A single runnable reused to post layout requests after a non-animated state change.
     */
    private final Runnable _requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    private MultiStateOverlay _overlay;
    private final Orientation _orientation;
    private final ThreadUtils _threadUtils;
    private final OverlayFactory _overlayFactory;
    private final ActivityLifecycleService _activityLifecycleService;
    private final SignalFactory _signalFactory;
    private final OverlayBindingActionService _bindingService;
    private final OverlayStartTracker _tracker;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private final SignalFactory.SignalImpl<StateView> _stateChangedSignal;
    /**
     * Both collections hold the same state views, one keyed by state id and one in the iteration
     * order of the overlay's states. Indexes and distances always refer to the list.
     */
    private final Map<String, StateView> _stateViewsById;
    private final List<StateView> _stateViews;
    /**
     * Views given a lifecycle by the last loadStates; the next call unloads any view it does not
     * place again.
     */
    private final HashSet<StateView> _loadedStates;
    /**
     * Slots 0 to 3 hold the band widths of the last loadStates window. Slot 4 holds the previous
     * index whose view was held back during a transition, or -1 when nothing is pending for
     * processAnySkippedStates.
     */
    private final int[] _lastLifecycleWindows;
    /**
     * Handles taps, double taps and horizontal swipes; built once in the constructor and returned
     * for both gesture interfaces.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Builds the lifecycle delegate, signals and state views, and restores saved state from the
     * store. It then scans the bindings to decide which taps to claim, builds the swipe listener
     * and subscribes to activity pauses.
     */
    MultiStateOverlayView(
            final Article article,
            final MultiStateOverlay overlay,
            final IOverlayDataStore store,
            Context context,
            Orientation orientation,
            OverlayFactory overlayFactory,
            final ActivityLifecycleService activityLifecycleService,
            PlaySlideshowTaskFactory playSlideshowTaskFactory,
            SignalFactory signalFactory,
            ThreadUtils threadUtils,
            OverlayBindingActionService bindingService)
    {
        super(context);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _threadUtils = threadUtils;
        _overlayFactory = overlayFactory;
        _activityLifecycleService = activityLifecycleService;
        _signalFactory = signalFactory;
        _bindingService = bindingService;

        // Slideshow tracker that is also handed to each created state view.
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
        
        _lifecycleDelegate = new MsoLifecycleDelegate(this, _bindingService, store, signalFactory);
        // An overlay hidden until triggered starts with no state, so loadHelper never waits on a
        // state view; the overlay is marked fully ready here instead.
        if (_overlay.hiddenUntilTriggered) {
            _lifecycleDelegate.setReadyState(ReadyState.FULL);
        }

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        _playSlideshowTaskFactory = playSlideshowTaskFactory;
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _stateChangedSignal = signalFactory.createSignal();
        _stateViewsById = new HashMap<>();
        _stateViews = new ArrayList<>();
        _loadedStates = new HashSet<>();
        // Slot 4 starts at -1, so the first loadStates finds no held view to settle.
        _lastLifecycleWindows = new int[5];
        _lastLifecycleWindows[4] = -1;

        // Runs after the collections, signals and delegate exist, because loadHelper and
        // loadStates inside it use them.
        initializeStateViews(store);

        // Determine if any onClick or onDoubleClick bindings exist
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof OnEventOverlayBinding) {
                    OnEventOverlayBinding onEventBinding = (OnEventOverlayBinding) binding;
                    if (onEventBinding.type == Type.CLICK) {
                        _willRespondToTap = true;
                    } else if (onEventBinding.type == Type.DOUBLECLICK) {
                        _willRespondToDoubleTap = true;
                    }
                }
            }
        }
        // Swipes change state unless the swipe behaviour is NONE; the reverse behaviours flip the
        // sign of the accumulated scroll.
        final boolean swipeToChangeState = overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE;
        boolean _reverseSwipeGestures = _overlay.swipeBehavior == SwipeBehavior.HORIZONTAL_REVERSE ||
                _overlay.swipeBehavior == SwipeBehavior.VERTICAL_REVERSE;

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            // Per-gesture state, reset in onDown: whether this gesture has already changed state,
            // the accumulated horizontal scroll, and whether its scrolls are consumed (null while
            // undecided).
            private boolean swipeToChangeResponded = false;
            private int cummulativeScroll = 0;
            private Boolean consumeScrolls = null;

            // Claims the down event only when swipes or tap bindings exist; otherwise it returns
            // false and does not take part in the gesture.
            @Override
            public boolean onDown(MotionEvent e) {
                if (swipeToChangeState || _willRespondToTap || _willRespondToDoubleTap) {
                    cummulativeScroll = 0;
                    swipeToChangeResponded = false;
                    consumeScrolls = null;
                    return true;
                }
                return false;
            }

            // Raises the CLICK event and returns true only when a CLICK binding exists.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (_willRespondToTap) {
                    handleTap();
                }
                return _willRespondToTap;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (_willRespondToDoubleTap) {
                    handleDoubleTap();
                }
                return _willRespondToDoubleTap;
            }

            // A fling is consumed only when this gesture's scrolls were claimed as horizontal.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return consumeScrolls != null ? consumeScrolls : false;
            }

            // Overriding scroll to here to force swipes in MSOs to turn off scrolling on the reading view.
            @Override
            public ScrollDescriptor canScroll(Vector2D distance) {
                // The first scroll with a clear dominant axis decides the gesture. Horizontal
                // scrolls are all consumed; a vertical one refuses this scroll and every later
                // scroll of the gesture; an exact tie returns null and leaves the decision to a
                // later scroll. Example: distance (12, 3) sets consumeScrolls to true and returns
                // a descriptor consuming (12, 3) with zero delta.
                if (swipeToChangeState && (consumeScrolls == null || consumeScrolls)) {
                    ScrollDescriptor descriptor = new ScrollDescriptor();
                    if (consumeScrolls == null) {
                        if (Math.abs(distance.x) > Math.abs(distance.y)) {
                            consumeScrolls = true;
                        } else if (Math.abs(distance.y) > Math.abs(distance.x)) {
                            // result will be null
                            consumeScrolls = false;
                            return null;
                        } else {
                            // result will be null
                            return null;
                        }
                    }

                    descriptor.delta.x = 0;
                    descriptor.delta.y = 0;
                    descriptor.consumed.x = distance.x;
                    descriptor.consumed.y = distance.y;

                    return descriptor;
                }

                return null;
            }

            @Override
            public Vector2D doScroll(Vector2D distance, Vector2D delta, ScrollDescriptor scrollDescriptor)
            {
                // Accumulates horizontal delta until it passes the minimum in either direction,
                // then changes state once for the gesture, stopping playback and tracking a start
                // first. Example: deltas of 8, 9 and 7 sum to 24, which is past 20, so the next
                // state is shown; with a reverse swipe behaviour the same deltas sum to -24 and
                // the previous state is shown. Wrapping follows circularViewEnabled.
                if (!swipeToChangeResponded) {
                    if (_reverseSwipeGestures) {
                        cummulativeScroll -= delta.x;
                    } else {
                        cummulativeScroll += delta.x;
                    }

                    if (cummulativeScroll > _minimumOnScrollDistanceX) {
                        swipeToChangeResponded = true;
                        stopPlayingSlideshow();
                        _tracker.trackStart(false);
                        switchToNextState(_overlay.circularViewEnabled);
                    } else if(cummulativeScroll < -_minimumOnScrollDistanceX) {
                        swipeToChangeResponded = true;
                        stopPlayingSlideshow();
                        _tracker.trackStart(false);
                        switchToPreviousState(_overlay.circularViewEnabled);
                    }
                }
                // Returns the distance that canScroll marked as consumed.
                return scrollDescriptor.consumed;
            }
        };

        _activityLifecycleService.getActivityPausedSignal().add(_pausedHandler);
    }

    /**
     * Moves state views into the lifecycle bands of the window around index, by circular distance.
     * Any view held from the previous transition is settled first, then the window and
     * previousIndex are recorded for the next settle. The view at previousIndex stays loaded
     * without a new lifecycle, so it can remain visible while the transition runs. Views loaded
     * before but not placed now go outside and lose focus. When the overlay is focused, each
     * loaded view is told whether it becomes active, inactive or neither.
     */
    private void loadStates(int index, Window window, int previousIndex) {
        if (_lastLifecycleWindows[4] != -1) {
            processAnySkippedStates();
        }
        _lastLifecycleWindows[0] = window.inView;
        _lastLifecycleWindows[1] = window.near;
        _lastLifecycleWindows[2] = window.far;
        _lastLifecycleWindows[3] = window.outside;
        _lastLifecycleWindows[4] = previousIndex;
        Set<StateView> toUnload = (Set<StateView>) _loadedStates.clone();
        _loadedStates.clear();

        WindowLocation cutOff = _lifecycleDelegate.getWindowLocation();

        if (index >= 0) {
            DpsIterator<StateView> iterator = new DpsIterator<>(
                    _stateViews, index, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
            while (iterator.hasNext()) {
                int untiedIndex = iterator.getIndexOfNextItem();
                int tilesFromContent = Math.abs(index - untiedIndex);
                // Distance wraps around the list: with five views and index 0, the view at index 4
                // is min(4, 1) = 1 away.
                tilesFromContent = Math.min(tilesFromContent, _stateViews.size() - tilesFromContent);
                StateView view = iterator.next();
                // Stops once the traversal returns to a view it has already placed.
                if (_loadedStates.contains(view)) break;

                // The outgoing view keeps its current lifecycle here; processAnySkippedStates
                // applies the lifecycle it should have once the transition ends.
                if (untiedIndex == previousIndex) {
                    _loadedStates.add(view);
                    toUnload.remove(view);
                } else if (window.inView > 0 && tilesFromContent < window.inView) {
                    _loadedStates.add(view);
                    toUnload.remove(view);
                    view.getLifecycleDelegate().onInView();
                } else if (window.near > 0 && tilesFromContent < window.inView + window.near) {
                    _loadedStates.add(view);
                    toUnload.remove(view);
                    view.getLifecycleDelegate().onNear(tilesFromContent - window.inView, cutOff);
                } else if (window.far > 0 && tilesFromContent < window.inView + window.near + window.far) {
                    _loadedStates.add(view);
                    toUnload.remove(view);
                    view.getLifecycleDelegate().onFar(
                            tilesFromContent - window.inView - window.near, cutOff);
                } else if (window.outside > 0
                        && tilesFromContent <
                        window.inView + window.near + window.far + window.outside) {
                    _loadedStates.add(view);
                    toUnload.remove(view);
                    view.getLifecycleDelegate().onOutside();
                } else {
                    break;
                }
            }
        }

        // Also applies when index is -1: on a switch to no state, the previous view still stays
        // loaded.
        final StateView previousView = (previousIndex > -1 && previousIndex < _stateViews.size())
                ? _stateViews.get(previousIndex)
                : null;
        if (previousView != null) {
            _loadedStates.add(previousView);
            toUnload.remove(previousView);
        }

        // Views no longer in the window are sent outside and unfocused.
        if (!toUnload.isEmpty()) {
            for (StateView view : toUnload) {
                view.getLifecycleDelegate().onOutside();
                view.getLifecycleDelegate().onUnfocus();
            }
        }

        // Transition notices go out only while the overlay is focused and has a current index.
        if (index >= 0 && getLifecycleDelegate().isFocused()) {
            StateView stateView = _stateViews.get(index);
            for (StateView loadedStateView : _loadedStates) {
                if (loadedStateView == stateView) {
                    loadedStateView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                } else if(loadedStateView != previousView) {
                    loadedStateView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                } else {
                    loadedStateView.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
                }
            }
        }
    }

    /**
     * Gives the view held at the recorded previous index the lifecycle it would have had in the
     * recorded window, measured from the current _index. It is called before the next loadStates,
     * after a non-animated finish, and when an animation completes without being cancelled.
     * Example: in the IN_VIEW window after moving from index 2 to 3, the held view is 1 away, so
     * it gets onFar(0) and, since it is not current, onUnfocus. Slot 4 is then reset to -1, so the
     * view is settled only once.
     */
    private void processAnySkippedStates() {
        int lastIndex = _lastLifecycleWindows[4];
        if (lastIndex > -1) {
            int inView = _lastLifecycleWindows[0];
            int near = _lastLifecycleWindows[1];
            int far = _lastLifecycleWindows[2];
            int outside = _lastLifecycleWindows[3];
            StateView stateView = _stateViews.get(lastIndex);
            int tilesFromContent = Math.abs(_index - lastIndex);
            tilesFromContent = Math.min(tilesFromContent, _stateViews.size() - tilesFromContent);
            if(inView > 0 && tilesFromContent < inView) {
                stateView.getLifecycleDelegate().onInView();
            } else if(near > 0 && tilesFromContent < inView + near) {
                stateView.getLifecycleDelegate().onNear(
                        tilesFromContent - inView, _lifecycleDelegate.getWindowLocation());
            } else if(far > 0 && tilesFromContent < inView + near + far) {
                stateView.getLifecycleDelegate().onFar(
                        tilesFromContent - inView - near, _lifecycleDelegate.getWindowLocation());
            } else if(outside > 0 && tilesFromContent < inView + near + far + outside) {
                stateView.getLifecycleDelegate().onOutside();
            } else {
                // Past every band, the view leaves the loaded set and goes outside.
                _loadedStates.remove(stateView);
                stateView.getLifecycleDelegate().onOutside();
            }
            // Only the view at distance zero, the current one, keeps focus.
            if (tilesFromContent != 0) {
                stateView.getLifecycleDelegate().onUnfocus();
            }
            _lastLifecycleWindows[4] = -1;
        }
    }

    /**
     * Creates a view for each state that has children in this orientation and adds it as a child,
     * blocked by this overlay. It then restores the snapshot, which needs the list to compute the
     * index, and falls back to the initialization default. A non-null current state is made ready
     * through loadHelper. The closing loadStates uses the OUTSIDE window, so only views within
     * distance 1 of the current index are loaded.
     */
    private void initializeStateViews(IOverlayDataStore store) {
        Orientation otherOrientation =
                _orientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        // The iteration order of the states fixes the order of _stateViews, and with it what
        // first, last, next and previous mean.
        for (State state : _overlay.states.values()) {
            final String id = state.id;
            if (!shouldHideState(state, otherOrientation)) {
                _statesInOtherOrientation.add(state);
            }
            if (!shouldHideState(state, _orientation)) {
                _statesInThisOrientation.add(state);
                StateView stateView = _overlayFactory.createStateView(
                        getContext(), _article, state, store, _orientation, _tracker);
                // Each state view starts blocked by this overlay; didFinishLoadNewState removes
                // the block only for the view being shown.
                stateView.getLifecycleDelegate().addVisibilityBlocker(this);
                _stateViews.add(stateView);
                _stateViewsById.put(id, stateView);
                addView(stateView.getView());
            }
        }

        restoreFromDataStore(store);

        // Falls back to the default when no snapshot exists, when the snapshot held no state, or
        // when its id no longer names a state.
        if (_currentState == null) {
            _currentState = getDefaultStateForInitialization();
        }
        if (_currentState != null) {
            _index = _stateViews.indexOf(_stateViewsById.get(_currentState.id));
            loadHelper();
        }
        // With an _index of -1, only the bookkeeping and the unloading run.
        loadStates(_index, Window.OUTSIDE, -1);
    }

    /**
     * Marks the overlay fully ready once the current state view is ready, then shows that state
     * without animation or a state-changed signal. The handler is added and the ready state
     * checked while holding the child delegate's lock; if the view is already ready, the handler
     * is called directly. The work inside runs on the UI thread, removes the handler, and uses
     * _currentState as it is at that moment.
     */
    void loadHelper() {
        StateView stateView = getCurrentStateView();
        if(stateView != null) {
            final ContentLifecycleDelegate lifecycleDelegate = stateView.getLifecycleDelegate();
            synchronized (lifecycleDelegate) {
                final Handler<IContent> readyHandler  = new Handler<IContent>() {
                    @Override
                    public void onDispatch(final IContent content)
                    {
                        final Handler handler = this;
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                // Any ready state other than NONE counts as ready.
                                if (content.getLifecycleDelegate().getReadyState() != ReadyState.NONE) {
                                    lifecycleDelegate.removeReadyToDisplayHandler(handler);
                                    getLifecycleDelegate().setReadyState(ReadyState.FULL);
                                    didFinishLoadNewState(_currentState, null, false, false);
                                }
                            }
                        });
                    }
                };
                lifecycleDelegate.addReadyToDisplayHandler(readyHandler);
                if (lifecycleDelegate.getReadyState() != ReadyState.NONE) {
                    readyHandler.onDispatch(stateView);
                }
            }
        }
    }

    /**
     * Builds an animator for the change from previousState to newState (either may be null). It
     * starts the animator from a posted UI runnable that first cancels any running animator and
     * brings the new view to the front. On completion, the handler hides the old view with a
     * visibility blocker unless it is current again, clears _animator, and fires the state-changed
     * signal that drives playback. If the animation was not cancelled, it also settles the held
     * view.
     */
    private void startAnimations(final State newState, final State previousState, int duration)
    {
        final SlideshowAnimator animator = new SlideshowAnimator(
                this,
                newState != null ? _stateViewsById.get(newState.id) : null,
                previousState != null ? _stateViewsById.get(previousState.id) : null,
                duration,
                _signalFactory,
                _animationLock);

        animator.setAnimationsCompleteHandler(new Handler<StateView>() {
            @Override
            public void onDispatch(StateView view) {
                StateView oldView = null;
                synchronized (_animationLock)
                {
                    // Compares by reference; the old view stays unblocked if a later switch has
                    // returned to previousState.
                    if (_currentState != previousState) {
                        oldView = previousState != null
                                ? _stateViewsById.get(previousState.id) : null;
                        if (oldView != null) {
                            oldView.getLifecycleDelegate().addVisibilityBlocker(MultiStateOverlayView.this);
                        }
                    }
                    _animator = null;
                }
                _stateChangedSignal.dispatch(view);
                if (!animator.isCanceled()) {
                    processAnySkippedStates();
                }
            }
        });

        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (_animationLock)
                {
                    if (_animator != null) {
                        _animator.cancel();
                    }

                    if (newState != null) {
                        StateView newView = _stateViewsById.get(newState.id);
                        bringChildToFront(newView.getView());
                    }
                    _animator = animator;
                    _animator.start();
                }
            }
        }, 0, false);
    }

    private void handleTap() {
        dispatchEvent(Type.CLICK);
    }

    private void handleDoubleTap() {
        dispatchEvent(Type.DOUBLECLICK);
    }

    /**
     * Each event carries its type and this view and goes to every subscriber of the event signal.
     */
    private void dispatchEvent(Type type) {
        Event event = new Event();
        event.type = type;
        event.view = this;

        _eventSignal.dispatch(event);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * The same listener object serves both the gesture callbacks and the double-tap callbacks.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    	return _gestureListener;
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
     * Should not call this on a background thread due to view access.
     * For example, we can call setVisibility() but it won't work properly and can cause incorrect states
     * to display. Also, calling on a background thread was causing rare deadlocks between the MSO and StateViews
     * accessing each other.
     */
    private synchronized void didFinishLoadNewState(
            final State newState,
            final State old,
            final boolean animate,
            final boolean dispatchStateChanged) {

        // Only logs; the load still goes ahead off the main thread.
        if (!_threadUtils.isMainThread()) {
            DpsLog.e(DpsLogCategory.MSO,
                    "Should not call this on a background thread due to view access " +
                            "For example, we can call setVisibility() but it won't work properly and can cause " +
                            "incorrect states to display. Also, calling on a background thread was causing rare " +
                            "deadlocks between the MSO and StateViews accessing each other.");
        }

        // A null Handler means the view is not attached to a window; onAttachedToWindow replays
        // the load with the current state.
        if(getHandler() == null) {
            _needsLoadOnAttach = true;
            return;
        }

        // An ENTERVIEW deferred by processEnterView is raised now that a state has loaded.
        if (_needsDispatchEnterViewOnLoad) {
            _needsDispatchEnterViewOnLoad = false;
            dispatchEvent(Type.ENTERVIEW);
        }

        synchronized (_animationLock)
        {
            // Hidden-until-triggered overlays and switches to no state have nothing to show.
            if(_currentState == null) {
                return;
            }

            // The load acts only when its state is still current; a later switch may have replaced
            // it while the view was becoming ready. Bindings receive the state id on each such
            // load.
            if(_currentState.equals(newState)) {
                dispatchStateChangeForBindings(newState);
                // With animation, the animator's completion handler hides the old view and fires
                // the state-changed signal, whatever dispatchStateChanged says.
                if (animate) {
                    startAnimations(newState, old, _overlay.stateTransitionDuration);
                } else {
                    // Without animation, any running transition is cancelled and the new view is
                    // unblocked, raised and laid out at once.
                    if (_animator != null) {
                        _animator.cancel();
                    }

                    StateView newView = _stateViewsById.get(newState.id);
                    if (newView != null) {
                        newView.getLifecycleDelegate().removeVisibilityBlocker(this);
                        bringChildToFront(newView.getView());
                        _threadUtils.postOnUiThread(_requestLayoutRunnable, 0, true);
                    }

                    // The old view is hidden unless it is the current state again.
                    if (old != null && !old.equals(_currentState)) {
                        StateView oldView = _stateViewsById.get(old.id);
                        if (oldView != null) {
                            oldView.getLifecycleDelegate().addVisibilityBlocker(this);
                        }
                    }
                    // No animation is keeping the held view on screen, so its lifecycle is settled
                    // now.
                    processAnySkippedStates();

                    // loadHelper passes false, so the first load of the initial state does not
                    // advance playback; switches pass true.
                    if (dispatchStateChanged) {
                        _stateChangedSignal.dispatch(newView);
                    }
                }
            } else {
                // A stale load: the view that finished is blocked, and so is the old one unless it
                // is current. Only the current view is unblocked, when its own load finishes.
                StateView newView = _stateViewsById.get(newState.id);
                if (newView != null) {
                    newView.getLifecycleDelegate().addVisibilityBlocker(this);
                }

                if (old != null && !_currentState.equals(old)) {
                    StateView oldView = _stateViewsById.get(old.id);
                    if (oldView != null) {
                        oldView.getLifecycleDelegate().addVisibilityBlocker(this);
                    }
                }
            }
        }
    }

    /**
     * Switches to state, or to no state when null, under _animationLock. Equal states are ignored,
     * and a switch away from a view that has not become ready is dropped with a log. Otherwise the
     * current state and index change at once, and the views are reloaded for the overlay's
     * lifecycle with the old index held. The display finishes later: for a state, through
     * didFinishLoadNewState once its view is ready; for null, through an animation out, or by
     * hiding the old view and publishing a null state.
     */
    private synchronized void switchToState(final State state, final boolean dispatchStateChanged, final boolean animate) {
        synchronized (_animationLock) {
            // Both null, or equal states, means there is no change to make.
            if (_currentState == null && state == null || (_currentState != null && _currentState.equals(state))) {
                return;
            }

            final StateView newView = state != null ? _stateViewsById.get(state.id) : null;
            final State old = _currentState;
            final StateView oldView = old != null ? _stateViewsById.get(old.id) : null;

            if (oldView != null && oldView.getLifecycleDelegate().getReadyState() == ReadyState.NONE) {
                DpsLog.d(DpsLogCategory.MSO,
                        "!!! Skipping switch of state to %s because old state is not ready", state);
                return;
            }

            // Kept so loadStates holds the outgoing view loaded during the transition.
            int previousIndex = _index;
            _currentState = state;
            _index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;

            // Any lifecycle other than NEAR, IN_VIEW and FAR uses the OUTSIDE window.
            switch(_lifecycleDelegate.getLifecycleState()) {
                case NEAR:
                    loadStates(_index, Window.NEAR, previousIndex);
                    break;
                case IN_VIEW:
                    loadStates(_index, Window.IN_VIEW, previousIndex);
                    break;
                case FAR:
                    loadStates(_index, Window.FAR, previousIndex);
                    break;
                default:
                    loadStates(_index, Window.OUTSIDE, previousIndex);
            }

            // As in loadHelper, the ready handler fires either now or when the view becomes ready.
            // It marks the overlay fully ready and finishes the switch on the UI thread with the
            // captured old state.
            if(newView != null) {
                final ContentLifecycleDelegate requestedLifecycleDelegate = newView.getLifecycleDelegate();
                synchronized (requestedLifecycleDelegate) {
                    final Handler<IContent> readyHandler  = new Handler<IContent>() {
                        @Override
                        public void onDispatch(final IContent content)
                        {
                            final Handler handler = this;
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (content.getLifecycleDelegate().getReadyState() != ReadyState.NONE)
                                    {
                                        requestedLifecycleDelegate.removeReadyToDisplayHandler(handler);
                                        getLifecycleDelegate().setReadyState(ReadyState.FULL);
                                        didFinishLoadNewState(state, old, animate, true);
                                    }
                                }
                            });
                        }
                    };
                    requestedLifecycleDelegate.addReadyToDisplayHandler(readyHandler);
                    if (requestedLifecycleDelegate.getReadyState() != ReadyState.NONE) {
                        readyHandler.onDispatch(newView);
                    }
                }
            } else if (animate) {
                // When animating out to no state, the animator's completion handler blocks the old
                // view.
                startAnimations(null, old, _overlay.stateTransitionDuration);
            } else {
                if (_animator != null) {
                    _animator.cancel();
                }

                if (oldView != null) {
                    oldView.getLifecycleDelegate().addVisibilityBlocker(this);
                }

                // With dispatchStateChanged, bindings receive a null state id; the state-changed
                // signal does not fire on this path.
                if (dispatchStateChanged) {
                    dispatchStateChangeForBindings(_currentState);
                }
            }
        }
    }

    /**
     * Animates only while in view and when the transition duration is positive; the state-changed
     * signal is always requested.
     */
    private void switchToState(final State state) {
        boolean animate = _lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW && _overlay.stateTransitionDuration > 0;
        switchToState(state, true, animate);
    }

    private void switchToFirstState() {
        State firstState = getFirstState();
        switchToState(firstState);
    }

    private void switchToLastState() {
        State lastState = getLastState();
        switchToState(lastState);
    }

    /**
     * Indices out of range are ignored; the view's name is the key into the overlay's states.
     */
    private void switchToNthState(int initialIndex) {
        if (initialIndex >= 0 && initialIndex < _stateViews.size()) {
            StateView nthView = _stateViews.get(initialIndex);
            State toState = _overlay.states.get(nthView.getName());
            switchToState(toState);
        }
    }

    /**
     * Keyed by the overlay data object; called when the overlay exits the far window.
     */
    private void storeIntoDataStore(IOverlayDataStore store) {
        Snapshot snapshot = new Snapshot();
        snapshot.currentId = _currentState != null ? _currentState.id : null;
        snapshot.processedEnterView = _processedEnterView;
        snapshot.haveTrackedOverlayStart = _tracker.isStartAlreadyTracked();
        store.storeDataForOverlay(getData(), snapshot);
    }

    /**
     * Ignores any stored object that is not a Snapshot; an id that is no longer in the overlay
     * yields no state and an index of -1.
     */
    private void restoreFromDataStore(IOverlayDataStore store) {
        Object object = store.retrieveDataForOverlay(getData());
        if (object instanceof Snapshot) {
            Snapshot snapshot = (Snapshot) object;
            _currentState = snapshot.currentId != null ? _overlay.states.get(snapshot.currentId) : null;
            _index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;
            _processedEnterView = snapshot.processedEnterView;
            _tracker.setStartAlreadyTracked(snapshot.haveTrackedOverlayStart);
        }
    }

    /**
     * Stops playback and, when asked, clears the enter-view flag and stops tracking. It then
     * switches without animation to the initialization default (no state for
     * hidden-until-triggered overlays) and resets every state view. Losing focus passes true; a
     * reset action passes false and keeps the tracking data.
     */
    private synchronized void resetToInitialState(boolean clearTrackingData)
    {
        stopPlayingSlideshow();

        if (clearTrackingData)
        {
            _processedEnterView = false;
            _tracker.trackStop();
        }

        switchToState(getDefaultStateForInitialization(), true, false);

        Iterator<StateView> stateViewIterator = _stateViewsById.values().iterator();
        while (stateViewIterator.hasNext())
        {
            StateView view = stateViewIterator.next();
            view.resetToInitialState();
        }
    }

    public synchronized void resetToInitialState()
    {
        resetToInitialState(true);
    }

    public synchronized State getCurrentState()
    {
        return _currentState;
    }

    public synchronized void setCurrentState(State state)
    {
        switchToState(state);
    }

    public synchronized void setCurrentStateById(String stateId)
    {
        State state = _overlay.states.get(stateId);
        if (state != null)
        {
            switchToState(state);
        }
    }

    /**
     * Without a current state, this goes to the first state. On the first state, it wraps to the
     * last only when wrap is set. Otherwise it steps one view back, for example from index 3 to 2;
     * a current index of -1 leaves everything unchanged.
     */
    public void switchToPreviousState(boolean wrap) {
        synchronized (_animationLock) {
            if (_currentState == null) {
                switchToFirstState();
                return;
            }

            if (_currentState.equals(getFirstState())) {
                if (wrap) {
                    switchToLastState();
                }
                return;
            }

            int index = getCurrentViewIndex();
            if (index > 0) {
                switchToNthState(--index);
            }
        }
    }

    /**
     * Works like switchToPreviousState toward the end. From the last state it wraps to the first
     * only when wrap is set; otherwise it steps forward, for example from index 1 of four views to
     * index 2.
     */
    public void switchToNextState(boolean wrap) {
        synchronized (_animationLock) {
            if (_currentState == null) {
                switchToFirstState();
                return;
            }

            if (_currentState.equals(getLastState())) {
                if (wrap) {
                    switchToFirstState();
                }
                return;
            }

            int index = getCurrentViewIndex();
            if (index >= 0 && index < _stateViews.size()) {
                switchToNthState(++index);
            }
        }
    }

    /**
     * Uses the overlay's default when it has children in this orientation. Otherwise, its position
     * among the states visible in the other orientation picks the state at the same position here,
     * clamped to this orientation's list. Example: a default at index 2 in the other orientation,
     * with two states here, gives min(2, 1) = 1, the second state; a default that is absent from
     * the other list maps to index 0. With no default, the first state is used.
     */
    State getDefaultState() {
        if (_overlay.defaultState != null) {
            if (!shouldHideState(_overlay.defaultState, _orientation)) {
                return _overlay.defaultState;
            }
            int index = _statesInOtherOrientation.indexOf(_overlay.defaultState);
            index = Math.max(index, 0);
            index = Math.min(index, _statesInThisOrientation.size() - 1);
            return _statesInThisOrientation.get(index);
        }
        return getFirstState();
    }

    /**
     * Hidden-until-triggered overlays start with no state until an action sets one.
     */
    State getDefaultStateForInitialization() {
        return _overlay.hiddenUntilTriggered ? null : getDefaultState();
    }

    /**
     * Expects at least one state view; first and last follow the order of _stateViews.
     */
    public synchronized State getFirstState() {
        return _overlay.states.get(_stateViews.get(0).getName());
    }

    public synchronized State getLastState() {
        return _overlay.states.get(_stateViews.get(_stateViews.size() - 1).getName());
    }

    private synchronized StateView getCurrentStateView() {
        return _currentState != null ? _stateViewsById.get(_currentState.id) : null;
    }

    public View getCurrentView() {
        return getCurrentStateView();
    }

    public int getCurrentViewIndex() {
        return _index;
    }

    public int getStateCount()
    {
        return _stateViews != null ? _stateViews.size() : 0;
    }


    /**
     * Applies only when forced or changed, and only for positive factors. This view's viewport
     * within the parent's viewport is recomputed from its current bounds and passed, with the
     * factors, to every state view before a relayout.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewPortRectOfParent, boolean forceChange)
    {
        synchronized (this)
        {
            if ( (forceChange || scalingFactor != _currentScalingFactor) && scalingFactor > 0)
            {
                _anchorScalingFactor = anchorScalingFactor;
                _currentScalingFactor = scalingFactor;

                // Uses the bounds from the last layout.
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewPortRectOfParent, _viewportRect);

                if (_stateViewsById != null)
                {
                    Iterator<StateView> stateViewIterator = _stateViewsById.values().iterator();
                    while (stateViewIterator.hasNext())
                    {
                        StateView stateView = stateViewIterator.next();
                        stateView.setScalingFactor(anchorScalingFactor, scalingFactor, _viewportRect, forceChange);
                    }
                }
                requestLayout();
            }
        }
    }

    /**
     * Recomputes the viewport in the same way, without changing the factors.
     */
    @Override
    public void setViewportWhenScaled(Rect viewPortRectOfParent, boolean forceChange)
    {
        synchronized (this)
        {
            _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
            UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewPortRectOfParent, _viewportRect);

            if (_stateViewsById != null)
            {
                Iterator<StateView> stateViewIterator = _stateViewsById.values().iterator();
                while (stateViewIterator.hasNext())
                {
                    StateView stateView = stateViewIterator.next();
                    stateView.setViewportWhenScaled(_viewportRect, forceChange);
                }
            }
            requestLayout();
        }
    }

    /**
     * ViewGroup's single-argument addView reaches this overload, so the state views added in
     * initializeStateViews receive the stored factors and viewport before joining the group. At
     * that point these are the initial factors of 1 and an empty rectangle.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams layoutParams)
    {
        if (child instanceof IScalableContent)
        {
            IScalableContent scalableChild = (IScalableContent) child;
            scalableChild.setScalingFactor(_anchorScalingFactor, _currentScalingFactor, _viewportRect, true);
        }
        super.addView(child, index, layoutParams);
    }

    /**
     * Takes the full size offered and lets each visible child measure up to that size. onLayout
     * then places every visible child over the whole area, so the states stack on top of one
     * another.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                child.layout(0, 0, width, height);
            }
        }
    }

    /**
     * Finishes a load that arrived before the view was attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(_needsLoadOnAttach) {
            _needsLoadOnAttach = false;
            didFinishLoadNewState(_currentState, null, false, false);
        }
    }

    @Override
    public View getView()
    {
        return this;
    }

    /**
     * Passes the layer type to every state view and returns true if any of them returned true.
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean didSetPermanentType = false;
        for(IContent child : _stateViews) {
            if(child.setLayerType(layerType)) {
                didSetPermanentType = true;
            }
        }
        return didSetPermanentType;
    }

    /**
     * Estimates memory for the views that loadStates would place at the given lifecycle, summing
     * each view's estimate at its band's lifecycle, with no held previous view. Example: NEAR with
     * five views at index 0 counts index 0 at NEAR and indices 1 and 4 at FAR, and distance 2 ends
     * the walk. Returns 0 without a current index; unhandled lifecycles throw.
     */
    @Override
    public int getMemoryEstimate(LifecycleState lifecycleState) {
        Window window;
        switch (lifecycleState) {
            case IN_VIEW:
                window = Window.IN_VIEW;
                break;
            case NEAR:
                window = Window.NEAR;
                break;
            case FAR:
                window = Window.FAR;
                break;
            case OUTSIDE:
                window = Window.OUTSIDE;
                break;
            default:
                throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
        }

        // Cumulative band edges; for NEAR these are 0, 1, 2 and 2.
        int inView = window.inView;
        int near = inView + window.near;
        int far = near + window.far;
        int outside = far + window.outside;

        Set<StateView> loadedStates = new HashSet<>();

        if (_index != -1) {
            DpsIterator<StateView> iterator = new DpsIterator<>(
                    _stateViews, _index, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
            int totalMemoryEstimate = 0;
            while (iterator.hasNext()) {
                int untiedIndex = iterator.getIndexOfNextItem();
                int tilesFromContent = Math.abs(_index - untiedIndex);
                tilesFromContent = Math.min(tilesFromContent, _stateViews.size() - tilesFromContent);
                StateView view = iterator.next();
                if (loadedStates.contains(view)) break;

                if (window.inView > 0 && tilesFromContent < window.inView) {
                    loadedStates.add(view);
                    totalMemoryEstimate += view.getMemoryEstimate(LifecycleState.IN_VIEW);
                } else if (window.near > 0 && tilesFromContent < near) {
                    loadedStates.add(view);
                    totalMemoryEstimate += view.getMemoryEstimate(LifecycleState.NEAR);
                } else if (window.far > 0 && tilesFromContent < far) {
                    loadedStates.add(view);
                    totalMemoryEstimate += view.getMemoryEstimate(LifecycleState.FAR);
                } else if (window.outside > 0 && tilesFromContent < outside) {
                    loadedStates.add(view);
                    totalMemoryEstimate += view.getMemoryEstimate(LifecycleState.OUTSIDE);
                } else {
                    break;
                }
            }
            return totalMemoryEstimate;
        }
        return 0;
    }

    /**
     * Carries out an action from a binding. Next, change, stop and reset actions stop playback
     * first and complete the delegate before their posted switch or reset has run. A play action
     * is handled on a later UI message, and completion is left to executePlayAction and its task.
     * Any other action completes at once.
     */
    @Override
    public void executeAction(
            final OverlayAction action,
            final IOverlayActionTarget.ExecutionDelegate delegate,
            final Type triggeringEvent) {
        if (action instanceof NextStateOverlayAction) {
            stopPlayingSlideshow();
            NextStateOverlayAction nextStateAction = (NextStateOverlayAction) action;
            // stopAtEnd being false means the switch wraps past the first or last state.
            final boolean circular = !nextStateAction.stopAtEnd;
            if (nextStateAction.isForwardDirection) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        _tracker.trackStart(false);
                        switchToNextState(circular);
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        _tracker.trackStart(false);
                        switchToPreviousState(circular);
                    }
                });
            }
            delegate.done();
        } else if (action instanceof ChangeStateOverlayAction) {
            stopPlayingSlideshow();
            ChangeStateOverlayAction changeAction = (ChangeStateOverlayAction) action;
            final State state = _overlay.states.get(changeAction.state);
            if (state != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        _tracker.trackStart(false);
                        switchToState(state);
                    }
                });
            } else {
                // An unknown state id is logged, and the delegate still completes.
                DpsLog.w(DpsLogCategory.OVERLAYS,
                        "Could not find state: " + changeAction.state +
                                ", for MultiStateOverlay: " + this);
            }
            delegate.done();
        } else if (action instanceof StopOverlayAction) {
            stopPlayingSlideshow();
            delegate.done();
        } else if (action instanceof PlaySlideshowOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    executePlayAction((PlaySlideshowOverlayAction) action, delegate, triggeringEvent);
                }
            });
        } else if (action instanceof ResetOverlayAction) {
            stopPlayingSlideshow();
            post(new Runnable() {
                @Override
                public void run() {
                    // Passing false keeps the enter-view flag and the tracking data.
                    resetToInitialState(false);
                }
            });
            delegate.done();
        } else {
            delegate.done();
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean didMatch) {
        // no special behavior
    }

    /**
     * Publishes a "state" property change to binding subscribers, carrying the state id, or null
     * when there is no state.
     */
    private void dispatchStateChangeForBindings(State state)
    {
        PropertyChange stateChange = new PropertyChange();
        stateChange.name = "state";
        stateChange.value = state != null ? state.id : null;
        stateChange.view = this;

        _propertyChangeSignal.dispatch(stateChange);
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal()
    {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal()
    {
        return _eventSignal;
    }

    /**
     * Registers each state view's children with the binding service.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        if (_stateViewsById != null) {
            for (StateView child : _stateViewsById.values())  {
                child.registerChildrenForBinding(bindingService);
            }
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (StateView child : _stateViewsById.values())  {
            child.unregisterChildrenForBinding(bindingService);
        }
    }

    /**
     * A loop count of zero completes immediately; otherwise a candidate task is built and compared
     * with the held one by behaviour. If the action is equal and toggles, it pauses a playing task
     * or resumes a paused one. If it is equal and does not toggle, it starts the task only when
     * paused. A different action stops the old task and plays the new one. Each start calls
     * trackStart, passing true when ENTERVIEW triggered the action.
     */
    synchronized void executePlayAction(
            final PlaySlideshowOverlayAction playAction,
            final ExecutionDelegate delegate,
            Type triggeringEvent) {
        if (playAction.loopCount == 0)
        {
            delegate.done();
        } else {
            PlaySlideshowTask newPlayTask = _playSlideshowTaskFactory.create(this, playAction);

            if (_playSlideshowTask != null && _playSlideshowTask.equals(newPlayTask)) {
                if (playAction.toggle) {
                    if (_playSlideshowTask.isPlaying()) {
                        _playSlideshowTask.pause();
                        delegate.done();
                    } else {
                        _playSlideshowTask.play(delegate);
                        _tracker.trackStart(triggeringEvent == Type.ENTERVIEW);
                    }
                } else if (!_playSlideshowTask.isPlaying()) {
                    _playSlideshowTask.play(delegate);
                    _tracker.trackStart(triggeringEvent == Type.ENTERVIEW);
                }
            } else {
                stopPlayingSlideshow();
                _playSlideshowTask = newPlayTask;
                _playSlideshowTask.play(delegate);
                _tracker.trackStart(triggeringEvent == Type.ENTERVIEW);
            }
        }
    }

    /**
     * With stopAtEnd, the run ends on the end state in its direction: index 0 in reverse, or index
     * 3 going forward through four states. Otherwise it ends where it starts: at the current
     * index, or at the default state's index when there is no current state.
     */
    int getFinalIndexForSlideshowPlay(boolean stopAtEnd, boolean reverseDirection) {
        if (stopAtEnd)
        {
            return reverseDirection ? 0 : _stateViews.size()-1;
        }
        else
        {
            if(_currentState != null) return getCurrentViewIndex();

            State defaultState = getDefaultState();
            return _stateViews.indexOf(_stateViewsById.get(defaultState.id));
        }
    }

    /**
     * Removes the ENTERVIEW event tasks queued in the binding service for this overlay.
     */
    private void cancelPendingAutoplayTasks() {
        if (_bindingService != null) {
            _bindingService.cancelEventTasksForOverlay(_article, Type.ENTERVIEW, _overlay.id);
        }
    }

    /**
     * Pauses and drops the held task and stops tracking; in every case it also cancels queued
     * enter-view tasks.
     */
    private synchronized void stopPlayingSlideshow() {
        if(_playSlideshowTask != null) {
            _playSlideshowTask.pause();
            _playSlideshowTask = null;
            _tracker.trackStop();
        }
        cancelPendingAutoplayTasks();
    }

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * Read by PlaySlideshowTask.pause to cancel the transition in progress.
     */
    SlideshowAnimator getAnimator() {
        return _animator;
    }

    /**
     * Fires when a state change finishes showing; PlaySlideshowTask subscribes to it while
     * playing.
     */
    Signal<StateView> getStateChangedSignal() {
        return _stateChangedSignal;
    }

    /**
     * A state is hidden in an orientation when it has no children for that orientation.
     */
    private static boolean shouldHideState(State state, Orientation orientation) {
        return (orientation == Orientation.LANDSCAPE ? state.landscapeChildren : state.portraitChildren).isEmpty();
    }
}
