/*
 * Serves the javascript "dialogService" bridge object. getInitJson gives the bridge the path it
 * registers under. call reads "method" and "url" from the action data and acts on the method:
 * "open" starts WebViewActivity from the current activity, and "openExternal" passes the parsed
 * URI to the ExternalIntentHandler. Unknown methods and missing keys are logged as warnings and
 * nothing is thrown back to the caller.
 */
package com.elrivik.andersen.patternbook.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.WebViewActivity;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge that represents the javascript object 'dialogService'.
 *
 * Opens urls requested by javascript, either in the WebViewActivity or externally.
 *
 */

@Singleton
public class DialogApi extends JsApiService {

    /**
     * Set once by the constructor and used only by the "openExternal" branch.
     */
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler)
    {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson()
    {
        // Stays null when building the JSON fails, so callers must accept a null init object.
        JSONObject initJson = null;

        try {
            initJson = new JSONObject();

            initJson.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;

    }

    @Override
    protected void call(JsApiAction action) {

        try {

            // getString throws JSONException when a key is missing, so "method" and "url" are both
            // required for every method, and a call without a url is dropped with a warning.
            String method = action.data.getString("method");
            String url = action.data.getString(("url"));

            if(method.equals("open"))
            {
                openUrl(url);
            }
            else if (method.equals("openExternal"))
            {
                // Uri.parse does no validation; whatever string javascript sent is handed on as a
                // URI.
                _externalIntentHandler.handleUri(Uri.parse(url));
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }

        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }

    }


    /**
     * Opens the specified url in the WebViewActivity.
     * Will open the url in the current running activity.
     *
     * @param url
     */
    private void openUrl(String url)
    {
        // The activity comes from application-wide state; when it is null the request is logged
        // and dropped.
        Activity currentActivity = MainApplication.getCurrentActivity();

        if(currentActivity != null)
        {
            Intent intent = new Intent(currentActivity, WebViewActivity.class);
            intent.putExtra("url",url);

            // REORDER_TO_FRONT brings an existing WebViewActivity in the task to the front instead
            // of stacking a second one, so the url extra then arrives as a new intent to that
            // instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            currentActivity.startActivity(intent);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
