package com.elrivik.andersen.patternbook.analytics.overlays.monitors;

import com.elrivik.andersen.patternbook.analytics.AnalyticsEventHelper;
import com.elrivik.andersen.patternbook.analytics.TrackEvent;
import com.elrivik.andersen.patternbook.analytics.TrackEventType;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.signal.Signal;

/**
 * Monitors video overlays and builds video milestone events from their start events.
 */
public class VideoOverlayMonitor extends OverlayStopMonitor {

    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    public TrackEvent updateEventFromStart(TrackEvent event) {
        if (event.overlayType == OverlayType.VIDEO) {
            if (_overlayStartEvents.containsKey(event.overlayName)) {
                event.engagementType = _overlayStartEvents.get(event.overlayName).engagementType;
            }
        }

        return event;
    }

    /**
     * Gets the video milestone event.
     * Will use original video-start event as the skeleton.
     *
     * @param overlayName    The video overlay id to find milestone event for.
     * @param milestoneEvent The type of milestone event to reuse in the new generated event
     * @return The milestone event to track to analytics
     */
    public TrackEvent getMilestoneVideoEvent(String overlayName, TrackEventType milestoneEvent) {
        TrackEvent trackEvent;

        if (!_overlayStartEvents.containsKey(overlayName)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayName);
            trackEvent = null;
        } else {
            // Reuse video start event to keep the overlays index info
            trackEvent = _overlayStartEvents.get(overlayName);
            trackEvent.eventTypes.clear();
            trackEvent.eventTypes.add(milestoneEvent);

            // Update the tracked event with screen orientation and network fields
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(trackEvent, trackEvent);
        }

        return trackEvent;
    }
}
