/*
 * Overlay model with named states, kept in insertion order in a LinkedHashMap keyed by string.
 * Defaults: no circular view, not hidden until triggered, a transition duration of 500 and no
 * swipe. defaultState stays null until assigned.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay
{
    public boolean circularViewEnabled;
    public boolean hiddenUntilTriggered;
    public int stateTransitionDuration;
    public SwipeBehavior swipeBehavior;
    public final Map<String, State> states;
    public State defaultState;

    public MultiStateOverlay(String id)
    {
        super(id);
        circularViewEnabled = false;
        hiddenUntilTriggered = false;
        stateTransitionDuration = 500;
        swipeBehavior = SwipeBehavior.NONE;
        states = new LinkedHashMap<>();
    }

    public enum SwipeBehavior
    {
        NONE, HORIZONTAL, HORIZONTAL_REVERSE, VERTICAL, VERTICAL_REVERSE
    }

    public static class State
    {
        public final String id;
        public final List<Overlay> portraitChildren;
        public final List<Overlay> landscapeChildren;

        /**
         * The overlay argument is not stored. Each state starts with empty portrait and landscape
         * child lists, which StateView reads by orientation.
         */
        public State(String id, MultiStateOverlay overlay)
        {
            this.id = id;
            portraitChildren = new ArrayList<>();
            landscapeChildren = new ArrayList<>();
        }
    }
}
