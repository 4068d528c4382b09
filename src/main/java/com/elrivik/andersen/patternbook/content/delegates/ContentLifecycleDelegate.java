/*
 * Tracks where one piece of content sits relative to the visible window and turns those moves into
 * a load priority, a ready state and the visibility of its view. Each window callback records a
 * lifecycle state and location. onFar, onNear and onInView then rebuild the LoadPriority from the
 * content type, that state and a sub-priority. Ready-state changes go out through one signal to
 * registered handlers. Adding the first visibility blocker or removing the last one hides or shows
 * the view and announces the new visibility through a second signal.
 */
package com.elrivik.andersen.patternbook.content.delegates;

import android.view.View;

import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.content.LoadPriority;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle {
    /**
     * Null until the first onFar, onNear or onInView, and null again after onExitFar; onOutside
     * keeps the last value.
     */
    protected LoadPriority _loadPriority;

    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;

    protected final IContent _content;

    protected final LoadPriority.ContentType _contentType;

    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();

    protected ReadyState _readyState = ReadyState.NONE;
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the ready signal's handlers, so a duplicate add or the removal of an unknown handler
     * never reaches the signal.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;

    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    /**
     * @param content      The content this delegate works for; its view is the one whose visibility is changed.
     * @param contentType  The type of content in the delegate. See {@link LoadPriority.ContentType} for more info
     * @param signalFactory A factory for creating signals.
     */
    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;

        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();

        _changingVisibilitySignal = signalFactory.createSignal();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Overrides
    //////////////////////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public void onOutside() {
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    /** {@inheritDoc} */
    @Override
    public void onFar(int priority, WindowLocation location) {
        _state = LifecycleState.FAR;
        _location = location;

        updateLoadPriority(priority);
    }

    /** {@inheritDoc} */
    @Override
    public void onNear(int priority, WindowLocation location) {
        _state = LifecycleState.NEAR;
        _location = location;

        updateLoadPriority(priority);
    }

    /** {@inheritDoc} */
    @Override
    public void onInView() {
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;

        updateLoadPriority(0);
    }

    /** {@inheritDoc}
     *
     * Also drops the load priority and all ready-to-display handlers.
     * */
    @Override
    public void onExitFar() {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;

        // The signal and its mirror set are emptied together so they stay in step; handlers must
        // register again afterwards.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    /** {@inheritDoc} */
    @Override
    public void onFocus() {
        _isFocused = true;
    }

    /** {@inheritDoc} */
    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState state) {
        synchronized (this) {
            // Dispatches only on a real change: NONE to PARTIAL fires, but PARTIAL to PARTIAL does
            // not. Handlers receive the content, not the state, and they run while this object's
            // lock is held.
            if (_readyState != state) {
                _readyState = state;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState() {
        synchronized (this) {
            return _readyState;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        boolean blockerAdded = _visibilityBlockers.add(blocker);

        // True only for the first blocker: adding A hides the view and returns true, then adding B
        // stores it but returns false, as does adding A again.
        if (blockerAdded && _visibilityBlockers.size() == 1) {
            setContentVisibility(blocker, View.INVISIBLE);
        } else {
            blockerAdded = false;
        }

        return blockerAdded;
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean blockerRemoved = false;

        // With A and B held, removing A returns false and the view stays hidden; removing B
        // empties the set, shows the view and returns true.
        if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
            blockerRemoved = true;

            setContentVisibility(blocker, View.VISIBLE);
        }

        return blockerRemoved;
    }

    /**
     * Sets the visibility of the view of the {@code IContent} this delegate works for and
     * dispatches the new value through {@link #getChangingVisibilitySignal()}.
     */
    protected void setContentVisibility(Object blocker, int visibility) {
        // The view changes before the signal fires, so listeners see the new visibility already
        // applied.
        _content.getView().setVisibility(visibility);

        _changingVisibilitySignal.dispatch(visibility);
    }

    /** {@inheritDoc}
     * The dispatched value is a {@link View} visibility constant.
     */
    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    protected void updateLoadPriority(int priority) {
        // Compares with the current _state, so callers must set _state first. An unchanged type,
        // state and priority keeps the same object: calling onNear(3) twice reuses it, while
        // onFar(3) after that builds a new one.
        if (_loadPriority == null ||
                _loadPriority.getContentType() != _contentType ||
                _loadPriority.getLifecycleState() != _state ||
                _loadPriority.getSubPriority() != priority) {

            _loadPriority = new LoadPriority(_contentType, _state, priority);
        }
    }
}
