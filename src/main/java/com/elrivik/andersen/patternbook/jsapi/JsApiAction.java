/*
 * Holds one action received from javascript; the constructor requires "action", "path" and "data"
 * and throws JSONException if any is missing.
 */
package com.elrivik.andersen.patternbook.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates an action received from javascript.
 *
 */

public class JsApiAction {

    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject actionJson) throws JSONException {

        action = actionJson.getString("action");
        path = actionJson.getString("path");
        data = actionJson.getJSONObject("data");

    }

    public String getDestination() {
        // Returns the text before the first dot, for example "dialogService" from
        // "dialogService.open", or the whole path when it has no dot.
        return _pathPattern.split(path)[0];
    }
}
