package com.elrivik.andersen.patternbook.analytics.overlays;

import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.model.Article;

/**
 * Tracking events for Video overlay.
 */
public class VideoOverlayTracker extends OverlayTracker {
    private boolean _shouldSendVideoStart;

    public VideoOverlayTracker(Overlay videoOverlay, Article article) {
        super(videoOverlay, article, OverlayType.VIDEO);
        _shouldSendVideoStart = true;
    }

    /**
     * Track video playback starts.
     * Will only fire on first call pr playback
     *
     * @param length The length of the video
     */
    public void trackVideoStart(int currentPlayHeadPosition, int length) {
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, currentPlayHeadPosition, length);
        }
    }

    /**
     * Track video playback stops.
     */
    public void trackVideoStop(int currentPlayHeadPosition) {
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, currentPlayHeadPosition);
    }

    /**
     * Track video playback pause.
     */
    public void trackVideoPause(int currentPlayHeadPosition) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, currentPlayHeadPosition);
    }

    /**
     * Track video playback resume.
     */
    public void trackVideoResume(int currentPlayHeadPosition) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, currentPlayHeadPosition);
    }
}
