/*
 * Steers navigation and script injection for the app's web views. Every navigation request passes
 * through shouldOverrideUrlLoading, which blocks URIs the network helper finds unresolvable,
 * routes navto and goto URIs to the navigation controller and lets everything else load normally.
 * When a real page starts or finishes, readFile reads bundled asset scripts and injectJavascript
 * pushes them into the page, and a finished page is reported back to its DpsAbstractWebView. Both
 * injected fields come from the application graph in the constructor, so they are set before any
 * callback runs.
 */
package com.elrivik.andersen.patternbook.webview;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {
    @Inject
    NetworkUtils _networkUtils;

    @Inject
    NavigationController _navigationController;

    public DpsWebViewClient() {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String s) {
        Uri uri = Uri.parse(s);
        boolean result;
        // The resolvability check comes first, so a navto or goto URI only reaches the navigation
        // controller if isResolvableUri accepts it. Returning true cancels the load in the
        // WebView.
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", s);
            result = true;
        } else if ("navto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleNavToUri(uri);
            result = true;
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleGoToUri(uri);
            result = true;
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", s);
            // Returning false leaves the load to the WebView itself.
            result = false;
        }

        return result;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Both page callbacks skip about:blank, so blank placeholder loads never receive the
        // bridge scripts.
        boolean isNotBlankPage = !url.equals("about:blank");
        if (isNotBlankPage) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            // The early bridge script is injected at page start, so it is already in place before
            // onPageFinished adds the later scripts.
            String js = readFile(view, "webview/adobe_event_bridge_early.js");
            injectJavascript(view, js);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        boolean isNotBlankPage = !url.equals("about:blank");
        if (isNotBlankPage) {
            String js = readFile(view, "webview/adobe_event_bridge.js");
            // The placeholder becomes the string true only on SDK levels below 16: on API 15 it
            // reads true, and on API 19 it reads false.
            js = js.replace("VALUE_FROM_JAVA__IS_API_15", Boolean.toString(Build.VERSION.SDK_INT < 16));
            injectJavascript(view, js);

            // Scripts go in a fixed order: the event bridge, then the DOM walker, then the
            // new-window script, and last the view is notified. The view must be a
            // DpsAbstractWebView, or the cast that follows fails.
            js = readFile(view, "webview/adobedps_walk_dom_elements.js");
            injectJavascript(view, js);

            String adobedps_new_windows = readFile(view, "webview/adobedps_new_windows.js");
            injectJavascript(view, adobedps_new_windows);

            ((DpsAbstractWebView) view).onPageFinished();
        }
    }

    @SuppressLint("NewApi")
    private void injectJavascript(WebView aWebView, String aString) {
        // Below API 19 the script runs by loading a javascript: URL. From 19 on it goes through
        // evaluateJavascript with a null callback, so any result value is discarded.
        if (Build.VERSION.SDK_INT < 19) {
            aWebView.loadUrl("javascript:" + aString);
        } else {
            aWebView.evaluateJavascript(aString, null);
        }
    }

    private String readFile(WebView aView, String filename) {
        // The Closer closes the asset stream whether reading succeeds or fails. An error while
        // closing is swallowed, so it cannot replace the content or the earlier failure.
        Closer closer = Closer.create();
        String content;
        try {
            AssetManager assets = aView.getContext().getAssets();
            InputStream inputStream = closer.register(assets.open(filename));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
            content = CharStreams.toString(inputStreamReader);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", filename);
            // If reading fails, the error is logged and the caller receives null.
            content = null;
        } finally {
            try {
                closer.close();
            } catch (IOException ignored) {

            }
        }
        return content;
    }
}
