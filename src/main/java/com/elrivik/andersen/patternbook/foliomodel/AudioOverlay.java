/*
 * Audio overlay model: autoStart and continuePlayingInBackground default to false and
 * autoStartDelay to 0. The URI and the four per-orientation play and pause asset lists stay null
 * until set.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay
{
    public Uri uri;

    public boolean autoStart;
    public int autoStartDelay;
    public boolean continuePlayingInBackground;
    public List<Asset> portraitPlayAssets;
    public List<Asset> landscapePlayAssets;
    public List<Asset> portraitPauseAssets;
    public List<Asset> landscapePauseAssets;

    public AudioOverlay(String id)
    {
        super(id);
        autoStart = false;
        autoStartDelay = 0;
        continuePlayingInBackground = false;
    }
}
