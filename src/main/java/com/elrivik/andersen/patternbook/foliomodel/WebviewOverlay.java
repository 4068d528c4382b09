/*
 * Web view overlay settings with constructor defaults: user interaction is on, autostart is off
 * with zero delay, and soft bottom, transparent background, scale-to-fit and trusted content are
 * all off. The uri starts null.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay
{
    public Uri uri;

    public boolean hasSoftBottom;
    public boolean autoStart;
    public int autoStartDelay;
    public boolean useTransparentBackground;
    public boolean userInteractionEnabled;
    public boolean scaleContentToFit;
    public boolean isTrustedContent;

    public WebviewOverlay(String id)
    {
        super(id);
        hasSoftBottom = false;
        autoStart = false;
        autoStartDelay = 0;
        useTransparentBackground = false;
        userInteractionEnabled = true;
        scaleContentToFit = false;
        isTrustedContent = false;
    }
}
