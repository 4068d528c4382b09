package com.elrivik.andersen.patternbook.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * A JavaScript event handler that handles touchstart, touchmove and touchend-like events.
 *
 * Using the offsetX and offsetY attributes on the web view, it determines whether the content
 * can scroll further in a given direction; if not, MotionEvents are generated so that the
 * central gesture system takes over.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    /**
     * The web view whose gesture state is queried and updated.
     */
    private final DpsAbstractWebView _webView;

    /**
     * @param p_webView A non-null instance of the gesture-monitored DpsAbstractWebView so as to
     *                  be able to query and update its gesture state.
     */
    public JavascriptEventToViewerGesture(DpsAbstractWebView p_webView) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webView = p_webView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onJSEvent(String p_eventType, int p_scrollX, int p_scrollY, int p_prevX, int p_prevY, boolean p_wasCanceled) {
        if ("touchstart".equals(p_eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");

            // On this API level, mark the down event as returned.
            if (Build.VERSION.SDK_INT == 15) { // Android 4.0.3
                _webView.setDownReturned(true);
            }
        }

        // Decide whether the WebView or the central gesture detector gets the movement.
        if ("touchmove".equals(p_eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", p_wasCanceled);

            if (p_wasCanceled || this.canScroll(p_scrollX, p_scrollY, p_prevX, p_prevY)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // If JS didn't consume the move and no target is set yet, hand the gesture to the
            // central detector when it is handling the pointer.
            if (!p_wasCanceled && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Grab the cached down event so it can be replayed to the central detector.
                        MotionEvent cloned = _webView.retrieveLatestDownEventForConsumption();

                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            // Fire the ACTION_DOWN immediately before.
                            if (cloned != null) {
                                // Use the raw coordinates for the replayed down event.
                                cloned.setLocation(cloned.getRawX(), cloned.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        cloned.hashCode(), cloned.getAction(), cloned.getX(), cloned.getY(), cloned.getRawX(), cloned.getRawY());
                                _centralGestureDetector.onTouchEvent(cloned);
                                cloned.recycle();
                            }

                            // And this will be the current move event.
                            MotionEvent generatedEvent = MotionEvent.obtain(0, 0,
                                    MotionEvent.ACTION_MOVE, _webView.getLatestX(),
                                    _webView.getLatestY(), 0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    generatedEvent.hashCode(), generatedEvent.getAction(), generatedEvent.getX(), generatedEvent.getY(), generatedEvent.getRawX(), generatedEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(generatedEvent);

                            // Send a cancel to the WebView so it stops tracking this gesture.
                            MotionEvent cancelEventToWebView = MotionEvent.obtain(generatedEvent);
                            cancelEventToWebView.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEventToWebView);

                            cancelEventToWebView.recycle();
                            generatedEvent.recycle();
                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(p_eventType) || "touchcancel".equals(p_eventType) ||
                "touchleave".equals(p_eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", p_wasCanceled);

            // Defer handling until already posted work has run, then deliver the buffered events.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (p_wasCanceled || (_webView.getGestureTarget() == GestureTarget.WEBVIEW)) {
                        // The WebView owns the gesture: send the buffered up event to the
                        // central detector as a cancel.
                        MotionEvent mv = _webView.retrieveLatestUpEventForConsumption();
                        if (mv != null) {
                            mv.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    mv.hashCode(), mv.getAction(), mv.getX(), mv.getY(), mv.getRawX(), mv.getRawY());
                            _centralGestureDetector.onTouchEvent(mv);
                            mv.recycle();
                        }
                    } else {
                        // Otherwise replay the buffered down and up events to the central
                        // detector on the next iteration of the message loop.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MotionEvent downClone = _webView.retrieveLatestDownEventForConsumption();
                                if (downClone != null) {
                                    _centralGestureDetector.onTouchEvent(downClone);
                                    downClone.recycle();
                                }

                                MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
                                if (upEvent != null) {
                                    _centralGestureDetector.onTouchEvent(upEvent);
                                    upEvent.recycle();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canScroll(int p_scrollX, int p_scrollY, int p_prevX, int p_prevY) {
        // Avoid a divide-by-zero by taking the next best thing.
        int xyRatio = ((p_prevX != 0) ? Math.abs(p_prevY / p_prevX) : Integer.MAX_VALUE);

        // If we are more horiz than vert and can scroll horiz OR more vert than horiz
        // and can scroll vert, then return true, no need to call in the native layer.
        return ((xyRatio < 1) && _webView.isOffsetX() && (p_scrollX > 0) && (p_prevX > 0)) ||
               ((xyRatio >= 1) && _webView.isOffsetY() && (p_scrollY > 0) && (p_prevY > 0));
    }
}
