/*
 * Drives LibraryApiMediator the way the library page would. A WebView whose loadUrl is captured
 * plays the page, and three JSON events are fed to bridge.out. The test then pumps the main looper
 * until the captured calls report the added transaction completed, or until 20 seconds pass. The
 * content server on port 8765, serving stubs/folios, is stopped in finally so that a failed
 * assertion does not leave the port bound.
 */
package com.elrivik.andersen.patternbook.jsapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job: the library page's "add" of a transaction creates and starts that library operation, and transactionService reports it to the page. */
@RunWith(RobolectricTestRunner.class)
public class TransactionApiTest {

    @Test
    public void addedTransactionRunsAndIsReported() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            final List<String> sent = new CopyOnWriteArrayList<String>();
            // Overriding loadUrl keeps every message the mediator sends to the page in sent
            // instead of loading it.
            WebView page = new WebView(RuntimeEnvironment.getApplication()) {
                @Override
                public void loadUrl(String url) {
                    sent.add(url);
                }
            };
            LibraryApiMediator bridge = new LibraryApiMediator(page);
            // GetFolioInfoTest.openPage sends these same two events, in this order, before any
            // action is given.
            bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"bridge\"}}");
            bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.1\",\"id\":\"library\"}}");
            bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"add\","
                    + "\"path\":\"transactionService.transactionMap\",\"data\":{\"type\":\"LibraryUpdate\",\"id\":\"page-1\"}}]}}");

            String added = "\"add\":[{\"type\":\"LibraryUpdate\",\"id\":\"page-1\"";
            String completed = "{\"update\":{\"type\":\"LibraryUpdate\",\"id\":\"page-1\",\"state\":\"COMPLETED\"}"
                    + ",\"path\":\"transactionService.transactionMap['page-1']\"}";
            // Each pass idles the main looper so that what has been posted to it runs, then sleeps
            // 100 ms. The loop stops as soon as completed is seen or after 20000 ms, and the
            // asserts below then decide.
            for (long end = System.currentTimeMillis() + 20000; !sent.toString().contains(completed) && System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Both the add and the completion must have reached the page; the text of sent becomes
            // the failure message.
            assertTrue(sent.toString(), sent.toString().contains(added));
            assertTrue(sent.toString(), sent.toString().contains(completed));
        } finally {
            server.stop();
        }
    }
}
