/*
 * Keeps every navigation in the same view by loading the URL there and returning true to cancel
 * the original request.
 */
package com.elrivik.andersen.patternbook.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient to use when loading a page into an in-app browser.
 */
public class InAppBrowserClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
