/*
 * A WebView that shows a bundled HTML banner page and does not scroll. The constructor injects the
 * view's dependencies from the application graph and then applies the viewer settings. After
 * inflation the view attaches the native bridge, loads the page, and turns off scroll bars and the
 * long-press menu. Every touch is consumed, and move and scroll events never reach the WebView.
 */
package com.elrivik.andersen.patternbook.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator;
import com.elrivik.andersen.patternbook.web.DpsWebChromeClient;
import com.elrivik.andersen.patternbook.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {
	@Inject WebViewUtils _webViewUtils;

	public EntitlementBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This throws a ClassCastException if the application object is not a MainApplication.
		MainApplication mainApp = (MainApplication)context.getApplicationContext();
		mainApp.getApplicationGraph().inject(this);
		
        // This has to come after inject; before that, _webViewUtils is still null.
        _webViewUtils.applyViewerConfig(this);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onFinishInflate() {
		// The bridge is added before loadUrl so that the banner page can already see it on its
		// first load.
		this.addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
		
		// Load the banner HTML
        this.loadUrl("file:///android_asset/banner/index.html");
        
        // Hide scroll bars
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setOnLongClickListener(new View.OnLongClickListener() {
        	// setting the on long click listener helps webview from showing context menu or propagating click events upward
			public boolean onLongClick(View v) {
			    return true;
			}
		});
        this.setLongClickable(false);
        
        this.setWebChromeClient(new DpsWebChromeClient());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Swallow move and scroll events
		if (!(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL)) {
			super.onTouchEvent(event);
		}
		// Returning true for every event, including swallowed ones, stops touches from reaching
		// parent views.
		return true;
	}
}
