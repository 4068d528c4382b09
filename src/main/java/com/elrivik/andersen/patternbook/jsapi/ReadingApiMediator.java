/*
 * Sets up the JavaScript bridge for the reading view. It supplies the two event type names the
 * base mediator uses, and registers seven injected API services in the shared _services map, each
 * keyed by the name that service reports.
 */
package com.elrivik.andersen.patternbook.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator {

    /**
     * Event type name used for the bridge's ready event.
     */
    @Override
    protected String getJsApiReadyEventType() {
        return "ReadingAPIReady";
    }

    /**
     * Event type name used for the bridge's actions event.
     */
    @Override
    protected String getJsApiActionsEventType() {
        return "ReadingAPIActions";
    }

    @Inject TransactionApi _transactionApi;
    @Inject DialogApi _dialogApi;
    @Inject DeviceApi _deviceApi;
    @Inject ConfigurationApi _configurationApi;
    @Inject AnalyticsApi _analyticsApi;
    @Inject ReadingApi _readingApi;
    @Inject FolioDataApi _folioDataApi;

    public ReadingApiMediator(WebView webView) {
        super(webView);

        // The injected fields are read here, so they must already be filled in by the time
        // super(webView) returns. Two services reporting the same name would leave only the later
        // one in the map.
        _services.put(_readingApi.getName(), _readingApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_folioDataApi.getName(), _folioDataApi);
    }
}
