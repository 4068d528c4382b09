package com.elrivik.andersen.patternbook.analytics.overlays.monitors;

import com.elrivik.andersen.patternbook.analytics.AnalyticsEventHelper;
import com.elrivik.andersen.patternbook.analytics.EngagementType;
import com.elrivik.andersen.patternbook.analytics.TrackEvent;
import com.elrivik.andersen.patternbook.analytics.TrackEventType;
import com.elrivik.andersen.patternbook.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for monitoring an inner overlay's stack.
 * <p/>
 * Auto-starting a type of overlay will activate multiple overlays all needing to be stopped when
 * the triggering overlay is stopped.
 * This monitor will keep track of created overlay events that requires a stop event and provide
 * methods for injecting them into the event queue
 */
public class OverlayStopMonitor {
    /**
     * The event handler responsible for the end-result of dispatching the event
     */
    protected Signal.Handler<TrackEvent> _handler;

    /**
     * Overlay-start events that have not been stopped.
     * Key is overlay name. Values are TrackEvents
     */
    protected Map<String, TrackEvent> _overlayStartEvents;

    /**
     * Name of the overlay whose stop event we currently are in the process of dispatching
     */
    private String _currentOverlayBeingStopped;

    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
        _handler = handler;
        _overlayStartEvents = new HashMap<String, TrackEvent>();
    }

    public boolean isOverlayMonitored(String overlayName) {
        return _overlayStartEvents.containsKey(overlayName);
    }

    public boolean shouldSendOverlayStop(String overlayName) {
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
    }

    /**
     * Dispatch overlay-stop events for all overlays that has been started.
     *
     * @param currentEvent The currently responsible event being dispatched.
     */
    public void dispatchOverlayStoppedEvents(TrackEvent currentEvent) {
        String[] overlays = _overlayStartEvents.keySet().toArray(new String[0]);    /* Clone keys to avoid concurrent modification */

        /*
         * Create stopped events for the inner overlays not stopped yet, using the currently
         * triggering event as base
         */
        for (String overlayToStop : overlays) {
            dispatchOverlayStoppedEvent(overlayToStop, currentEvent);
        }
    }

    /**
     * Add an overlays start event to monitor until it is stopped.
     *
     * @param event The overlays start event, note it will be reused with updated properties when
     *              stopping it again.
     */
    public void monitorOverlayStarted(TrackEvent event) {
        if (!isOverlayMonitored(event.overlayName)) {
            _overlayStartEvents.put(event.overlayName, event);
        }
    }

    /**
     * Stop a monitored overlay.
     * This will reuse the overlays start event dispatching a new one built of the old one
     *
     * @param event An overlay stop event that stopped one of the monitored overlays,
     */
    public void monitorOverlayStopped(TrackEvent event) {
        if (isOverlayMonitored(event.overlayName)) {
            dispatchOverlayStoppedEvent(event.overlayName, event);
        }
    }

    /**
     * Update a stopped overlay event and dispatch it.
     * This will reuse the before stored overlay-start event and update relative fields
     * (network, orientation and stop event type)
     *
     * @param overlayToStop OverlayId to be stopped
     * @param stopTrigger   The overlay-stop event that triggered the stop of the inner overlay
     */
    protected void dispatchOverlayStoppedEvent(String overlayToStop, TrackEvent stopTrigger) {
        TrackEvent innerOverlayStartEvent = _overlayStartEvents.get(overlayToStop);

        if (innerOverlayStartEvent != null) {
            // Updating the event type
            innerOverlayStartEvent.eventTypes.clear();
            innerOverlayStartEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            // updating screen Orientation and data Connection before sending the stopped event
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(innerOverlayStartEvent, stopTrigger);

            _overlayStartEvents.remove(overlayToStop);

            /*
             * Update _currentOverlayBeingStopped field so it can be used for testing identity of
             * the stopped overlay
             */
            _currentOverlayBeingStopped = overlayToStop;
            _handler.onDispatch(innerOverlayStartEvent);
            // reset the value back to null when the overlay is finally stopped
            // 'shouldSendOverlayStop' can be used only during dispatching of a Stop event
            _currentOverlayBeingStopped = null;
        }
    }

    /**
     * Return the engagement type for an active monitored overlay.
     *
     * @param overlayName The overlay name to check for active start event
     * @return Engagement type (AutoStart, UserInitiated)
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(final String overlayName) {
        EngagementType type = null;
        TrackEvent startAudioEventForOverlay = _overlayStartEvents.get(overlayName);
        if (startAudioEventForOverlay != null) {
            type = startAudioEventForOverlay.engagementType;
        }
        return type;
    }
}
