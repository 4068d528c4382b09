/*
 * Displays a web overlay from an article as a web view. At construction it copies the overlay's
 * URI, display flags and automation description into the base view, and wires a lifecycle delegate
 * from the injected factory. An OverlayTracker built for the overlay and article is exposed for
 * analytics and stopped when content is unloaded. During pinch scaling, scroll calls are dropped.
 * setScalingFactor applies a local scale relative to the base factor and shrinks the layout size
 * by the same ratio, so the page lays out at a different logical size but keeps its on-screen
 * footprint.
 */
package com.elrivik.andersen.patternbook.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.elrivik.andersen.patternbook.analytics.overlays.ITrackableOverlay;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker;
import com.elrivik.andersen.patternbook.content.IScalableContent;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory;
import com.elrivik.andersen.patternbook.content.overlays.IOverlayDataStore;
import com.elrivik.andersen.patternbook.content.overlays.IOverlayView;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.WebviewOverlay;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView
        implements ITrackableOverlay, IScalableContent, IOverlayView {

    private final Article _article;
    private final WebviewOverlay _overlay;
    private final OverlayTracker _tracker;
    @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    private int _origHeight;
    private int _origWidth;
    private float _localScalingFactor;

    public WebOverlayView (Context context, Article article, WebviewOverlay overlay, IOverlayDataStore dataStore, ActivityLifecycleService lifecycleService, SignalFactory signalFactory) {
        super(context, overlay.id, lifecycleService);

        _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
        _overlay = overlay;
        _article = article;
        // These are fields of the base web view, filled from the overlay so the base class sees
        // its URI and display flags.
        _uri = _overlay.uri;

        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _backgroundExecutor, lifecycleService, signalFactory);
        _lifecycleDelegate.addVisibilityBlocker(this);
        // Only overlays flagged as trusted content get the reading API turned on.
        setReadingApiEnabled(_overlay.isTrustedContent);
        // A pivot at the top-left corner makes setScaleX and setScaleY in setScalingFactor grow
        // the view from its origin, so its position stays fixed while it scales.
        setPivotX(0);
        setPivotY(0);
    }

    public WebviewOverlay getFolioOverlay() { return _overlay; }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();
        _tracker.trackStop();
    }

    @Override
    public Overlay getData () {
        return _overlay;
    }

    @Override
    public Article getArticle () {
        return _article;
    }

    @Override
    public void scrollBy (int x, int y) {
        // Scrolling is ignored while the shared gesture detector reports a scale gesture in
        // progress, so a pinch does not also pan the page; scrollTo below follows the same rule.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo (int x, int y) {
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }


    @Override
    public void setViewportWhenScaled(Rect focus, boolean thumbnail){
        //Stub
    }

    @Override
    public void setScalingFactor(float baseScalingFactor, float currentScale, Rect focus, boolean thumbnail) {
        super.setScalingFactor(baseScalingFactor, currentScale, focus, thumbnail);

        final float tmp_LocalScalingFactor = _localScalingFactor;
        // The local factor is the current scale relative to the base; for example, base 2.0 and
        // current 3.0 give 1.5. The field starts at 0, so the first call with a nonzero ratio
        // applies the scale.
        _localScalingFactor = (currentScale / baseScalingFactor);

        if (Float.compare(_localScalingFactor, tmp_LocalScalingFactor) != 0) {
            this.setScaleX(_localScalingFactor);
            this.setScaleY(_localScalingFactor);


            if (getLayoutParams() != null) {
                // The original size is captured only while the stored value is below 1, so the
                // first positive layout size is kept and the writes below do not feed back into
                // it.
                if (_origHeight < 1) {
                    _origHeight = getLayoutParams().height;
                }
                if (_origWidth < 1) {
                    _origWidth = getLayoutParams().width;
                }
                // Dividing by the factor offsets the view scale: with height 300 and factor 1.5
                // the layout height becomes 200, which the 1.5 scale draws back at 300 pixels.
                getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }



        }

    }
}
