/*
 * Holds one analytics hit as a mutable set of public fields that callers fill in directly, plus
 * the list of event types it reports. getEventsString turns that list into comma-separated event
 * keys and adds a purchase marker for purchase events, and getName gives the first type's display
 * name. The two static duplicate methods build a new event of a different type from an existing
 * one. It inherits either the shared session and device fields or nearly every field of the source
 * event.
 */
package com.elrivik.andersen.patternbook.analytics;

import android.app.Activity;

import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

/**
 * Representation of an analytics event.
 */
public class TrackEvent {
    /**
     * A list of events associated with this event. Most events will only have one, but some will have multiple.
     */
    public List<TrackEventType> eventTypes = new LinkedList<TrackEventType>();

    public String publicationId;
    public String visitorId;
    public String segmentId;
    public String folioFulfillmentId;
    public String stackId;
    public String screenId;
    public String contentTitle;
    public String contentType;
    public String videoName;
    /**
     * Starts at -1, while videoLength and videoOffset start at 0; only the all-properties copy
     * carries it over.
     */
    public double videoTimePlayed = -1;
    public double videoLength;
    public double videoOffset;
    public String overlayName;
    public OverlayType overlayType;
    public String adTitle;
    public String url;
    public UrlDestination urlDestination;
    public String stackTitle;
    public String currencyCode;
    /**
     * Defaults to one unit per event; the basic copy leaves a new event at 1.
     */
    public int units = 1;
    public String price;
    public String productId;
    public ViewerType viewerType;
    public String charSet;
    public String folioName;
    public String activityClassName;
    public boolean isChangingConfigurations;
    public String broker;
    public String osVersion;
    public String applicationVersion;
    public String viewerVersion;
    public AnalyticsFolioDownloadPathingState downloadState;
    public AnalyticsOrientation orientation;
    public AnalyticsFolioDownloadErrorType errorType;
    public String sharingMode;
    public AnalyticsMarketPlace marketplace;
    /**
     * Holds a reference to an Android Activity; neither duplicate method copies it.
     */
    public Activity activity;
    public NetworkStatus networkStatus;
    public String eventContext;
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;
    public AnalyticsMarketPlace distributionChannel;
    public String startupSource;
    public PurchaseType purchaseType;
    public String pushNotificationId;
    public EngagementType engagementType;
    public String subscriberId;
    public String subscriberType;
    public String reportSuiteId;
    public String trackerServer;
    public String pushNotificationType;
    public SupportedOrientations folioSupportedOrientations;
    public LayoutType folioLayoutType;
    public String triggeringOverlayId;
    public OverlayType triggeringOverlayType;
    public String downloadSource;

    /**
     * The given type becomes the first entry of eventTypes, which getName reads back.
     */
    public TrackEvent(TrackEventType e) {
        eventTypes.add(e);
    }

    /**
     * Returns a comma-separated string of all event ids associated with this event. If an event is of type FOLIO_PURCHASE_START
     * or FOLIO_PURCHASE_COMPLETE, it will also return purchase in the string.
     * @return "event#,event#,purchase"
     */
    public String getEventsString() {
        StringBuffer sb = new StringBuffer();
        boolean isPurchaseEvent = false;
        // Each key is followed by a comma, so after the loop the buffer ends in one whenever at
        // least one type is present.
        for (TrackEventType event : eventTypes) {
            sb.append(event.getKey());
            sb.append(",");
            if(event == TrackEventType.FOLIO_PURCHASE_START || event == TrackEventType.FOLIO_PURCHASE_COMPLETE) {
                isPurchaseEvent = true;
            }
        }
        // Without a purchase type the trailing comma is dropped, so APP_START then
        // FOLIO_CONTENT_VIEW gives "event1,event2". With one the comma is kept and "purchase" is
        // appended, so FOLIO_PURCHASE_COMPLETE alone gives "event7,purchase".
        if (!isPurchaseEvent) {
            // Removes the last comma.
            sb.deleteCharAt(sb.length() - 1);
        } else {
            sb.append("purchase");
        }
        return sb.toString();
    }

    /**
     *
     * @return the first event type
     */
    public String getName()
    {
        // Uses TrackEventType.toString, which is the display name, so an event built with
        // APP_START returns "App Startup".
        return eventTypes.get(0).toString();
    }

    /**
     * This constructs a Track Event with the basic properties of the provided event, but with a new event type.
     *
     * @param e
     *            the TrackEvent to duplicate with a new type.
     * @param type
     *            the event type
     * @return a TrackEvent
     */
    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent e, TrackEventType type) {
        // The copy starts with only the new type in eventTypes; the source's other types are not
        // carried over.
        TrackEvent newEvent = new TrackEvent(type);
        // Only identity, version, device, network, store and reporting fields are copied. Folio,
        // content, video, purchase and custom fields stay at their field defaults.
        newEvent.publicationId = e.publicationId;
        newEvent.segmentId = e.segmentId;
        newEvent.visitorId = e.visitorId;
        newEvent.viewerVersion = e.viewerVersion;
        newEvent.applicationVersion = e.applicationVersion;
        newEvent.osVersion = e.osVersion;
        newEvent.orientation = e.orientation;
        newEvent.networkStatus = e.networkStatus;
        newEvent.distributionChannel = e.distributionChannel;
        newEvent.marketplace = e.marketplace;
        newEvent.viewerType = e.viewerType;
        newEvent.currencyCode = e.currencyCode;
        newEvent.charSet = e.charSet;
        newEvent.reportSuiteId = e.reportSuiteId;
        newEvent.trackerServer = e.trackerServer;
        return newEvent;
    }

    /**
     * Like {@link #duplicateEventWithBasicProperties(TrackEvent, TrackEventType)}, but also copies the folio,
     * content, video, purchase, custom and push notification properties.
     */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent e, TrackEventType type) {
        // Reuses the basic copy and then layers the remaining fields on top. activity,
        // activityClassName and isChangingConfigurations are still not copied and stay null or
        // false.
        TrackEvent newEvent = duplicateEventWithBasicProperties(e,type);
        newEvent.folioFulfillmentId = e.folioFulfillmentId;
        newEvent.stackId = e.stackId;
        newEvent.screenId = e.screenId;
        newEvent.contentTitle = e.contentTitle;
        newEvent.overlayName = e.overlayName;
        newEvent.overlayType = e.overlayType;
        newEvent.eventContext = e.eventContext;
        newEvent.folioName = e.folioName;
        newEvent.adTitle = e.adTitle;
        newEvent.contentType = e.contentType;
        newEvent.stackTitle = e.stackTitle;
        newEvent.purchaseType = e.purchaseType;
        newEvent.subscriberId = e.subscriberId;
        newEvent.subscriberType = e.subscriberType;
        newEvent.errorType = e.errorType;
        newEvent.downloadState = e.downloadState;
        newEvent.sharingMode = e.sharingMode;
        newEvent.videoName = e.videoName;
        newEvent.url = e.url;
        newEvent.urlDestination = e.urlDestination;
        newEvent.videoLength = e.videoLength;
        newEvent.videoOffset = e.videoOffset;
        newEvent.broker = e.broker;
        newEvent.price = e.price;
        newEvent.custom1 = e.custom1;
        newEvent.custom2 = e.custom2;
        newEvent.custom3 = e.custom3;
        newEvent.custom4 = e.custom4;
        newEvent.custom5 = e.custom5;
        newEvent.custom6 = e.custom6;
        newEvent.custom7 = e.custom7;
        newEvent.custom8 = e.custom8;
        newEvent.custom9 = e.custom9;
        newEvent.custom10 = e.custom10;
        newEvent.startupSource = e.startupSource;
        newEvent.pushNotificationId = e.pushNotificationId;
        newEvent.engagementType = e.engagementType;
        newEvent.pushNotificationType = e.pushNotificationType;
        newEvent.downloadSource = e.downloadSource;
        newEvent.productId = e.productId;
        // These assignments replace the defaults of 1 and -1 that the basic copy left in place.
        newEvent.units = e.units;
        newEvent.videoTimePlayed = e.videoTimePlayed;
        newEvent.folioLayoutType = e.folioLayoutType;
        newEvent.folioSupportedOrientations = e.folioSupportedOrientations;
        newEvent.triggeringOverlayId = e.triggeringOverlayId;
        newEvent.triggeringOverlayType = e.triggeringOverlayType;
        return newEvent;
    }

}
