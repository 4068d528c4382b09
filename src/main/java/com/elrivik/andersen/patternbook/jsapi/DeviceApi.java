/*
 * Reports device identity, platform, purchasing availability and connectivity to the JavaScript
 * layer. getInitJson sends a full snapshot once. onActivate then subscribes to the network-changed
 * signal, so each later connectivity change pushes only isOnline and networkType through
 * sendUpdate.
 */
package com.elrivik.andersen.patternbook.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.NetworkType;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSApiService implementation which provides various device-specific utilities and platform controls to
 * the JS layer.
 *
 */
@Singleton
public class DeviceApi extends JsApiService {

    /**
     * Supplies the device name and the device ID. The ID is used for both deviceId and
     * omnitureVisitorId.
     */
    DeviceUtils _deviceUtils;
    /**
     * Consulted only to test whether a purchasing service exists.
     */
    PurchasingServiceFactory _purchasingServiceFactory;

    NetworkUtils _networkUtils;
    /**
     * Null until onActivate creates it and registers it with the network signal.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

    /**
     * A constructor called by dagger dependencies injection framework
     *
     * @param deviceUtils A utility class which provides access to device information
     * @param networkUtils A utility class which provides access to network information
     * @param purchasingServiceFactory A utility class which provides access to in-app-purchasing
     */
    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    /**
     *
     * @return "deviceService"
     */
    @Override
    public String getName() {
        return "deviceService";
    }

    /**
     * Returns the current device state:
     * <ul>
     *     <li>{@literal update.deviceId} the device identification string</li>
     *     <li>{@literal update.os} the device operating system and version</li>
     *     <li>{@literal update.deviceName} the device model description</li>
     *     <li>{@literal update.isPurchasingEnabled} IF true the platform is provisioned for in-app-purchasing</li>
     *     <li>{@literal update.isOnline} IF true, the device is currently online</li>
     *     <li>{@literal update.networkType} The current network type</li>
     *     <li>{@literal update.omnitureVisitorId} the device identification string</li>
     * </ul>
     *
     * @return The JSON object representing initialisation action to be called in the JS layer
     */
    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;

        try {
            json = new JSONObject();

            JSONObject update = new JSONObject();

            json.put("path", this.getName());
            update.put("deviceId", _deviceUtils.getDeviceId());
            // Built from the platform release string; for example, release 4.4 becomes "Android
            // 4.4".
            update.put("os", "Android " + Build.VERSION.RELEASE);
            update.put("deviceName", _deviceUtils.getDeviceName());
            // True exactly when the factory returns a non-null purchasing service at the time of
            // this call.
            update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null );
            update.put("isOnline", _networkUtils.isOnline());
            // Taken from the current NetworkInfo at init time. Later changes come from the signal
            // handler instead.
            update.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // Same value as deviceId.
            update.put("omnitureVisitorId", _deviceUtils.getDeviceId());
            json.put("update", update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    /**
     * {@inheritDoc}
     * Detects changes in network status and updates correspondingly.
     *
     * @return the result of the base activation
     */
    @Override
    public JSONObject onActivate() {

        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {

            @Override
            public void onDispatch(NetworkInfo networkInfo) {
                JSONObject json = new JSONObject();
                JSONObject update = new JSONObject();

                // A null NetworkInfo or a disconnected network counts as offline.
                boolean isOnline = networkInfo != null && networkInfo.isConnected();

                try {
                    // When offline, the type is set to UNKNOWN instead of asking NetworkType, so
                    // no type is derived from a disconnected network.
                    update.put("networkType", isOnline ?
                            NetworkType.getNetworkType(networkInfo).toString() :
                            NetworkType.UNKNOWN.toString());
                    update.put("isOnline", isOnline);
                    json.put("update", update);

                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

                // Change messages carry no path and only the two connectivity fields. The rest of
                // the snapshot is not sent again.
                sendUpdate(json);
            }
        };

        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        return super.onActivate();
    }
}
