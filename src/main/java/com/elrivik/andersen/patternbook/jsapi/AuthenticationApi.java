/*
 * Publishes the device's sign-in state and token to the JavaScript layer, and lets JS ask for the
 * sign-in screen. getInitJson sends the current state once. onActivate then subscribes to the
 * provider's authentication signal, and also to its token signal when the provider is an
 * EntitlementService, so later changes are pushed through sendUpdate. Every message is built by
 * getUpdateJson, which reads the token and user name only from an EntitlementService and otherwise
 * falls back to empty strings.
 */
package com.elrivik.andersen.patternbook.jsapi;

import android.app.Activity;

import com.elrivik.andersen.patternbook.LibraryActivity;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API for use with the Javascript authenticationService layer
 */
@Singleton
public class AuthenticationApi extends JsApiService {

    /**
     * Source of the authentication state. When it is also an EntitlementService, it supplies the
     * token and user name as well.
     */
    private AuthenticationProvider _authenticationProvider;
    /**
     * Both handlers stay null until onActivate creates and registers them. The token handler stays
     * null when the provider is not an EntitlementService.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;

    /**
     * A constructor called by dagger dependencies injection framework.
     *
     * @param authenticationProvider A service which provides access to user authentication
     */
    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }

    /**
     * {@inheritDoc}
     *
     * @return "authenticationService"
     */
    @Override
    public String getName() {
        return "authenticationService";
    }

    /**
     * {@inheritDoc}
     *
     * Sets up handlers to detect authentication changes
     *
     * @return the result of the base activation
     */
    @Override
    public JSONObject onActivate() {
        // Each authentication change sends the new flag together with the current user name and
        // token. The message's path is null.
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isUserAuthenticated) {

                try {
                    JSONObject update = AuthenticationApi.this.getUpdateJson(null, isUserAuthenticated);
                    AuthenticationApi.this.sendUpdate(update);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };

        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        // Only an EntitlementService exposes a token-changed signal, so other providers never
        // produce token updates.
        if (_authenticationProvider instanceof EntitlementService) {
            _tokenChangedHandler = new Signal.Handler<String>() {
                @Override
                public void onDispatch(String token) {
                    try {
                        // The dispatched token value is not used. getTokenUpdateJson reads the
                        // token again from the service and sends it without an authentication
                        // flag.
                        JSONObject update = AuthenticationApi.this.getTokenUpdateJson(null);
                        AuthenticationApi.this.sendUpdate(update);

                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };

            EntitlementService entitlementService = (EntitlementService) _authenticationProvider;
            entitlementService.getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }

        return super.onActivate();
    }

    /**
     * Constructs a JSONObject containing the current authentication state of the device
     *
     * @return JSONObject containing current authentication
     */
    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;

        try {
            // Unlike the signal-driven updates, the initial message carries the service's path and
            // the authentication state as it is at this moment.
            json = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return json;
    }

    /**
     *
     * @param jsApiAction A JSApiAction whose data is tested and processed
     */
    @Override
    protected void call(JsApiAction jsApiAction) {
        try {
            JSONObject data = jsApiAction.data;
            String method = data.getString("method");

            // displaySignIn is the only method handled. Any other name is ignored without logging.
            if (method.equals("displaySignIn")) {
                // Nothing happens for a user who is already authenticated. The sign-in screen is
                // shown only when the current activity is a LibraryActivity.
                if (!_authenticationProvider.isAuthenticated()) {
                    Activity activity = MainApplication.getCurrentActivity();
                    if (activity instanceof LibraryActivity) {
                        final LibraryActivity currentActivity = (LibraryActivity) activity;
                        // showAuthentication is posted to the UI thread because Android allows
                        // view changes only on that thread, whatever thread call runs on.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentActivity.showAuthentication();
                            }
                        });
                    }
				}
			}
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Builds a token-only update. Passing a null flag makes getUpdateJson leave out
     * isUserAuthenticated and userName.
     */
    private JSONObject getTokenUpdateJson(String path) throws JSONException {
        Boolean isUserAuthenticated = null;

        return getUpdateJson(path, isUserAuthenticated);
    }

    /**
     * Produces {path, update:{...}}. With a flag, update holds isUserAuthenticated, userName and
     * token; with null, it holds only token. A missing token or user name becomes an empty string.
     * For example, a signed-in provider that is not an EntitlementService gives
     * {isUserAuthenticated:true, userName:"", token:""}.
     */
    private JSONObject getUpdateJson(String path, Boolean isUserAuthenticated) throws JSONException {

        JSONObject initialJson = new JSONObject();
        JSONObject updateJson = new JSONObject();

        String userName = null;
        String token = null;
        if (_authenticationProvider instanceof EntitlementService) {
            EntitlementService entitlementService = (EntitlementService) _authenticationProvider;
            token = entitlementService.getToken();
            userName = entitlementService.getUserName();
        }

        // org.json's put removes the key when the value is null, so signal-driven messages carry
        // no path key at all.
        initialJson.put("path", path);

        if (isUserAuthenticated != null) {
            updateJson.put("isUserAuthenticated", isUserAuthenticated);
            updateJson.put("userName", userName == null ? "" : userName);

        }
        updateJson.put("token", token == null ? "" : token);
        initialJson.put("update", updateJson);

        return initialJson;
    }
}
