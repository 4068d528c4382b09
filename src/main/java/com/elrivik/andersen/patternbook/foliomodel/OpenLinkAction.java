/*
 * Action that opens a URI; opening in the app and asking for confirmation both default to false.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.net.Uri;

public class OpenLinkAction extends OverlayAction
{
    public Uri uri;
    public boolean openInApp = false;
    public boolean requestConfirmation = false;
}
