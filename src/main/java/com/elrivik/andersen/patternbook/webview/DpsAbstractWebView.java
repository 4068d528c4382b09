/*
 * A WebView used as one content item in a paged viewer. It loads a single URI on demand, unloads
 * to a blank page, and splits each touch gesture between the page's own scrolling and a shared
 * viewer gesture detector. onTouchEvent records down and up events, picks a GestureTarget
 * (UNKNOWN, WEBVIEW or CENTRAL) and passes every event to routeEvent, which delivers it to the
 * page, the central detector, or both. On API 15 the events of an undecided gesture are cached,
 * then replayed to the central detector if JavaScript never calls setDownReturned, or sent there
 * once four go unanswered and the page cannot scroll the way the finger moved. loadContent and
 * unloadContent form a pair that loads the page, registers pause/resume handlers and lifts the
 * visibility blocker, then reverses all three, and touches are refused until onPageFinished marks
 * the load complete.
 */
package com.elrivik.andersen.patternbook.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.content.IScalableContent;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureListener;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnDoubleTapListener;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnGestureListener;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener;
import com.elrivik.andersen.patternbook.folioview.gesture.VisibilityOverrider;
import com.elrivik.andersen.patternbook.jsapi.JsApiMediator;
import com.elrivik.andersen.patternbook.jsapi.ReadingApiMediator;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.UriUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.web.DpsWebChromeClient;
import com.elrivik.andersen.patternbook.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * _lifecycleDelegate starts out null and is dereferenced without a check in loadContent,
 * unloadContent, makeVisible and onCreateInputConnection, so it must be assigned before any of
 * those runs.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent,
        IScalableContent, HasOnDoubleTapListener, HasOnGestureListener,
        VisibilityOverrider {

    // ============================================================================================
    // Fields
    // ============================================================================================

    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;
    @Inject
    protected FolioViewGestureListener _centralGestureListener;
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    /**
     * Created in the constructor and returned for both the gesture-listener and
     * double-tap-listener roles.
     */
    protected DpsWebViewGestureListener _localGestureListener = null;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    protected SignalFactory _signalFactory;
    protected IContentLifecycle _lifecycleDelegate = null;
    /**
     * Read only by loadContent on a load that has not yet happened, where it turns on overview
     * mode and a wide viewport; changing it afterwards has no effect until the next unload or
     * forceNextReload.
     */
    protected boolean _scaleContentToFit = true;
    /**
     * Also read only on a first load: it makes the background transparent and, on API 14 and on
     * API 19 and later, forces a software layer.
     */
    protected boolean _useTransparentBackground = false;
    /**
     * When false, onTouchEvent refuses every event and returns false.
     */
    protected boolean _userInteractionEnabled = true;
    protected Uri _uri = null;
    /**
     * A fragment to append to the URI on the next load; loadContent clears it with
     * getAndSet(null), so each anchor is applied to one load only.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(
            null);
    /* HTML loading*/
    protected boolean _hasLoaded = false;
    /**
     * _hasLoaded becomes true once loadUrl has been issued, and _loadCompleted only when
     * onPageFinished runs; unloadContent clears both, and touches are accepted only while
     * _loadCompleted is true.
     */
    protected boolean _loadCompleted = false;
    /** The application's activity lifecycle service. */
    protected final ActivityLifecycleService _activityLifecycleService;
    /** Signal handler for when the activity is resumed. */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        // Added to the service's resumed signal in loadContent and removed in unloadContent;
        // events from any activity other than FolioActivity are ignored.
        @Override
        public void onDispatch(final Activity activity) {
            // Resume the web view together with the folio activity.
            if (activity instanceof FolioActivity) {
                DpsAbstractWebView.this.onResume();
            }
        }
    };

    /** Signal handler for when the activity is paused. */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        // WebView.onPause runs only when the paused activity is a FolioActivity, mirroring the
        // resume handler above.
        @Override
        public void onDispatch(final Activity activity) {
            // Pause the web view together with the folio activity.
            if (activity instanceof FolioActivity) {
                DpsAbstractWebView.this.onPause();
            }
        }
    };
    // ============================================================================================
    // Instance Variables
    // ============================================================================================
    @Inject
    WebViewUtils _webViewUtils;
    /**
     * Raw screen coordinates of the most recent event accepted by onTouchEvent, exposed through
     * getLatestX and getLatestY.
     */
    private float _latestX;
    private float _latestY;
    /**
     * Cleared on every down and set through setDownReturned; it is volatile, so a write made on
     * another thread is visible to the replay runnable and to onTouchEvent.
     */
    private volatile boolean _downReturned;
    /**
     * Posted 100 ms after an up on API 15 while the target is still UNKNOWN. setDownReturned
     * removes it, and if _downReturned is already true when it runs it sends nothing; otherwise
     * the cached events go to the central detector in arrival order.
     */
    private Runnable _replayToCentral = new Runnable() {
        @Override
        public void run() {
            if (!_downReturned) {
                for (MotionEvent event : _motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW,
                            "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(event);
                }
            }
        }
    };
    protected boolean _hasSentDownToWebView = false;
    /**
     * Reset to UNKNOWN on every down. A second pointer or the API 15 cache logic can set it to
     * WEBVIEW or CENTRAL, while routeEvent only ever switches CENTRAL to WEBVIEW.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    /**
     * Copies obtained from the incoming events and held by this view until the
     * retrieve...ForConsumption methods hand them out; resetGestureState recycles any copy still
     * held when the next down arrives.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    /**
     * API 15 only: copies of the events of a gesture whose target is still UNKNOWN, cleared on
     * every down.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
    /**
     * Incremented together with each cache add, so it equals the cache size within a gesture.
     */
    private int _numUnansweredEvents = 0;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Scratch array filled by getLocationOnScreen in routeEvent and in GestureMotionState.reset.
     */
    private final int _viewLocation[] = new int[2];

    // ============================================================================================
    // Constructors
    // ============================================================================================
    public DpsAbstractWebView(final Context context, final String uri,
                              final ActivityLifecycleService activityLifecycleService) {
        // Injection has to happen before initViews, because initViews calls the injected
        // _webViewUtils; the local gesture listener is created last.
        super(context);
        final MainApplication mainApplication = (MainApplication) context
                .getApplicationContext();
        mainApplication.getApplicationGraph().inject(this);
        _activityLifecycleService = activityLifecycleService;
        initViews(uri);    
        _localGestureListener = new DpsWebViewGestureListener(this);
    }
    // OBTAIN Lifecycle delegate
    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Forwards the call to the superview for hardware or software layer types only.
     */
    @Override
    public boolean setLayerType(int layerType)  {
        // This one-argument overload accepts only hardware or software layers and reports whether
        // it applied one. Calls inside this class use the two-argument View method directly and so
        // bypass this filter.
        boolean successful = false;
        // restrict possible layer type to HW or SW (see doc)
        if (layerType == LAYER_TYPE_HARDWARE || layerType == LAYER_TYPE_SOFTWARE) {
            super.setLayerType(layerType, null);
            successful = true;
        }
        return successful;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Reports zero for every lifecycle state.
        return 0;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // From API 19 on, when the page is in view and the input method is accepting text, the
        // layer is switched to software and straight back to hardware before the connection is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState())) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isAcceptingText()) {
                    DpsLog.w(DpsLogCategory.WEBVIEW,
                            "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                    setLayerType(LAYER_TYPE_HARDWARE, null);
                }
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }


    /**
     * Routes touch events between the web content and the viewer's gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {            
        // On API levels above 15 every touch begins with the same no-change scroll notification
        // that makeVisible sends.
        if (Build.VERSION.SDK_INT > 15) {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
        boolean returnValue = false;        
        // Both conditions must hold; otherwise the else branch refuses the event.
        if (_userInteractionEnabled && _loadCompleted) {
            int action = event.getActionMasked();

            // The detector's flag is set on each accepted down and cleared on up or cancel. A down
            // that arrives while it is still set gets false, and under Android dispatch this view
            // then receives no further events of that gesture.
            if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
                // The viewer is already handling a pointer.
                return returnValue;
            }        
            // A second pointer hands the gesture to the web view.
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // handleMultiTouch reads _latestDownEvent, so a preceding ACTION_DOWN must have
                // stored one.
                setGestureTarget(GestureTarget.WEBVIEW);
                handleMultiTouch();
            }

            final int[] _location = new int[2];
            getLocationOnScreen(_location);

            // resetGestureState runs before the API 15 block and before routing, so the new
            // gesture starts with an empty cache, zero counters and an UNKNOWN target.
            if (action == MotionEvent.ACTION_DOWN) {
                _centralGestureDetector.setDpsHandlingPointer(true);
                resetGestureState(event, _location);
            } else if (action == MotionEvent.ACTION_UP) {
                _centralGestureDetector.setDpsHandlingPointer(false);
                // store the event so it can be consumed by the dispatcher
                setLatestUpEvent(MotionEvent.obtain(event));
            }  else if (action == MotionEvent.ACTION_CANCEL) {
                _centralGestureDetector.setDpsHandlingPointer(false);
            }

            // The counter is checked before the current event is cached. Events one to four raise
            // it to 4, and the fifth event finds 4 > 3 and decides from the four cached events.
            if (Build.VERSION.SDK_INT == 15 && getGestureTarget() == GestureTarget.UNKNOWN) {
                // If it seems the event will not be consumed by JavaScript, just process the
                // events now to allow for precise folio navigation.
                if (_numUnansweredEvents > 3) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our " +
                            "losses to allow folio navigation.");

                    // The delta is first minus last. A finger moving from x=100 to x=160 gives
                    // dX=-60, which canWebViewScroll treats as a request to scroll left.
                    int dX = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(
                            _motionEventCache.size() - 1).getX());
                    int dY = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(
                            _motionEventCache.size() - 1).getY());

                    // Once the target becomes WEBVIEW or CENTRAL, later events of the gesture skip
                    // this block because the target is no longer UNKNOWN.
                    if(canWebViewScroll(dX, dY)){
                        setGestureTarget(GestureTarget.WEBVIEW);
                    } else{
                        setGestureTarget(GestureTarget.CENTRAL);
                        // The cached events are fed to the central detector unchanged, in arrival
                        // order.
                        for (MotionEvent p : _motionEventCache) {
                            DpsLog.d(DpsLogCategory.WEBVIEW,
                                    "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].",
                                    action, p.getRawX(), p.getRawY());
                            _centralGestureDetector.onTouchEvent(p);
                        }

                        // Cancel the gesture in the web content
                        if (_latestDownEvent != null) {
                            // A cancel built from the stored down ends whatever gesture the page
                            // had begun.
                            MotionEvent cancel = MotionEvent.obtain(_latestDownEvent);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            consumeTouchEvent(cancel);
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // On release, replay the cached events to the viewer after a short delay
                    // unless JavaScript answers first (see setDownReturned).
                    postDelayed(_replayToCentral, 100);
                }

                // Events are cached only while JavaScript has not answered, and the event that
                // triggered a decision is itself cached too.
                if (!_downReturned) {
                    _numUnansweredEvents++;
                    _motionEventCache.add(MotionEvent.obtain(event));
                }
            }

            // Raw coordinates are stored before routing, because sendToCentral may rewrite the
            // event's location.
            _latestX = event.getRawX();
            _latestY = event.getRawY();            
            DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action,
                    event.getRawX(), event.getRawY(), _gestureTarget);

            // Every accepted event is routed and reported as consumed, whichever target receives
            // it.
            routeEvent(event);
            returnValue = true;
        } else {
            // Refuse the event while interaction is disabled or the page is still loading.
            returnValue = false;
            DpsLog.d(DpsLogCategory.WEBVIEW,
                    "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
                    _userInteractionEnabled, _loadCompleted);
        }
        return returnValue;
    }
    



    // ============================================================================================
    // Public Methods
    // ============================================================================================
    /*
     * IContent methods
     */

    @Override
    public View getView() {
        return this;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    @Override
    public boolean actingVisible() {
        return true;
    }
     
    // END OF IContent methods

    // ============================================================================================
    // Public Methods
    // ============================================================================================

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    /**
     * Also cancels any pending replay, so events already cached are not sent to the central
     * detector by the runnable.
     */
    public void setDownReturned(boolean downReturned) {
        _downReturned = downReturned;
        removeCallbacks(_replayToCentral);
    }

    /**
     * Hands the event straight to the WebView's own touch handling, skipping the routing in this
     * class; a null event is logged and dropped.
     */
    public void consumeTouchEvent(MotionEvent event) {
        if (event != null) {
            // Consume event in WebView.
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    public boolean isOffsetX() {
        // True only when scrolled past the left edge; a scrollX of 0 gives false.
        return getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return getScrollY() > 0;
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget target) {
        _gestureTarget = target;
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    public int getVerticalScrollExtent() {
        // These six accessors expose the protected compute...Scroll methods, whose values are in
        // the same units as the scroll positions.
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }
    
    public MotionEvent retrieveLatestDownEventForConsumption() {
        // Returns the stored copy and clears the field, so a second call returns null and
        // resetGestureState no longer recycles the copy; the caller then holds it.
        final MotionEvent result = getLatestDownEvent();
        setLatestDownEvent(null);
        return result;
    }

    public MotionEvent retrieveLatestUpEventForConsumption() {
        final MotionEvent result = getLatestUpEvent();
        setLatestUpEvent(null);
        return result;
    }

    /**
     * Marks the page as completely loaded.
     */
    public void onPageFinished() {
        // Called when the page finishes loading; until then onTouchEvent refuses all touches.
        _loadCompleted = true;
    }

    /**
     * Loads the content URI if it has not been loaded yet.
     *
     * @return true if this call started loading, false otherwise
     */
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded,
                _uri);
        // Save the current layer type so that it can be restored after loading.
        @SuppressWarnings("deprecation")
        final int layerType = getLayerType();       
        // The zoom settings are applied on every call, including calls that do not load.
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        boolean willLoad = false;
        // URI loading, layout settings and handler registration run only when no load has been
        // issued since construction, the last unloadContent or forceNextReload.
        if (!_hasLoaded) {
            if (_scaleContentToFit) {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }
            if (_useTransparentBackground) {
                setBackgroundColor(Color.TRANSPARENT);
                // Both branches force a software layer, on API 14 and on API 19 and later; the
                // layer saved above is restored only on API 19 and later.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
            }

            // If the URI is not resolvable, nothing is loaded, _hasLoaded stays false and false is
            // returned, but the pause/resume handlers below are still added.
            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                final Uri.Builder builder = _uri.buildUpon();
                // The pending anchor becomes the URI fragment and is cleared in the same atomic
                // step.
                builder.encodedFragment(_namedAnchor.getAndSet(null));
                final String finalUri = builder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", finalUri);
                loadUrl(finalUri);
                _hasLoaded = true;
                willLoad = true;
            }

            // Add signal handlers for pause/resume.
            _activityLifecycleService.getActivityPausedSignal().add(
                    _activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(
                    _activityResumedHandler);
        }
        
        // Make this visible explicitly here.
        makeVisible();
        
        // Whenever the content is loaded, set the ready state to FULL.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        // On API 19 and later this restores the layer type read at the top, undoing the software
        // layer set for a transparent background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(layerType, null);
        }
        return willLoad;
    }

    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded,
                _uri);
        // Only the flag is cleared; the current page stays displayed until the next loadContent
        // loads the URI again.
        _hasLoaded = false;
    }

    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW,
                "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded,
                _uri);
        // Hide the view while it is unloaded
        _lifecycleDelegate.addVisibilityBlocker(this);        
        // A blank page replaces the content while the blocker added above keeps the view hidden,
        // and clearing both flags makes the next loadContent reload and blocks touches until
        // onPageFinished.
        loadUrl("about:blank");
        _hasLoaded = false;
        _loadCompleted = false;

        // On unloading, set the ready state back to NONE.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        // Remove signal handlers for pause/resume.
        _activityLifecycleService.getActivityPausedSignal().remove(
                _activityPausedHandler);
        // Removing the handlers means later pause/resume events of the activity no longer reach
        // this web view.
        _activityLifecycleService.getActivityResumedSignal().remove(
                _activityResumedHandler);
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    public void setScalingFactor(float startScalingFactor,
                                 float endingScalingFactor, Rect visibleRect, boolean hasAnimation) {

        // Acts only on API 14 when the two factors differ and the layer is not already software.
        // For example, 1.0 to 1.5 switches to software, while 1.5 to 1.5 leaves the layer
        // unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Float.compare(startScalingFactor, endingScalingFactor) != 0
                && getLayerType() != LAYER_TYPE_SOFTWARE) {
            DpsLog.i(DpsLogCategory.WEBVIEW,
                    "Now scaling on ICS, so turning off hardware acceleration");
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    void makeVisible() {
        // Undoes the blocker that unloadContent adds.
        _lifecycleDelegate.removeVisibilityBlocker(this);
        // Force WebView to update view's UI
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    // ============================================================================================
    // Private Methods
    // ============================================================================================
    /**
     * Centralized init method that sets up views.
     *
     * Should be called from all constructors in order to have single entry
     * point for creating the views and setting them up.
     */
    @SuppressLint("NewApi")
    void initViews(String dpDocPath) {
        // Runs from the constructor after injection, so _webViewUtils is already set.
        this._webViewUtils.applyViewerConfig(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Applied only on API 16 and later, where the setting exists.
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // The interface wraps a JavascriptEventToViewerGesture bound to this view together with
        // the document path, under the name given as the second argument.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(
                new JavascriptEventToViewerGesture(this), dpDocPath), "_adobedps_native_overlay");

        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
    }
      
    /*
     * On Ice Cream Sandwich, cancels the gesture in the web content and
     * replays the latest down event.
     */
    @SuppressLint("NewApi")
    private void handleMultiTouch() {
        // Only on API 14: the page receives a cancel followed by the stored down again, restarting
        // its gesture.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // send cancel event
            MotionEvent cancel = MotionEvent.obtain(_latestDownEvent);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            // send down event
            super.onTouchEvent(_latestDownEvent);
        }
    }

    private void setLatestDownEvent(MotionEvent event) {
    	_latestDownEvent = event;
    }
    
    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent event) {
        _latestUpEvent = event;
    }
    
    private void routeEvent(MotionEvent event) {
        // Only a CENTRAL target splits events. UNKNOWN and WEBVIEW targets send every event to the
        // page alone.
        if (_gestureTarget == GestureTarget.CENTRAL) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);
                // On a move, the view's own screen x is compared with its x at the previous move
                // to get the drag direction; an unchanged x keeps the last direction.
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                // The gesture goes back to the page when the view crosses its starting screen x
                // and the page can still scroll that way. For example, with a start of 0, a
                // previous x of 20 and a current x of -5 moving left, the target becomes WEBVIEW
                // if willWebViewScroll agrees.
                if (_gestureMotionState.direction == Direction.LEFT
                        && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos
                        && _viewLocation[0] <= _gestureMotionState.offsetXPos
                        && willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if (_gestureMotionState.direction == Direction.RIGHT
                        && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos
                        && _viewLocation[0] >= _gestureMotionState.offsetXPos
                        && willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                // Updated on every move while the target is CENTRAL, even if the target has just
                // changed.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            if (_gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(event);

                // Under a CENTRAL target the page still gets the up or cancel that ends the
                // gesture, and that event has already had its location rewritten by sendToCentral.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(event);
                }
            } else {
                super.onTouchEvent(event);
            }
        } else {
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event) {
        // Rewrites the event's location to raw screen coordinates, so the central detector
        // receives screen positions rather than view-local ones; the caller's event object is
        // changed.
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    private boolean canWebViewScroll(int dX, int dY) {
        // The dominant axis is chosen from |dY/dX|, and the page is asked whether it can scroll
        // against the finger along that axis. For example, dX=10 and dY=-30 give slope 3, so the
        // vertical axis is tested, and dY<0 asks whether the vertical offset is above 0.
        boolean result = false;
        float slope;
        // A purely vertical move with dX=0 gets the largest slope. When dX and dY are both 0 the
        // slope is 1, so the horizontal branch runs, its last else logs an error and the result
        // stays false.
        if (dX != 0) {
            slope = Math.abs((float) dY / dX);
        } else if (dY != 0) {
            slope = Float.MAX_VALUE;
        } else {
            slope = 1.0f;
        }

        // choose dimension to test on by comparing slope of axis and slope of line
        if (slope > 1.0f) {
            // y-element is greater
            int vScrollOffset = getVerticalScrollOffset();
            if (dY < 0) {
                // Try to scroll UP
                if (vScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.",
                            vScrollOffset);
                    result = true;
                }
            } else if (dY > 0) {
                // Try to scroll DOWN
                int vScrollExtent = getVerticalScrollExtent();
                int vScrollRange = getVerticalScrollRange();

                // For example, an extent of 800 and an offset of 100 against a range of 2000 leave
                // 1100 pixels, so the page can still scroll down.
                if (vScrollExtent + vScrollOffset < vScrollRange) {
                    int availableY = vScrollRange - (vScrollExtent + vScrollOffset);
                    if (availableY > 0) {
                        DpsLog.d(DpsLogCategory.WEBVIEW,
                                "Finger UP / scrolling DOWN. Returning true since availableY =%d.",
                                availableY);
                        result = true;
                    }
                }
            } else {
                // According to slope, dY must be > 0 but it isn't?
                DpsLog.e(DpsLogCategory.WEBVIEW,
                        "WebOverlayView is being asked to move in a y direction, because slope " +
                                "is > 1 [%f], yet dY=0.", slope);
            }
        } else {
            // x-element is greater
            int hScrollOffset = getHorizontalScrollOffset();
            // dX<0 means the finger moved right, and scrolling left is possible only if the
            // horizontal offset is above 0.
            if (dX < 0) {
                // Try to scroll LEFT
                if (hScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.",
                            hScrollOffset);
                    result = true;
                }
            } else if (dX > 0) {
                // Try to scroll RIGHT
                int hScrollExtent = getHorizontalScrollExtent();
                int hScrollRange = getHorizontalScrollRange();
                // Here the room to the right is only logged; any room at all gives true.
                if (hScrollExtent + hScrollOffset < hScrollRange) {
                    int availableX = hScrollRange - (hScrollExtent + hScrollOffset);
                    DpsLog.d(DpsLogCategory.WEBVIEW,
                            "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.",
                            availableX);
                    result = true;
                }
            } else {
                // According to slope, dX must be > 0 but it isn't?
                DpsLog.e(DpsLogCategory.WEBVIEW,
                        "WebOverlayView is being asked to move in an x direction, because slope" +
                                " is < 1 [%f], yet dX=0.", slope);
            }
        }
        return result;
    }

    private void resetGestureState(MotionEvent event, int[] _location) {
        // recycle the previous _latestDownEvent and initialize new copy from event
        MotionEvent upEvent = getLatestUpEvent();
        // The previous up copy is recycled, unless retrieveLatestUpEventForConsumption already
        // took it and left null here.
        setLatestUpEvent(null);
        if (upEvent != null) {
            upEvent.recycle();
        }
        MotionEvent downEvent = getLatestDownEvent();
        // store the event so it can be consumed by the dispatcher
        setLatestDownEvent(MotionEvent.obtain(event));
        // The new down copy is stored before the old one is recycled, so the field never points at
        // a recycled event.
        if (downEvent != null) {
            downEvent.recycle();
        }
        // Also resets per-gesture bookkeeping: the target goes back to UNKNOWN, JavaScript has not
        // answered, and the API 15 counter and cache are emptied.
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        _downReturned = false;
        _numUnansweredEvents = 0;
        _motionEventCache.clear();
        // Records the view's current screen x as both the start position and the previous position
        // for routeEvent's direction checks.
        _gestureMotionState.reset();
    }  

    protected void setReadingApiEnabled(boolean readingApiEnabled) {
        // Either mediator is registered under the same bridge name, chosen by the flag. Under
        // WebView rules, an injected object becomes visible to page scripts only after the next
        // page load.
        if (readingApiEnabled) {
            addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        } else {
            addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }
    }

    private boolean willWebViewScroll(GestureMotionState motionState) {
        // Uses exact comparisons against the scroll edges. For example, a width of 1000 and
        // scrollX of 500 against a range of 1500 sit at the right edge, so LEFT gives false, while
        // RIGHT gives true whenever scrollX is not 0.
        boolean result = false;
        int rawHorizontalRange = computeHorizontalScrollRange();
        int rawWidth = getWidth();
        int horizontalPos = getScrollX();
        if (motionState.direction == Direction.LEFT) {
            if (rawWidth + horizontalPos != rawHorizontalRange) {
                // Still able to scroll right
                result = true;
            }
        } else if (motionState.direction == Direction.RIGHT) {
            if (horizontalPos != 0) {
                // Still able to scroll left
                result = true;
            }
        }
        return result;
    }

    // ============================================================================================
    // Inner Classes
    // ============================================================================================
    private class GestureMotionState {
        /**
         * offsetXPos is the view's screen x when the gesture began, prevXPos its screen x at the
         * last move under a CENTRAL target, and direction the last non-zero drag direction.
         */
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public Direction direction = Direction.NONE;

        public void reset() {
            // Writes through the outer _gestureMotionState field, which is this same instance, and
            // fills the shared _viewLocation array.
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }

    private enum Direction {
        /**
         * NONE holds only from a reset until the first move that changes the view's screen x.
         */
        NONE,
        LEFT,
        RIGHT
    }
}
