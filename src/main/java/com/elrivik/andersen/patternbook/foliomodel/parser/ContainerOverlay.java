/*
 * Container overlay model with a layout policy, scroll and visibility flags, separate portrait and
 * landscape child lists, named states that each map to a set of strings, and overlay events. The
 * collections are final and start empty, so callers fill them in place.
 */
package com.elrivik.andersen.patternbook.foliomodel.parser;

import com.elrivik.andersen.patternbook.foliomodel.BindableOverlay;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay
{
    /*
     * Object members.
     */

    public LayoutPolicy layoutPolicy;
    public boolean showScrollIndicators;
    public boolean hiddenUntilTriggered;
    public boolean circularViewEnabled;
    public int stateTransitionDuration;
    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;
    public final LinkedHashMap<String, Set<String>> overlayStates;
    public final List<OverlayEvent> overlayEvents;
    /**
     * Left null by the constructor until a caller assigns it.
     */
    public String defaultState;

    /*
     * Constructors.
     */

    public ContainerOverlay(String id)
    {
        super(id);
        layoutPolicy = LayoutPolicy.NONE;
        showScrollIndicators = true;
        hiddenUntilTriggered = false;
        circularViewEnabled = false;
        stateTransitionDuration = 500;

        portraitChildren = new ArrayList<>();
        landscapeChildren = new ArrayList<>();
        // LinkedHashMap keeps states in the order they are put, so iteration follows insertion
        // order and not hash order.
        overlayStates = new LinkedHashMap<>();
        overlayEvents = new ArrayList<>();
    }

    /*
     * Public types.
     */

    enum LayoutPolicy
    {
        NONE("none"), SNAP("snap");

        private String _name;

        LayoutPolicy(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        /**
         * Exact, case-sensitive match against "none" or "snap"; null or any other text throws
         * IllegalArgumentException.
         */
        public static LayoutPolicy fromString(CharSequence text)
        {
            if(text != null)
            {
                for(LayoutPolicy b : LayoutPolicy.values())
                {
                    if(b.toString().contentEquals(text))
                    {
                        return b;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }
}
