/*
 * Carries JSON messages between JavaScript in a WebView and the Java services registered in
 * _services. JavaScript calls out, and processJson handles three kinds of event. BridgeInitialized
 * records where the bridge object lives. The subclass's ready event stores the version and id,
 * activates every service and sends their initial JSON as '_initialize'. The actions event routes
 * each action to the service named by its destination. Services push changes back through
 * sendJsonUpdate as '_update'. The ready event must come before anything is sent, because sending
 * reads the stored version.
 */
package com.elrivik.andersen.patternbook.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.utils.Version;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Mediator for bridge between HTML / JS API and Java/Android API.
 */
public class JsApiMediator {
    public static int MESSAGE_CHUNK_SIZE = 1048576;

    /**
     * Accepts only dotted identifier chains such as bridge or window.app.bridge, and rejects
     * brackets, parentheses, quotes or spaces. The accepted value is spliced into the javascript:
     * URL built in sendToBridge.
     */
    private static final Pattern BRIDGE_LOCATION_PATTERN =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    @Inject ThreadUtils _threadUtils;

    /**
     * Keyed by service name and filled by subclass constructors. LinkedHashMap keeps registration
     * order, which is the order in which services are activated and their initializers sent.
     */
    protected Map<String, JsApiService> _services = new LinkedHashMap<>();


    /**
     * Subclasses override this method and the next to name the event types that processJson treats
     * as ready and actions events.
     */
    protected String getJsApiReadyEventType() {
        return "";
    }

    protected String getJsApiActionsEventType() {
        return "";
    }

    public JsApiMediator(WebView webView) {
        _webView = webView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public String getId() {
        return _apiId;
    }

    /**
     * Called from JavaScript on a thread other than the UI thread. A top-level array is handled
     * element by element, and values that are neither arrays nor objects are ignored. The first
     * element that fails, or that lacks the fields processJson reads, stops the loop and logs the
     * whole payload.
     */
    @JavascriptInterface
    public void out(String data) {
        try {
            Object value = new JSONTokener(data).nextValue();
            if (value instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) value;
                int count = jsonArray.length();
                for (int i=0; i<count; i++) {
                    processJson(jsonArray.getJSONObject(i));
                }
            } else if (value instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) value;
                processJson(jsonObject);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", data);
        }
    }

    public void sendJsonUpdate(JSONObject json, String path) {
        try {
            // This mutates the caller's object. Path libraryService.folioMap gives
            // [{...,"path":"libraryService.folioMap"}].
            json.put("path", path);
            JSONArray array = new JSONArray();
            array.put(json);
            sendToBridge(array, "_update");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void initializeServices() {
        JSONArray initializers = new JSONArray();
        for (JsApiService service : _services.values()) {
            JSONObject activateResponse = service.activate(this);
            // Services that return null are left out, so the array can be shorter than _services,
            // or empty.
            if (activateResponse != null) {
                initializers.put(activateResponse);
            }
        }

        // Now send down initializers
        sendToBridge(initializers, "_initialize");
    }

    private void processJson(JSONObject cmd) throws JSONException {
        JSONObject event = cmd.getJSONObject("event");
        String eventType = event.getString("type");
        if (eventType.equals("BridgeInitialized")) {
            String bridgeLocation = event.getString("bridgeLocation");
            // A rejected location is logged, and any earlier accepted location is kept.
            if (BRIDGE_LOCATION_PATTERN.matcher(bridgeLocation).matches()) {
                _bridgeLocation = bridgeLocation;
            } else {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, "Invalid bridge location: %s", bridgeLocation);
            }
        } else if (eventType.equals(getJsApiReadyEventType())) {
            // The version is parsed before initializeServices, because sending the initializers
            // reads it in canSendPartialInput.
            _apiVersion = Version.fromString(event.getString("version"));
            _apiId = event.getString("id");
            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
            initializeServices();
        } else if (eventType.equals(getJsApiActionsEventType())) {
            JSONArray actions = event.getJSONArray("actions");
            int actionCount = actions.length();
            for (int i=0; i<actionCount; i++) {
                JsApiAction action = new JsApiAction(actions.getJSONObject(i));
                // Actions whose destination names no registered service are dropped silently.
                if (_services.containsKey(action.getDestination())) {
                    JsApiService service = _services.get(action.getDestination());
                    service.processAction(action);
                }
            }
        }
    }

    private boolean canSendPartialInput() {
        if (_canSendPartialInput == null) {
            // Computed once, on the first send. For example, version 1.1 gives true and 1.0 gives
            // false.
            _canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) > 0;
        }
        return _canSendPartialInput;
    }

    private void sendToBridge(JSONArray jsonArray, final String method) {
        // The string is built on the calling thread, so later changes to jsonArray do not reach
        // the posted message.
        final String messageString = jsonArray.toString();
        if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE) {
            // Chunked sending is not implemented; the whole message is sent at once.
        }
        // WebView calls must happen on the UI thread. With location bridge and method _update, the
        // URL is javascript:bridge.input([...],'_update').
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _webView.loadUrl(String.format(Locale.US,
                        "javascript:%s.input(%s,'%s')",
                        _bridgeLocation,
                        messageString,
                        method));
            }
        });
    }

    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    private Boolean _canSendPartialInput = null;
    private WebView _webView = null;
}
