/*
 * Carries a single duration in milliseconds, zero unless assigned.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class SleepOverlayAction extends OverlayAction
{
    public int timeInMs;
}
