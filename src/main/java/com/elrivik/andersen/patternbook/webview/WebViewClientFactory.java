package com.elrivik.andersen.patternbook.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory that creates WebViewClient instances.
 */
@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
        // No setup required.
    }

    /**
     * @return an InAppBrowserClient for use with the in-app browser.
     */
    public InAppBrowserClient createInAppBrowserClient() {
        return new InAppBrowserClient();
    }
}
