/*
 * Displays one HTML asset in a web view. The constructor rejects a missing asset or asset size,
 * copies the asset URI and fixed display settings into inherited fields, and builds its lifecycle
 * delegate from the injected factory. It can scroll to a named anchor through JavaScript. It also
 * feeds an optional analytics tracker with the content height, reported once, and with every
 * vertical scroll offset.
 */
package com.elrivik.andersen.patternbook.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.CalledFromWrongThreadException;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {
    private final Asset _asset;
    private final LoadPriority.ContentType _contentType;

    // Injected vars
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;

    private AnalyticsFolioController _analyticsContentTracker;
    private boolean _shouldNotifyContentHeightChanges;

    public HtmlAssetView(
            Context context,
            Asset asset,
            LoadPriority.ContentType contentType,
            String startingNamedAnchor,
            boolean isReadingApiEnabled,
            SignalFactory signalFactory,
            ActivityLifecycleService activityLifecycleService) {
        super(context, "HTMLArticle", activityLifecycleService);

        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _contentType = contentType;
        _namedAnchor.set(startingNamedAnchor);
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;

        // The injected factory must already be set here, because this constructor does not inject
        // it itself.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this,
                _contentType, signalFactory);
        // The view starts blocked, with itself as the blocker; showing it requires removing that
        // same instance.
        _lifecycleDelegate.addVisibilityBlocker(this);

        setReadingApiEnabled(isReadingApiEnabled);
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean force) {
        // Intentionally left empty.
    }

    /**
     * Will set the scroll position of the webview to a named anchor, as determined by the
     * <tt>&lt;a name=""&gt;</tt> HTML tag.
     *
     * @param namedAnchor name of the anchor to scroll to
     */
    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchor) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // Escape the anchor so it cannot break out of the JavaScript string literal
        String escapedAnchor = namedAnchor == null ? null
                : namedAnchor.replace("\\", "\\\\").replace("\"", "\\\"");

        // Both branches run the same script that sets `window.location.hash`, which makes the page
        // jump to the anchor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // evaluateJavascript is not available before KitKat, so use a javascript: URL
            loadUrl("javascript:" + "window.location.hash=\"" + escapedAnchor + "\";");
        } else {
            evaluateJavascript("window.location.hash=\"" + escapedAnchor + "\";", null);
        }
    }

    // Analytics

    public void setAnalyticsContentTracker(AnalyticsFolioController tracker,
                                           boolean needsContentHeightChange) {
        _analyticsContentTracker = tracker;
        // When true, the next `invalidate` with usable heights reports them once.
        _shouldNotifyContentHeightChanges = needsContentHeightChange;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges) {
            int contentHeight = getContentHeight();
            int contentHeightPx = getHeight();
            // Before the page has height, one of the values is 0, so reporting waits for a later
            // `invalidate`. After the first report the flag is cleared so it is not repeated.
            if (contentHeight > 0 && contentHeightPx > 0) {
                _shouldNotifyContentHeightChanges = false;

                _analyticsContentTracker.htmlContentHeightUpdated(contentHeight, contentHeightPx);
            }
        }
    }

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);

        if (_analyticsContentTracker != null) {
            // Only the new vertical offset is passed to the tracker.
            _analyticsContentTracker.markPageViewedForHtmlContent(y);
        }
    }

    public void detachAnalyticsContentTracker() {
        _analyticsContentTracker = null;
        // Clearing the flag means a tracker attached later must ask for height reports again.
        _shouldNotifyContentHeightChanges = false;
    }
}
