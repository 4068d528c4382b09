/*
 * Decides how a DpsAbstractWebView reacts to the gesture system's touch callbacks. A down event
 * starts overlay tracking and claims the gesture when the view is hidden or accepts user input. A
 * confirmed single tap on a hidden view loads its content and, when a web overlay with an HTTP URI
 * loads, records a click-through. Scroll requests pass through unchanged, and the TrackerService
 * comes from the application graph in the constructor.
 */
package com.elrivik.andersen.patternbook.webview;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.analytics.UrlDestination;
import com.elrivik.andersen.patternbook.content.overlays.web.WebOverlayView;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.WebviewOverlay;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener;
import com.elrivik.andersen.patternbook.utils.UriUtils;

import javax.inject.Inject;

/**
 * Handles gestures for a DPSWebView
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    /**
     * The view being controlled; it is fixed at construction and read on every callback.
     */
    private final DpsAbstractWebView _dpsWebView;

    @Inject
    TrackerService _trackerService;

    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {

        _dpsWebView = dpsWebView;

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {

        // Every down event on a web overlay restarts its tracker, before the claim decision below;
        // a visible view with interaction disabled then returns false.
        if (_dpsWebView instanceof WebOverlayView) {
            WebOverlayView webView = (WebOverlayView) _dpsWebView;
            webView.getTracker().trackStart(false);
        }

        // A hidden WebView always claims the gesture so a tap can load its content
        return  (_dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // If the view is not visible, simulate a click which will load the content
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // The result of loadContent gates only the analytics; the tap is still claimed with
            // true when loading fails.
            boolean hasLoaded = _dpsWebView.loadContent();

            if (hasLoaded && _dpsWebView instanceof WebOverlayView) {
                WebOverlayView webOverlayView = (WebOverlayView) _dpsWebView;
                WebviewOverlay overlay = webOverlayView.getFolioOverlay();
                Uri overlayUri = overlay.uri;
                // Only URIs that isHttpUri accepts are tracked; other schemes load without an
                // analytics event.
                if (UriUtils.isHttpUri(overlayUri)) {
                    // click to reveal counts as a click-through analytics event
                    _trackerService.trackURLClicks(overlayUri.toString(),
                            UrlDestination.IN_WEB_VIEWER,
                            overlay.id,
                            OverlayType.WEBVIEW);
                }
            }

            return true;
        }

        // A tap on a visible view returns false, leaving it to other handlers.
        return false;
    }

    /**
     * Allow scrolling in certain directions
     * @param delta Requested scroll, direction, and speed.
     * @return Scroll, direction, and speed allowed.  If the requested values should not change, return the value passed in.
     */
    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D delta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", delta.x, delta.y);
        // The delta is always returned as given, so every direction is allowed; the method only
        // logs the request.
        return delta;
    }
}
