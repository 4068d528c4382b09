/*
 * Bridges calls from a web page's script into the app. openInNewWindow sorts a URL by scheme and
 * sends it to the navigation controller or to an external activity. jsEvent forwards touch events
 * and api15CanScroll forwards scroll queries to the JavascriptEventHandler given at construction.
 * The constructor takes the navigation controller, the external intent handler and the thread
 * helper from the application graph before it checks the handler.
 */
package com.elrivik.andersen.patternbook.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.UriUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * A Javascript Interface for multi-touch events for DPSWebView
 */
public class DpsWebViewJavascriptInterface {

    /**
     * Never null after construction, and every bridge call except openInNewWindow goes through it.
     */
    private JavascriptEventHandler _handler;
    /**
     * Passed to the external intent handler so analytics can attribute the link; it is not checked
     * and may be null.
     */
    private String _webOverlayId;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    NavigationController _navigationController;

    @Inject
    ThreadUtils _threadUtils;

    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The handler check follows injection; a null handler throws IllegalArgumentException, so
        // no instance is returned.
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }

        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String urlString) {

        // Null or empty URLs are ignored without logging.
        if (!Strings.isNullOrEmpty(urlString)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", urlString);
            final Uri uri = Uri.parse(urlString);

            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                // WebView invokes @JavascriptInterface methods on a thread other than the UI
                // thread, so navto and goto handling is posted to the UI thread. The file and HTTP
                // branch below calls handleUri directly on the calling thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                _navigationController.handleUri(uri, true);
            } else {
                // other schemes (e.g. tel:) are handed to an external activity
                boolean externalHandlerFound = _externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW);

                // If no activity can take the URI, the request is only logged.
                if (!externalHandlerFound) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", urlString);
                }
            }
        }
    }


    /**
     * Receives a touch event reported by the page's script and forwards it to the handler.
     *
     * @param eventType
     * @param a x position of the event
     * @param b y position of the event
     * @param c
     * @param d
     * @param didConsume whether the page's script consumed the event
     */
    @JavascriptInterface
    public void jsEvent(String eventType, int a, int b, int c, int d, boolean didConsume) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, a, b, didConsume);
        // All six values reach the handler unchanged; the log shows only the first two
        // coordinates.
        _handler.onJSEvent(eventType, a, b, c, d, didConsume);

    }


    /*
     * Asks the handler whether the webview can scroll the given amount in the direction described.
     *
     * @param scrollX
     * @param scrollY
     * @param scrollMaxX
     * @param scrollMaxY
     *
     * @return whether or not the webview can scroll the given amount in the direction described
     *
     */
    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int scrollMaxX, int scrollMaxY) {
        // The answer comes entirely from the handler, and all four values are passed through
        // unchanged.
        return _handler.canScroll(scrollX, scrollY, scrollMaxX, scrollMaxY);
    }


}
