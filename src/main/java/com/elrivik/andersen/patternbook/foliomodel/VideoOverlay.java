/*
 * Video overlay settings with constructor defaults: it plays in context, autostart is off with
 * zero delay, controls are hidden, pausing is allowed, and the overlay hides when playback
 * finishes. The uri starts null.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay
{
    public Uri uri;

    public boolean playInContext;
    public boolean showControlsByDefault;
    public boolean autoStart;
    public int autoStartDelay;
    public boolean hideWhenFinishedPlaying;
    public boolean allowPause;

    public VideoOverlay(String id)
    {
        super(id);
        playInContext = true;
        showControlsByDefault = false;
        autoStart = false;
        autoStartDelay = 0;
        hideWhenFinishedPlaying = true;
        allowPause = true;
    }
}
