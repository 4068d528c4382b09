/*
 * Slideshow action settings, defaulting to a 2000 ms delay, 500 ms state transitions and all three
 * flags false.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class PlaySlideshowOverlayAction extends OverlayAction
{
    public int delayInMs = 2000;
    public int stateTransitionDurationInMs = 500;
    public boolean reverseDirection = false;
    public boolean stopAtEnd = false;
    public boolean toggle = false;
}
