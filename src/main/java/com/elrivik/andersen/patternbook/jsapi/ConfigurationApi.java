/*
 * Gives the JavaScript layer basic application details and answers whether a URL can be opened on
 * the device. getInitJson sends the application ID, marketing version and viewer version once.
 * call handles the asynchronous canOpenURL request by sending the caller's callbackId back with a
 * boolean answer through sendUpdate.
 */
package com.elrivik.andersen.patternbook.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API for use with the Javascript configurationService layer
 *
 */
public class ConfigurationApi extends JsApiService {

    private DeviceUtils _deviceUtils;
	/**
	 * Decides whether something on the device can handle a parsed URI. It is used only by
	 * canUrlBeOpened.
	 */
	private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
        _deviceUtils  = deviceUtils;
		_externalIntentHandler = externalIntentHandler;
    }

    /**
     *
     * @return "configurationService"
     */
    @Override
    public String getName() {
        return "configurationService";
    }

    /**
     * {@inheritDoc}
     *
     * Gets the basic application information
     */
    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject update = new JSONObject();
            json.put("path", this.getName());
            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            // The viewer version comes from a static on MainApplication, not from DeviceUtils.
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
            json.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }

        return json;
    }

    /**
     * {@inheritDoc}
     * @param jsApiAction An object representing the action to execute in the JsApiService
     */
    @Override
    protected void call(JsApiAction jsApiAction) {
        try {
            JSONObject data = jsApiAction.data;
            String method = data.getString("method");
            // canOpenURL is the only supported method. Other methods are logged and get no reply.
            if (method.equals("canOpenURL")) {
                String url = data.getString("url");
                // Both url and callbackId must be present, or getString throws and the catch logs
                // it. If either value is empty, the method returns quietly with no reply.
                String callbackId = data.getString("callbackId");

                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
                    JSONObject json = new JSONObject();
                    JSONObject update = new JSONObject();

                    // callbackId is sent back unchanged so JS can match this reply to its pending
                    // request. The reply carries no path.
                    update.put("callbackId", callbackId);
                    update.put("urlCanBeOpened", canUrlBeOpened(url));
                    json.put("update",update);

                    sendUpdate(json);
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }

        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

	/**
	 * Any exception from parsing or from the handler is swallowed and reported as false, so a
	 * malformed URL just gets the answer false.
	 */
	private boolean canUrlBeOpened(String url) {
        boolean urlCanBeOpened = false;
        try{
			Uri uri = Uri.parse(url);
			urlCanBeOpened = _externalIntentHandler.canHandleUri(uri);
		}catch(Exception e){}
		return urlCanBeOpened;
	}
}
