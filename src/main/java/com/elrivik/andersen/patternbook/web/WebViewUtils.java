/*
 * Applies the viewer's WebView settings: DOM storage, database storage and JavaScript are turned
 * on, and remote content debugging is added for debuggable builds. One shared instance is handed
 * out through injection.
 */
package com.elrivik.andersen.patternbook.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {

    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
        // A database path is set only below KitKat, pointing at an app-private "webdb" directory;
        // from KitKat on WebView manages the path itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File webDbPath = webView.getContext().getDir("webdb", Context.MODE_PRIVATE);
            webView.getSettings().setDatabasePath(webDbPath.getPath());
        }
        webView.getSettings().setDatabaseEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);

        // The debugging switch is static and applies to every WebView in the process, and it
        // exists only from KitKat, hence both checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
