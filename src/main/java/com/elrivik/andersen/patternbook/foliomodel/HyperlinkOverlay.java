/*
 * Hyperlink overlay model: the target URI, its description and the up and down asset URIs start
 * null, and both the confirmation flag and the in-application flag default to false.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay
{
    public Uri uri;
    public String uriDescription;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;

    public boolean requestNavigationConfirmation;
    public boolean openInApplication;

    public HyperlinkOverlay(String id)
    {
        super(id);
        requestNavigationConfirmation = false;
        openInApplication = false;
    }
}
