/*
 * Lists the slots of a content window around the item in view: the centre, plus near and far slots
 * in each of four directions. Each slot carries a lifecycle state, a signed distance from the
 * centre, an order within its ring and an enabled flag. WindowSize indexes arrays by ordinal, so
 * reordering these constants changes what its arrays and switches mean.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;

public enum WindowLocation {
    /**
     * Right and down get positive distances and left and up negative ones; the sub-priority orders
     * each ring as right 0, down 1, left 2, up 3.
     */
    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR,1, 0, true),
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR,1, 1, true),
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR,-1, 2, true),
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR,-1, 3, true),
    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR,2, 0, true),
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR,2, 1, true),
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR,-2, 2, true),
    FAR_UP(IContentLifecycle.LifecycleState.FAR,-2, 3, true);

    private final IContentLifecycle.LifecycleState _initialState;
    /**
     * Mutable state on an enum constant, so every user of the constant sees the same value in the
     * process until reset restores the initial state.
     */
    private IContentLifecycle.LifecycleState _state;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    private final boolean _enabled;

    /**
     * The lifecycle state argument fills both the fixed initial state and the current state.
     */
    private WindowLocation(IContentLifecycle.LifecycleState state,
                           int distanceFromCenter,
                           int subPriorityWithinWindow,
                           boolean enabled) {
        _initialState = state;
        _state = state;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _state;
    }

    public void setLifecycleState(IContentLifecycle.LifecycleState state) {
        _state = state;
    }

    /**
     * A negative number indicates a position before the centerPosition.
     * @return offset from the in-view position
     */
    public int getDistanceFromInView() {
        // Vertical and horizontal slots share magnitudes, so NEAR_DOWN and NEAR_RIGHT both give
        // +1.
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    /**
     * Every constant is declared enabled, so this is true for every slot.
     */
    public boolean isEnabled() {return _enabled;}


    public void reset() {
        // Restores the state given in the declaration, undoing any setLifecycleState call.
        _state = _initialState;
    }

}
