/*
 * Exposes analytics settings to JavaScript under the "settingsService" path. getInitJson() reports
 * the current tracking state. call() handles the "displaySettingsDialog" request by opening the
 * settings screen. onActivate() subscribes to the tracker's enabled signal so that later changes
 * are pushed to the page as "analytics" updates.
 */
package com.elrivik.andersen.patternbook.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.settings.SettingsActivity;
import com.elrivik.andersen.patternbook.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService {

    /**
     * Source of the tracking flag and its change signal; set once by the constructor.
     */
    private TrackerService _trackerService;
    /**
     * Stays null until onActivate() creates and registers it.
     */
    private Signal.Handler<Boolean> _changeHandler = null;

    @Override
    public String getName() {
        return "settingsService";
    }

    @Inject
    public SettingsApi(TrackerService trackerService) {
        _trackerService = trackerService;
    }

    /**
     * Builds {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":<tracker
     * flag>,"isSupported":true}}}}. If any put fails, it logs the error and returns null instead
     * of a partial object.
     */
    @Override
    protected JSONObject getInitJson() {
        JSONObject eventJson = null;
        try {
            eventJson = new JSONObject();
            JSONObject initJson = new JSONObject();
            eventJson.put("path", getName());

            JSONObject analyticsJson = new JSONObject();
            analyticsJson.put("isEnabled", _trackerService.getTrackerEnabled());
            analyticsJson.put("isSupported", true);

            JSONObject analyticsInitJson = new JSONObject();
            analyticsInitJson.put("update", analyticsJson);

            initJson.put("analytics", analyticsInitJson);
            eventJson.put("update", initJson);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            eventJson = null;
        }
        return eventJson;
    }

    /**
     * Reads the "method" string from the action data. A missing key throws JSONException, which is
     * logged as a warning. Any other method name is only logged.
     */
    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");

            if (method.equals("displaySettingsDialog")) {
                Activity activity = MainApplication.getCurrentActivity();
                Intent intent = new Intent(activity, SettingsActivity.class);
                // Brings an existing SettingsActivity to the front rather than stacking a new
                // copy. The result is requested with request code 0.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(intent, 0);
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Each change of the tracker flag sends
     * {"path":"settingsService","update":{"isEnabled":<flag>}} through sendUpdate with the
     * "analytics" key. A JSON failure is logged and nothing is sent.
     */
    @Override
    public JSONObject onActivate() {
        _changeHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean enabled) {
                JSONObject eventJson = new JSONObject();
                JSONObject updateJson = new JSONObject();

                try {
                    eventJson.put("path", SettingsApi.this.getName());
                    updateJson.put("isEnabled", enabled);
                    eventJson.put("update", updateJson);

                    SettingsApi.this.sendUpdate(eventJson, "analytics");
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _trackerService.getTrackerEnabledSignal().add(_changeHandler);

        // The base class decides what JSON activation returns.
        return super.onActivate();
    }
}
