package com.elrivik.andersen.patternbook.analytics.overlays.monitors;

import com.elrivik.andersen.patternbook.analytics.TrackEvent;
import com.elrivik.andersen.patternbook.analytics.TrackEventType;
import com.elrivik.andersen.patternbook.signal.Signal;

/**
 * Monitor a queue of audio overlays.
 *
 * Besides the overlay start and stop events, an audio-started event is dispatched when a new
 * audio overlay is monitored and an audio-stopped event when it is stopped.
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {

    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent event) {
        boolean isNewOverlay = !isOverlayMonitored(event.overlayName);

        super.monitorOverlayStarted(event);

        if (isNewOverlay) {
            TrackEvent audioStartedEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(audioStartedEvent);
        }
    }

    @Override
    public void dispatchOverlayStoppedEvent(String currentStoppingOverlay, TrackEvent currentEvent) {
        TrackEvent eventToSendStopOn = _overlayStartEvents.get(currentStoppingOverlay);

        super.dispatchOverlayStoppedEvent(currentStoppingOverlay, currentEvent);

        if (eventToSendStopOn != null) {
            TrackEvent audioStoppedEvent = TrackEvent.duplicateEventWithAllProperties(eventToSendStopOn, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(audioStoppedEvent);
        }
    }
}
