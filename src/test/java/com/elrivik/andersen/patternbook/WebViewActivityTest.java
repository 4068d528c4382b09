/*
 * Starts WebViewActivity with a "url" extra and checks that the web view, the first child of the
 * content frame, last loaded exactly that address.
 */
package com.elrivik.andersen.patternbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: show the page named by the "url" extra, as dialogService's open starts it, in a web view. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheUrlItIsStartedWith() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", "http://127.0.0.1:8765/help.html");
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's shadow records the URL handed to the web view without fetching it, so no
        // server is needed here.
        assertEquals("http://127.0.0.1:8765/help.html", shadowOf(webView).getLastLoadedUrl());
    }
}
