/*
 * A WebView that hosts the HTML library page, with the native bridge attached, wide-viewport
 * layout and pinch zoom. Its WebViewClient decides per URL whether the WebView loads it itself.
 * File URIs load in place, URIs claimed by ExternalIntentHandler are handed off, and http URIs are
 * blocked. Any other URI falls through to the WebView.
 */
package com.elrivik.andersen.patternbook.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.UriUtils;
import com.elrivik.andersen.patternbook.web.DpsWebChromeClient;
import com.elrivik.andersen.patternbook.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView {
	@Inject WebViewUtils _webViewUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;

	@SuppressLint("NewApi")
	public HtmlLibraryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This throws a ClassCastException if the application is not a MainApplication; injection
		// has to finish before _webViewUtils is used below.
		MainApplication mainApp = (MainApplication)context.getApplicationContext();
		mainApp.getApplicationGraph().inject(this);
		
        _webViewUtils.applyViewerConfig(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	// Available on API 16+; lets the library HTML loaded from file URLs access resources
        	this.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        
        // Handle long web pages
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setSupportZoom(true);
        this.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays enabled, but the on-screen zoom buttons are hidden.
        this.getSettings().setDisplayZoomControls(false);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onFinishInflate() {
		// The bridge is registered before loadUrl so the library page has it on its first load.
		this.addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
		
		// Load the library HTML
        this.loadUrl("file:///android_asset/library/index.html");
        this.setOnLongClickListener(new View.OnLongClickListener() {
        	// setting the on long click listener helps webview from showing context menu or propagating click events upward
			public boolean onLongClick(View v) {
			    return true;
			}
		});
        this.setLongClickable(false);
        
        //register listener
        this.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView does not load the URL; returning false lets it
                // load in this view.
                boolean result = true;
                Uri uri = Uri.parse(url);

                // The file check runs first, so file URIs always load here and never reach the
                // external handler.
                if (UriUtils.isFileUri(uri)) {
                	result = false;
                } else if (_externalIntentHandler.handleUri(uri)) {
                	// If you return true the WebView assumes you took care of handing the event
                	result = true;
                } else {
                	// Web addresses never load in this view, which exposes the native bridge
                	result = UriUtils.isHttpUri(uri);
                }
                
                if (result) {
                	DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
                } else {
                	DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
                }
            
                return result;
            }
        	
        	@Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		// Load errors are only logged; no error page is shown and nothing is retried.
        		DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
        	}
        });

        DpsWebChromeClient client = new DpsWebChromeClient();
        // Unlike the banner view, this view turns on JavaScript alerts for its chrome client.
        client.setJsAlertsEnabled(true);

        this.setWebChromeClient(client);
	}
}
