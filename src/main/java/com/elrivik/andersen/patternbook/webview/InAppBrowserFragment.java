/*
 * Shows a web page inside a fragment, loading the URL found in the hosting activity's intent extra
 * "url". Dependencies are injected from the application graph in the constructor. The view tree is
 * inflated and the WebView configured only once; later onCreateView calls reuse it. The action
 * bar's custom view is rebuilt on every call and provides back, forward, cancel/refresh and
 * open-externally buttons. WebChromeClient progress callbacks keep the progress bar and button
 * states current, and pause, resume and destroy are passed on to the WebView.
 */
package com.elrivik.andersen.patternbook.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.web.WebViewUtils;

import javax.inject.Inject;

/**
 * A fragment for browsing the web within the app.
 */
public class InAppBrowserFragment extends Fragment {

    ///// Member variables.

    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    WebViewClientFactory _webViewClientFactory;

    /**
     * Non-null once the first onCreateView has inflated the layout and started the load; it then
     * serves as the flag that the WebView is already set up.
     */
    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;
    /**
     * Set from the intent extra; it is the fallback for the external button while the WebView has
     * no URL of its own.
     */
    private String _url = null;

    ///// Overrides and lifecycle.

    public InAppBrowserFragment() {
        // Injecting here sets the fields before any lifecycle callback, so onCreateView can use
        // them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy() {
        // _webView is still null if onCreateView never ran.
        if (_webView != null) {
            _webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the existing view, detaching it from any previous parent first.
        if (_containerView != null) {
            // A reused view may still be attached to the container from an earlier creation, and
            // Android will not add a view that already has a parent.
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }
            updateActionBar(inflater);

            // Returning early keeps the current page and history instead of reapplying settings
            // and reloading.
            return _containerView;
        } else {
            _containerView = (ViewGroup)inflater.inflate(R.layout.in_app_browser, null);
            _webView = (WebView)_containerView.findViewById(R.id.in_app_webview);
            _progressBar = (ProgressBar)_containerView.findViewById(R.id.in_app_progress_bar);
        }

        // This must come after _webView is assigned, because updateActionBar reads its history and
        // progress.
        updateActionBar(inflater);

        // Apply baseline settings appropriate to our DPS viewer.
        _webViewUtils.applyViewerConfig(_webView);

        // Support zooming (leaving the on-screen zoom controls hidden).
        _webView.getSettings().setLoadWithOverviewMode(true);
        // Together with overview mode, wide viewport lets pages lay out at their full width and
        // open zoomed out to fit; the zoom controls are built in but not drawn, so pinch zoom
        // still works.
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);

        // Set clients and load the requested URL.
        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        _webView.setWebChromeClient(_webChromeClient);
        // The URL is stored before loading so the external button can use it before the first page
        // commits.
        _url = getActivity().getIntent().getExtras().getString("url");
        _webView.loadUrl(_url);

        return _containerView;
    }

    ////////// Helper methods.

    private void updateActionBar(LayoutInflater inflater) {
        // Runs on every onCreateView call and reassigns the button fields to the new custom view's
        // buttons, so the listeners and the state updates always act on the visible buttons.
        ActionBar actionBar = getActivity().getActionBar();
        
        // setDisplayOptions(0, mask) clears only the masked bit, so these two calls hide the home
        // item and the title and leave other options unchanged.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        
        // Set up the required custom view.
        actionBar.setDisplayShowCustomEnabled(true);
        View customView = inflater.inflate(R.layout.in_app_custom_actionbar, null);
        actionBar.setCustomView(customView);

        _backButton = (ImageButton)customView.findViewById(R.id.in_app_webview_back);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton)customView.findViewById(R.id.in_app_webview_forward);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        // Needs both the back and forward fields assigned first.
        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton)customView.findViewById(R.id.in_app_webview_cancel_refresh);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

        // Brings the cancel/refresh icon in line with the current load; after reuse with a
        // finished page, progress 100 shows the refresh icon.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton)customView.findViewById(R.id.in_app_webview_external_browser);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    private void updateNavigationButtons() {
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    /**
     * Show or hide the ProgressBar and switch the cancel / refresh button as needed.
     */
    private void updateProgress(int p_progress) {
        // Progress callbacks can arrive while the fragment is detached, when getResources cannot
        // be used.
        if (isAdded()) {
            // The GONE check makes the switch to the cancel icon happen once per load; for example
            // 10 shows the bar and the cancel icon, 60 only moves the bar, and 100 hides it and
            // shows refresh.
            if (p_progress < 100 && _progressBar.getVisibility() == View.GONE) {
                _progressBar.setVisibility(View.VISIBLE);

                _cancelRefreshButton.setImageResource(R.drawable.cancel);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.cancel));
            }

            _progressBar.setProgress(p_progress);

            if (p_progress == 100) {
                _progressBar.setVisibility(View.GONE);

                _cancelRefreshButton.setImageResource(R.drawable.refresh);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.refresh));
            }
        }
    }

    ///// View.OnClickListeners

    /**
     * Cancel the load, or reload if the load is already complete.
     */
    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A progress of 100 means the load has finished, so the same button reloads; otherwise
            // it stops the load in progress.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goBack();
            // Going back changes the history position, so both buttons are re-evaluated.
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
             _webView.goForward();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Open the current page outside the app, or the requested URL if no page has committed yet.
            String url = _webView.getUrl() != null ? _webView.getUrl() : _url;
            // If neither the WebView nor the intent supplied a URL, the click does nothing.
            if (url != null) {
                _externalIntentHandler.handleUri(Uri.parse(url));
            }
        }
    };

    ///// WebChromeClient.

    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView p_view, int p_progress) {
            // Each progress step also refreshes the back and forward state, because history
            // changes while a navigation loads.
            updateProgress(p_progress);
            updateNavigationButtons();
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        if (_webView != null) {
            // Passing the pause on lets the WebView pause its extra processing while the fragment
            // is not in front.
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_webView != null) {
            _webView.onResume();
        }
    }
}
