/*
 * Adds a library page to the app's assets, starts LibraryActivity and checks that the library
 * fragment's view is an HtmlLibraryView loading that page. It then plays the page's side of the
 * handshake through the registered JavaScript interface and checks the app's reply.
 * PageDownloadTest also uses addLibraryPage, and it must run before the activity is built.
 */
package com.elrivik.andersen.patternbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator;
import com.elrivik.andersen.patternbook.library.HtmlLibraryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job: with a publisher's assets/library/index.html, the library screen is that page, joined to the app by its bridge. */
@RunWith(RobolectricTestRunner.class)
public class HtmlLibraryTest {

    @Test
    public void libraryPageLoadsWithItsBridge() throws Exception {
        addLibraryPage();
        // Built after addLibraryPage, so the page is already among the assets when the activity
        // starts.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        HtmlLibraryView page = (HtmlLibraryView) activity.getFragmentManager().findFragmentByTag("libraryFragmentTag").getView();
        assertEquals("file:///android_asset/library/index.html", shadowOf(page).getLastLoadedUrl());

        LibraryApiMediator bridge = (LibraryApiMediator) shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");
        bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"bridge\"}},"
                + "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.1\",\"id\":\"library\"}}]");
        // Idling runs the main-looper work that sends the reply to the page.
        shadowOf(Looper.getMainLooper()).idle();
        String sent = shadowOf(page).getLastLoadedUrl();
        // The reply is a single javascript: URL calling bridge.input, where bridge is the
        // bridgeLocation the page announced. Its service list starts with authenticationService,
        // and the URL ends with the '_initialize' argument.
        assertTrue(sent, sent.startsWith("javascript:bridge.input([{\"path\":\"authenticationService\""));
        assertTrue(sent, sent.contains("\"path\":\"settingsService\"") && sent.endsWith(",'_initialize')"));
    }

    /** A publisher's library page, as the app's assets would hold it. */
    static void addLibraryPage() throws Exception {
        // The zip is laid out like an APK, so its assets/ entry becomes readable through the
        // AssetManager once its path is added.
        File apk = new File("target/library-page.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/library/index.html"));
            zip.write("<html><body>Library</body></html>".getBytes("UTF-8"));
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getAbsolutePath());
    }
}
