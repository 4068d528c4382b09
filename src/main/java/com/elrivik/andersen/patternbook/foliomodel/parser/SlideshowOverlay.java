/*
 * Slideshow overlay model with portrait and landscape layouts, each holding a display rectangle
 * and buttons, plus id-keyed asset maps and playback options. The constructor sets only the
 * playback defaults, so the layouts and asset maps start null. Each button names a default, a
 * selected and a target id and has a stop flag.
 */
package com.elrivik.andersen.patternbook.foliomodel.parser;

import android.graphics.Rect;

import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay
{
    /*
     * Object members.
     */

    public Layout portraitLayout;
    public Layout landscapeLayout;
    /**
     * LinkedHashMap keeps assets in the order they are put.
     */
    public LinkedHashMap<String, Asset> portraitAssets;
    public LinkedHashMap<String, Asset> landscapeAssets;
    public boolean crossFadeImages;
    public float crossFadeImageDelay;
    public boolean defaultSelected;
    public boolean autoStart;
    public float autoStartDelay;
    public int loopCount;
    public boolean reverseImageOrder;
    public boolean tapEnabled;
    public boolean swipeEnabled;
    public boolean swipeStop;
    public float autoTransitionDuration;
    public boolean autoPlayStopAtLast;

    /*
     * Constructors.
     */

    public SlideshowOverlay(String id)
    {
        super(id);
        crossFadeImages = true;
        // Float timings default to 0.5 for the crossfade delay, 0.0 for the autostart delay and
        // 2.0 for the auto transition duration.
        crossFadeImageDelay = 0.5f;
        defaultSelected = true;
        autoStart = false;
        autoStartDelay = 0.0f;
        loopCount = -1;
        reverseImageOrder = false;
        tapEnabled = true;
        swipeEnabled = true;
        swipeStop = false;
        autoTransitionDuration = 2.0f;
        autoPlayStopAtLast = false;
    }

    /*
     * Private types.
     */

    static final class Layout
    {
        public Rect displayBounds;
        public List<Button> buttons;
    }

    static final class Button
    {
        public Rect bounds;
        public String defaultId;
        public String selectedId;
        public String targetId;
        public boolean stopEnabled;
    }
}
