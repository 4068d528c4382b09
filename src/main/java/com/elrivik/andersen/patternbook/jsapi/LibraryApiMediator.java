/*
 * Library-page mediator that registers eight services under their own names and sets the ready and
 * actions event types to LibraryAPIReady and LibraryAPIActions.
 */
package com.elrivik.andersen.patternbook.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

/**
 * Mediator for the library HTML / JS API.
 */
public class LibraryApiMediator extends JsApiMediator {

    @Inject AuthenticationApi _authenticationApi;
    @Inject LibraryApi _libraryApi;
    @Inject TransactionApi _transactionApi;
    @Inject DialogApi _dialogApi;
    @Inject DeviceApi _deviceApi;
    @Inject ConfigurationApi _configurationApi;
    @Inject AnalyticsApi _analyticsApi;
    @Inject SettingsApi _settingsApi;

    public LibraryApiMediator(WebView webView) {
        super(webView);

        // Register the services
        _services.put(_authenticationApi.getName(), _authenticationApi);
        // The injected fields have no initializers, so values injected during the super
        // constructor are not overwritten here. Registration order becomes the order of the
        // '_initialize' array, and a repeated name would replace the earlier service.
        _services.put(_libraryApi.getName(), _libraryApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_settingsApi.getName(), _settingsApi);
    }

    @Override
    protected String getJsApiReadyEventType() {
        return "LibraryAPIReady";
    }

    @Override
    protected String getJsApiActionsEventType() {
        return "LibraryAPIActions";
    }
}
