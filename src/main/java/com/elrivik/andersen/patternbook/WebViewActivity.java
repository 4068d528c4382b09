/*
 * Hosts one WebView set up with the viewer configuration and an in-app browser client. It loads
 * the "url" extra on a fresh start and on each new intent. Saved state brings back the page
 * history instead of reloading, and back steps through that history before leaving. The web view
 * is paused, resumed and destroyed along with the activity.
 */
package com.elrivik.andersen.patternbook;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.elrivik.andersen.patternbook.utils.DpsActivity;
import com.elrivik.andersen.patternbook.web.WebViewUtils;
import com.elrivik.andersen.patternbook.webview.WebViewClientFactory;

import javax.inject.Inject;

/**
 * Shows the page named by the String extra "url" (dialogService's open) in a plain web view.
 */
public class WebViewActivity extends DpsActivity
{
    @Inject WebViewUtils _webViewUtils;
    @Inject WebViewClientFactory _webViewClientFactory;

    private WebView _webView = null;

    public WebViewActivity()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _webView = new WebView(this);
        _webViewUtils.applyViewerConfig(_webView);
        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        setContentView(_webView);

        // Loads the url only on a fresh start or when restoreState returns null because nothing
        // could be restored.
        if (savedInstanceState == null || _webView.restoreState(savedInstanceState) == null)
        {
            _webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // DialogApi reorders an open instance to the front with a new url.
        super.onNewIntent(intent);
        // Keeps getIntent in step with the url now shown, for later reads of the intent.
        setIntent(intent);
        _webView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        _webView.saveState(outState);
    }

    @Override
    public void onBackPressed()
    {
        if (_webView.canGoBack())
        {
            _webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause()
    {
        // The web view is paused before the activity and resumed after it.
        _webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        _webView.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the web view; no other method may touch _webView after this.
        _webView.destroy();
        super.onDestroy();
    }
}
