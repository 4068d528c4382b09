package com.elrivik.andersen.patternbook.analytics.overlays;

import android.graphics.Rect;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.EngagementType;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.model.Article;

import javax.inject.Inject;

/**
 * Class that wraps tracking of overlay engagement and common overlay properties
 * like name, stackIndex, screenIndex & type.
 * <p/>
 * All tracker classes must extend from this class
 */
public class OverlayTracker {

    /**
     * Id of the current trackable overlay
     */
    protected String _overlayName;

    /**
     * Overlay Type of the current tracked overlay.
     * See OverlayType enum for list of all available types.
     */
    protected OverlayType _overlayType;

    /**
     * The current tracking instance of the parent overlays.
     * See setParent() how child overlay parent instances are injected.
     */
    protected OverlayTracker _parent;

    /**
     * The current tracked overlays stack index within the article.
     * The stack index is used with the screen index to identify an exact position
     * for instance, vertically scrolling articles.
     */
    protected int _stackIndex;

    /**
     * Index of the trackable overlay's position on screen.
     * The index starts at 0 and represents the page.
     * It is -1 when the overlay bounds are unknown and stays 0 for smoothscrolling articles.
     */
    protected int _screenIndex;


    @Inject
    protected TrackerService _trackerService;

    @Inject
    FolioViewUtils _folioViewUtils;

    protected boolean _ownTrackingEnabled;


    public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType) {
        _overlayName = overlay.id;
        _overlayType = overlayType;
        _ownTrackingEnabled = true;
        _stackIndex = article.getIndex();

        MainApplication.getApplication().getApplicationGraph().inject(this);
        _screenIndex = computeScreenIndex(overlay, article);
    }

    protected int computeScreenIndex(Overlay overlay, Article article) {
        final int FIRST_SCREEN_VALUE = 0;
        final int ERROR_SCREEN_VALUE = -1;

        int screenIndex = FIRST_SCREEN_VALUE;

        // we don't care about the screen index if it is a smoothscrolling article.
        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
            Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());

            if (overlayBounds == null) {
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
                screenIndex = ERROR_SCREEN_VALUE;

            } else {
                screenIndex = _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.VERTICAL
                        ? overlayBounds.centerY() / dimension.height      // compute page index from centerY for vertical scrolling articles
                        : overlayBounds.centerX() / dimension.width;      // compute page index from centerX for horizontal paging articles
            }
        }

        return screenIndex;
    }

    /**
     * Track a trackable overlay view.
     */
    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    protected void trackUserInitiatedStartTriggeredByInnerOverlay(final String innerOverlayName, final OverlayType innerOverlayType) {
        doOwnTrackStart(false, innerOverlayName, innerOverlayType);

        if (_parent != null) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(innerOverlayName, innerOverlayType);
        }
    }

    /**
     * Track a trackable overlay start event
     *
     * @param autoStarted true if the overlay was started automatically, false if user initiated
     */
    public void trackStart(boolean autoStarted) {
        doOwnTrackStart(autoStarted, null, null);

        // Tell parent holding overlays that this is a start event for one of their child overlays
        if (_parent != null && ! autoStarted) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    protected void doOwnTrackStart(boolean autoStarted, final String triggeringOverlayName, final OverlayType triggeringOverlayType) {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex,
                    autoStarted ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED,
                    triggeringOverlayName, triggeringOverlayType);
        }
    }

    /**
     * Track a trackable overlay stop event
     */
    public void trackStop() {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    public void setParent(OverlayTracker parent) {
        _parent = parent;
    }

    /**
     * Can be set to false to avoid doubling up tracks when the parents does not have anything extra to add in them
     */
    public void setOwnTrackingEnabled(boolean enabled) {
        _ownTrackingEnabled = enabled;
    }
}
