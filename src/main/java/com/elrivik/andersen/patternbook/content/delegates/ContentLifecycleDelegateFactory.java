/*
 * Builds the HTML asset and web overlay lifecycle delegates, whose constructors are
 * package-private, and is itself injected as a singleton. Each method hands its arguments straight
 * to a constructor and returns a new delegate on every call.
 */
package com.elrivik.andersen.patternbook.content.delegates;

import com.elrivik.andersen.patternbook.content.HtmlAssetView;
import com.elrivik.andersen.patternbook.content.LoadPriority;
import com.elrivik.andersen.patternbook.content.overlays.web.WebOverlayView;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the lifecycle delegates of this package.
 */
@Singleton
public class ContentLifecycleDelegateFactory {

    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
    }

    /**
     * autoStartDelayMS becomes the delegate's autoStartDelay; a value of 0 together with
     * shouldAutoStart makes the overlay load eagerly.
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelayMS, Executor executorService, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelayMS, executorService, activityLifecycleService, signalFactory);
    }
}
