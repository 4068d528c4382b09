/*
 * Bridges analytics requests from the JavaScript layer to the native TrackerService. The JS side
 * gets only this service's path from getInitJson. After that, each call action carries a method
 * name and an event object, and the values in that event's variables are copied one by one into a
 * TrackerService call. The two purchase methods map to fixed purchase event types.
 * trackCustomEvent first looks up the event's analyticsEvent name with getCustomEventType and
 * tracks nothing when no type matches. If a required key is missing, the call ends with a logged
 * warning and nothing is tracked.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.analytics.PurchaseType;
import com.elrivik.andersen.patternbook.analytics.TrackEventType;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API for use with the Javascript analyticsService layer
 */

@Singleton
public class AnalyticsApi extends JsApiService {

    /**
     * Set once by the constructor. Every tracking request made in call goes through this one
     * TrackerService.
     */
    TrackerService _trackerService;

    /**
     * Constructor used by injection. The supplied TrackerService is kept for the lifetime of this
     * singleton.
     */
    @Inject
    AnalyticsApi(TrackerService trackerService) {
        _trackerService = trackerService;
    }

    /**
     *
     * @return "analyticsService"
     */
    @Override
    public String getName() {
        return "analyticsService";
    }

    /**
     * Analytics only sends its path on initialisation
     *
     * @return JSONObject holding the path, or null on a JSON error
     */
    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;

        try {
            json = new JSONObject();
            // The path equals getName(), so the JS layer receives only {"path":"analyticsService"}
            // with no update block, unlike the configuration and device services.
            json.put("path", this.getName());

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE,e);
            // Reset here so that a failure returns null instead of a partly filled object.
            json = null;
        }

        return json;
    }

    /**
     * Call Analytics library from JS
     *
     * @param jsApiAction the action whose data names the tracking method and event
     */
    @Override
    protected void call(JsApiAction jsApiAction) {

        try {
            JSONObject data = jsApiAction.data;
            // method, event and event.variables are all required. getString and getJSONObject
            // throw JSONException when a key is missing, which jumps to the catch and skips
            // tracking entirely.
            String method = data.getString("method");
            JSONObject event = data.getJSONObject("event");
            JSONObject variables = event.getJSONObject("variables");

            // Each optString lookup below gives an empty string for an absent variable, so a
            // sparse variables object still produces a full argument list. The start event passes
            // an empty string in the sixth position, where the complete event passes
            // purchasePrice.
            if (method.equals("trackPurchaseStart")) {
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START,
                        PurchaseType.fromString(variables.optString("entitlementCategory")),
                        variables.optString("productId"),
                        "",
                        variables.optString("folioManifestId"),
                        "",
                        null,
                        null,
                        variables.optString("screenId"),
                        variables.optString("stackId"),
                        variables.optString("stackTitle"),
                        variables.optString("customVariable1"),
                        variables.optString("customVariable2"),
                        variables.optString("customVariable3"),
                        variables.optString("customVariable4"),
                        variables.optString("customVariable5"),
                        variables.optString("customVariable6"),
                        variables.optString("customVariable7"),
                        variables.optString("customVariable8"),
                        variables.optString("customVariable9"),
                        variables.optString("customVariable10")
                );
            } else if (method.equals("trackPurchaseComplete")) {
                // Same argument layout as the start event, except that the sixth argument carries
                // purchasePrice from the variables.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE,
                        PurchaseType.fromString(variables.optString("entitlementCategory")),
                        variables.optString("productId"),
                        "",
                        variables.optString("folioManifestId"),
                        variables.optString("purchasePrice"),
                        null,
                        null,
                        variables.optString("screenId"),
                        variables.optString("stackId"),
                        variables.optString("stackTitle"),
                        variables.optString("customVariable1"),
                        variables.optString("customVariable2"),
                        variables.optString("customVariable3"),
                        variables.optString("customVariable4"),
                        variables.optString("customVariable5"),
                        variables.optString("customVariable6"),
                        variables.optString("customVariable7"),
                        variables.optString("customVariable8"),
                        variables.optString("customVariable9"),
                        variables.optString("customVariable10")
                );
            } else if (method.equals("trackCustomEvent")) {
                // The custom event name is read from the event object itself, not from variables.
                // For example, "analyticsEvent":"customEvent3" maps to CUSTOM_EVENT3.
                TrackEventType analyticEventType = getCustomEventType(event.optString("analyticsEvent"));
                // An unrecognised name gives null, and the request is dropped without any log
                // entry, unlike an unknown method.
                if (analyticEventType != null) {
                    // Custom events take no purchase type. The variables are passed starting with
                    // productId, in the same relative order used for purchases.
                    _trackerService.trackCustom(analyticEventType,
                            variables.optString("productId"),
                            variables.optString("folioManifestId"),
                            variables.optString("purchasePrice"),
                            variables.optString("screenId"),
                            variables.optString("stackId"),
                            variables.optString("stackTitle"),
                            variables.optString("customVariable1"),
                            variables.optString("customVariable2"),
                            variables.optString("customVariable3"),
                            variables.optString("customVariable4"),
                            variables.optString("customVariable5"),
                            variables.optString("customVariable6"),
                            variables.optString("customVariable7"),
                            variables.optString("customVariable8"),
                            variables.optString("customVariable9"),
                            variables.optString("customVariable10")
                    );
                }
            } else {
                // Unknown method names are only logged. Nothing is tracked and no reply is sent to
                // JS.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            // Reached when method, event or variables is missing or has the wrong type, and the
            // whole call is abandoned.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Maps an analyticsEvent name to one of ten custom event types by exact, case-sensitive
     * comparison. Only "customEvent1" through "customEvent10" are accepted; any other value,
     * including null, returns null.
     */
    private TrackEventType getCustomEventType(String analyticEvent) {
        TrackEventType analyticEventType = null;
        if (analyticEvent != null) {
            if (analyticEvent.equals("customEvent1")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT1;
            } else if (analyticEvent.equals("customEvent2")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT2;
            } else if (analyticEvent.equals("customEvent3")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT3;
            } else if (analyticEvent.equals("customEvent4")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT4;
            } else if (analyticEvent.equals("customEvent5")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT5;
            } else if (analyticEvent.equals("customEvent6")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT6;
            } else if (analyticEvent.equals("customEvent7")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT7;
            } else if (analyticEvent.equals("customEvent8")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT8;
            } else if (analyticEvent.equals("customEvent9")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT9;
            } else if (analyticEvent.equals("customEvent10")) {
                analyticEventType = TrackEventType.CUSTOM_EVENT10;
            }
        }

        return analyticEventType;
    }

}
