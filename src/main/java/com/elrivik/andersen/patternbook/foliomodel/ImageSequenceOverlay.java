/*
 * Image sequence model with asset lists per orientation, null until set. Defaults: swipe on, tap
 * and circular view off, 12 frames per second, no auto start or delay, a loop count of 1, no stop
 * at the last image, normal image order.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay
{
    public List<Asset> portraitAssets;
    public List<Asset> landscapeAssets;

    public boolean circularViewEnabled;
    public boolean swipeEnabled;
    public boolean tapEnabled;
    public float framesPerSecond;
    public boolean autoStart;
    public int autoStartDelay;
    public int loopCount;
    public boolean autoPlayStopAtLast;
    public boolean reverseImageOrder;

    public ImageSequenceOverlay(String id)
    {
        super(id);
        circularViewEnabled = false;
        swipeEnabled = true;
        tapEnabled = false;
        framesPerSecond = 12f;
        autoStart = false;
        autoStartDelay = 0;
        loopCount = 1;
        autoPlayStopAtLast = false;
        reverseImageOrder = false;
    }
}
