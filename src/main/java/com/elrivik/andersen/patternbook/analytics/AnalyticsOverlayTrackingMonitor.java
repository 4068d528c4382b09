/*
 * Decides when analytics overlay stop events are sent. Overlay start events go by overlay type to
 * one stop monitor per type, while hyperlink starts, which never get a stop of their own, are kept
 * in a list. Content-view, app-close and folio-finishing events are checked against a remembered
 * folio position. Leaving the stack, changing screen in a horizontal layout, closing the app or
 * finishing the folio all flush stop events through the one handler shared by every monitor.
 * initWithHandler must run before any other call, because until then the monitors and the list are
 * null.
 */
package com.elrivik.andersen.patternbook.analytics;

import com.elrivik.andersen.patternbook.analytics.overlays.monitors.AudioOverlayMonitor;
import com.elrivik.andersen.patternbook.analytics.overlays.monitors.OverlayStopMonitor;
import com.elrivik.andersen.patternbook.analytics.overlays.monitors.VideoOverlayMonitor;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.signal.Signal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Monitor to decide when to send folio overlay stop events for overlays whose
 * start has been tracked.
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {
    /**
     * Null until initWithHandler runs, and also the flag that lets that method work only once: a
     * later call with a different handler is ignored.
     */
    private Signal.Handler<TrackEvent> _handler = null;
    /**
     * Hyperlink start events in arrival order. At each flush every entry is turned into a stop
     * event and sent, then the list is emptied. A hyperlink started twice is stored twice and so
     * is sent twice.
     */
    private List<TrackEvent> _startOnlyOverlayEvents;

    /**
     * Last folio, stack and screen seen. Its fields are all null after construction and after an
     * app close or folio finish, until an overlay start or a content view fills them again.
     */
    private FolioPosition _currentPosition = new FolioPosition();

    // Monitors for the overlay types that get stop events, one per type.
    //
    // Overlays that are "start only" (e.g. hyperlinks) are tracked separately via the
    // _startOnlyOverlayEvents list.
    private OverlayStopMonitor _slideshowMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    /**
     * Kept with its concrete type so that getVideoOverlayMonitor can hand it out to callers.
     */
    private VideoOverlayMonitor _videoMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    /**
     * Declared as OverlayStopMonitor but built as AudioOverlayMonitor, so any methods the audio
     * subclass overrides are the ones called through this field.
     */
    private OverlayStopMonitor _audioMonitor;

    /**
     * The injector builds the single instance with this empty constructor; no state exists until
     * initWithHandler is called.
     */
    @Inject
    public AnalyticsOverlayTrackingMonitor() {
    }

    public void initWithHandler(final Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            _handler = handler;
            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();
            _slideshowMonitor = new OverlayStopMonitor(handler);
            _videoMonitor = new VideoOverlayMonitor(handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(handler);
            _webMonitor = new OverlayStopMonitor(handler);
            _imageSequenceMonitor = new OverlayStopMonitor(handler);
            _audioMonitor = new AudioOverlayMonitor(handler);
        }
    }

    /**
     * Returns null if initWithHandler has not run yet.
     */
    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoMonitor;
    }

    /**
     * Records the start of an overlay with the monitor for its type. Hyperlink
     * starts are cached until their stop events are dispatched.
     */
    public void monitorOverlayStarted(TrackEvent event) {
        // Only fills the position when none is recorded. Later starts leave it alone, so a content
        // view on another stack still counts as a move and causes a flush.
        _currentPosition.setPositionIfNeeded(event);

        switch (event.overlayType) {
            case VIDEO:
                _videoMonitor.monitorOverlayStarted(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStarted(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStarted(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStarted(event);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStarted(event);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStarted(event);
                break;
            case HYPERLINK:
                // Hyperlinks have no monitor; their starts wait here until the next flush reuses
                // them as stop events.
                _startOnlyOverlayEvents.add(event);
                break;
            // Any other overlay type is neither tracked nor ever flushed.
            default:
                break;
        }
    }

    /**
     * Passes the stop of an overlay to the monitor for its type.
     */
    public void monitorOverlayStopped(TrackEvent event) {
        // Hyperlink stops fall through to default and are dropped, so the cached hyperlink start
        // is still sent at the next flush.
        switch (event.overlayType) {
            case VIDEO:
                _videoMonitor.monitorOverlayStopped(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStopped(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStopped(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStopped(event);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStopped(event);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStopped(event);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches stop events for the started overlays when the user moves to another
     * stack, or to another screen in a horizontal folio, and remembers the new position.
     */
    public void monitorContentView(TrackEvent event) {
        // a different stack ends all started overlays
        if (!_currentPosition.isSameStackAs(event)){
            // Example: position on stack A and an event from stack B, so stops are flushed, the
            // position moves to B, and the return skips the screen test. With no position
            // recorded, the null fields never equal the event's ids, so this branch is taken and
            // any cached starts are flushed.
            dispatchOverlayStoppedEvents(event);
            _currentPosition.setPositionFrom(event);
            return;
        }

        // on horizontal folios, a screen change ends them as well
        if (event.folioLayoutType == LayoutType.HORIZONTAL) {
            // On layouts other than horizontal, moving between screens of the same stack leaves
            // overlays running and keeps the stored screen as it was.
            if (!_currentPosition.isSameScreenAs(event)) {
                // Example: a horizontal folio moving from screen 1 to screen 2 of the same stack
                // flushes all stops and records screen 2.
                dispatchOverlayStoppedEvents(event);
                _currentPosition.setPositionFrom(event);
            }
        }
    }

    /**
     * Dispatches stop events for all started overlays and resets the current position.
     */
    public void monitorAppClose(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        // A new empty position, rather than the old one, makes the next start or content view
        // record a fresh position.
        _currentPosition = new FolioPosition();
    }

    /**
     * Dispatches stop events for all started overlays and resets the current position.
     */
    public void monitorFolioActivityIsFinishing(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        // Same reset as app close, so a reopened folio starts with no recorded position.
        _currentPosition = new FolioPosition();
    }

    /**
     * Returns whether the monitor for the event's overlay type tracks the overlay
     * named by overlayName. Other overlay types are never monitored.
     */
    public boolean isOverlayMonitored(TrackEvent event) {
        // Hyperlinks reach default and report false even while their starts are cached.
        switch (event.overlayType) {
            case VIDEO:
                return _videoMonitor.isOverlayMonitored(event.overlayName);
            case SLIDESHOW:
                return _slideshowMonitor.isOverlayMonitored(event.overlayName);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.isOverlayMonitored(event.overlayName);
            case WEBVIEW:
                return _webMonitor.isOverlayMonitored(event.overlayName);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.isOverlayMonitored(event.overlayName);
            case AUDIO:
                return _audioMonitor.isOverlayMonitored(event.overlayName);
            default:
                return false;
        }
    }

    /**
     * Returns whether a stop event should be sent for the overlay named by overlayName,
     * as decided by the monitor for its type. Other overlay types always get one.
     */
    public boolean shouldSendOverlayStop(TrackEvent event) {
        // Hyperlinks and every type without a monitor reach default and return true.
        switch (event.overlayType) {
            case VIDEO:
                return _videoMonitor.shouldSendOverlayStop(event.overlayName);
            case SLIDESHOW:
                return _slideshowMonitor.shouldSendOverlayStop(event.overlayName);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.shouldSendOverlayStop(event.overlayName);
            case WEBVIEW:
                return _webMonitor.shouldSendOverlayStop(event.overlayName);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.shouldSendOverlayStop(event.overlayName);
            case AUDIO:
                return _audioMonitor.shouldSendOverlayStop(event.overlayName);
            default:
                return true;
        }
    }

    /**
     * Looks up the engagement type of the overlay that triggered the event. A hyperlink
     * found among the cached start events counts as user initiated; null if none is found.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
        // Switches on the triggering overlay's type and id, not on the event's own overlay.
        switch (event.triggeringOverlayType) {
            case VIDEO:
                return _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case SLIDESHOW:
                return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case WEBVIEW:
                return _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case AUDIO:
                return _audioMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case HYPERLINK:
                // iterate over cached 'start-only' overlay events to see if the id matches anything
                for (TrackEvent startEvent : _startOnlyOverlayEvents) {
                    // Compares each cached start's overlayName with triggeringOverlayId, skipping
                    // null names. Example: a cached hyperlink "link1" and a trigger id "link1"
                    // give USER_INITIATED; with no match the loop ends, break is reached and the
                    // method returns null.
                    if (startEvent.overlayName != null && startEvent.overlayName.equals
                            (event.triggeringOverlayId)) {
                        return EngagementType.USER_INITIATED;
                    }
                }
                break;
            default:
                return null;
        }

        return null;
    }

    /**
     * Sends any remaining overlay stop events.
     */
    private void dispatchOverlayStoppedEvents(TrackEvent event) {
        // Each cached hyperlink start is reused as its own stop. Its event types are replaced by
        // FOLIO_OVERLAY_STOP alone, and network and orientation are copied from the triggering
        // event before it is dispatched.
        for (TrackEvent startEvent : _startOnlyOverlayEvents) {
            // update event with stop parameters
            startEvent.eventTypes.clear();
            startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, event);

            _handler.onDispatch(startEvent);
        }
        // Cleared after the loop rather than inside it, so the list is not changed while it is
        // being iterated, and a sent hyperlink is never sent again.
        _startOnlyOverlayEvents.clear();

        // Each typed monitor then sends its own pending stops, using the same triggering event.
        _slideshowMonitor.dispatchOverlayStoppedEvents(event);
        _videoMonitor.dispatchOverlayStoppedEvents(event);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(event);
        _webMonitor.dispatchOverlayStoppedEvents(event);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(event);
        _audioMonitor.dispatchOverlayStoppedEvents(event);
    }

    /**
     * Inner class holding the last position seen. A null folioFulfillmentId means no position has
     * been recorded.
     */
    private class FolioPosition {
        private String folioFulfillmentId;
        private String stackId;
        private String screenId;

        public boolean isSameStackAs(TrackEvent event) {
            // equals is called on the event's ids, so the stored fields may be null; a null stored
            // id compares as different and gives false.
            return (event.folioFulfillmentId.equals(folioFulfillmentId) &&
                    event.stackId.equals(stackId));
        }

        public boolean isSameScreenAs(TrackEvent event) {
            // Screen ids are compared first. A matching screen id on a different stack still
            // returns false.
            return event.screenId.equals(screenId) && isSameStackAs(event);
        }

        public void setPositionFrom(TrackEvent event) {
            folioFulfillmentId = event.folioFulfillmentId;
            stackId = event.stackId;
            screenId = event.screenId;
        }

        public void setPositionIfNeeded(TrackEvent event) {
            // only set when no position has been recorded yet
            if (folioFulfillmentId == null) {
                // Checking folioFulfillmentId alone is enough, because setPositionFrom always sets
                // all three fields together.
                setPositionFrom(event);
            }
        }
    }
}
