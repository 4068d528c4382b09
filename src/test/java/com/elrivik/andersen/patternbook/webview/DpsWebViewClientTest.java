/*
 * Builds the sample folio's third article, an HTML one, into its web view through ContentFactory,
 * then calls the view's DpsWebViewClient directly with page start and finish events. A load of
 * about:blank must inject nothing and leave _loadCompleted false. A load of the tile's own URL
 * must inject four asset scripts in a fixed order and set _loadCompleted; in the event bridge, the
 * API-15 placeholder is replaced by false. A shadow that records every evaluateJavascript call
 * makes the order checkable.
 */
package com.elrivik.andersen.patternbook.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.ContentFactory;
import com.elrivik.andersen.patternbook.foliomodel.Tile;
import com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader;
import com.elrivik.andersen.patternbook.model.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Job: web content gets its bridge scripts (an HTML article's web view has the four asset scripts injected when its page starts and finishes, then is told the page finished). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DpsWebViewClientTest.RecordingShadowWebView.class)
public class DpsWebViewClientTest {

    /** ShadowWebView keeps only the last evaluated script; this one keeps them all. */
    @Implements(WebView.class)
    public static class RecordingShadowWebView extends ShadowWebView {
        /**
         * Robolectric makes one shadow per WebView, so this list holds one view's scripts.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // The \\A delimiter matches only at the start of the input, so next returns the whole
            // asset as one string; an empty asset would make next throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void injectsTheBridgeScriptsAndReportsThePageFinished() throws Exception {
        // the sample folio's HTML article, made into its view by the app's ContentFactory
        FolioXmlReader reader = MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);
        File sample = new File("stubs/folios/sample").getAbsoluteFile();
        File dir = new File(sample, "web");
        Article article = reader.readTopLevelFolioXml(new FileInputStream(new File(sample, "Folio.xml")), Uri.fromFile(sample)).getArticles().get(2);
        // The portrait tile is read from web/Folio.xml, the article's own file, and its content
        // URI is the URL the client must treat as the article's page.
        Tile tile = reader.readArticleFolioXml(new FileInputStream(new File(dir, "Folio.xml")), dir, false).portraitTiles.get(0);
        ContentFactory factory = MainApplication.getApplication().getApplicationGraph().get(ContentFactory.class);
        DpsAbstractWebView view = (DpsAbstractWebView) factory.contentForTile(article, tile, RuntimeEnvironment.getApplication());
        // These casts hold only because the @Config shadow applies to every WebView in this test,
        // and because ContentFactory returns a DpsAbstractWebView whose client is a
        // DpsWebViewClient.
        RecordingShadowWebView shadow = (RecordingShadowWebView) Shadows.shadowOf((WebView) view);
        DpsWebViewClient client = (DpsWebViewClient) shadow.getWebViewClient();
        String url = tile.content.uri.toString();

        // A start and finish for about:blank, not the tile's URL, must inject nothing and leave
        // the load incomplete.
        client.onPageStarted(view, "about:blank", null);
        client.onPageFinished(view, "about:blank");
        assertTrue(shadow.scripts.isEmpty());
        assertFalse(view._loadCompleted);

        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);

        String bridge = asset("webview/adobe_event_bridge.js");
        // Checking for the placeholder first ensures the replace below changes something, so the
        // expected bridge script really differs from the raw asset.
        assertTrue(bridge.contains("VALUE_FROM_JAVA__IS_API_15"));
        List<String> expected = new ArrayList<>();
        expected.add(asset("webview/adobe_event_bridge_early.js"));
        expected.add(bridge.replace("VALUE_FROM_JAVA__IS_API_15", "false"));
        expected.add(asset("webview/adobedps_walk_dom_elements.js"));
        expected.add(asset("webview/adobedps_new_windows.js"));
        assertEquals(expected, shadow.scripts);
        assertTrue(shadow.scripts.get(1).contains("var isApi15 = false;"));
        assertTrue(view._loadCompleted);
    }
}
