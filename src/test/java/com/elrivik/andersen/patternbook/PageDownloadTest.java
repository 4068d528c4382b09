/*
 * Loads the library page and completes the bridge handshake, then drives three transactions
 * through the bridge: sign-in, library update and a download of the sample folio. Each is added as
 * a LibraryAPIActions event, and await steps the main looper, recording the URL the page last
 * loaded, until the expected state message appears. The download must report COMPLETED, and the
 * recorded messages must also include at least one ACTIVE message with progress.
 */
package com.elrivik.andersen.patternbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job: the library page downloads a folio through its FolioDownload transaction and is told the progress and the completion. */
@RunWith(RobolectricTestRunner.class)
public class PageDownloadTest {

    @Test
    public void pageDownloadIsReported() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            HtmlLibraryTest.addLibraryPage();
            LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            WebView page = (WebView) activity.getFragmentManager().findFragmentByTag("libraryFragmentTag").getView();
            LibraryApiMediator bridge = (LibraryApiMediator) shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");
            // One list serves all three awaits, so later checks also see messages captured while
            // waiting for earlier ones.
            List<String> sent = new ArrayList<String>();
            bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"bridge\"}},"
                    + "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.1\",\"id\":\"library\"}}]");
            add(bridge, "{\"type\":\"SignIn\",\"id\":\"in\",\"username\":\"reader@example.com\",\"password\":\"patternbook\"}");
            await(page, sent, "\"id\":\"in\",\"state\":\"COMPLETED\"");
            add(bridge, "{\"type\":\"LibraryUpdate\",\"id\":\"update\"}");
            await(page, sent, "\"id\":\"update\",\"state\":\"COMPLETED\"");
            // the host's file system has no free space until it is given some
            File folios = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios().get("sample").getRoot().getParentFile();
            ShadowStatFs.registerStats(folios, 100000, 100000, 100000);

            add(bridge, "{\"type\":\"FolioDownload\",\"id\":\"download\",\"folioId\":\"sample\"}");
            await(page, sent, "\"id\":\"download\",\"state\":\"COMPLETED\",\"folioId\":\"sample\"");
            // Progress is only seen if await caught an intermediate message, which is why await
            // records after each single task rather than after a full idle().
            assertTrue(sent.toString(), sent.toString().contains("\"id\":\"download\",\"state\":\"ACTIVE\",\"folioId\":\"sample\",\"progress\":"));
        } finally {
            server.stop();
        }
    }

    private static void add(LibraryApiMediator bridge, String transaction) {
        // Wraps one transaction as an add action on transactionService.transactionMap. The
        // transaction JSON is spliced in as-is, so it must be a complete object.
        bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"add\","
                + "\"path\":\"transactionService.transactionMap\",\"data\":" + transaction + "}]}}");
    }

    /** Runs the main looper one message at a time, keeping each message that reached the page, until the expected one. */
    private static void await(WebView page, List<String> sent, String expected) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // No increment clause: each pass either sleeps 20 ms while the looper has nothing due,
        // letting other threads post, or runs exactly one posted task.
        for (long end = System.currentTimeMillis() + 30000; !sent.toString().contains(expected) && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
                // Records after every task, so a URL that the next message replaces is still kept;
                // the same URL may be added more than once.
                sent.add(shadowOf(page).getLastLoadedUrl());
            }
        }
        assertTrue(sent.toString(), sent.toString().contains(expected));
    }
}
