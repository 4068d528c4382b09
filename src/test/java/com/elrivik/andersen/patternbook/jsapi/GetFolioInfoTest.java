package com.elrivik.andersen.patternbook.jsapi;

import static com.elrivik.andersen.patternbook.PublisherApplication.idleUntil;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.elrivik.andersen.patternbook.PublisherApplication;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job: folio info. A page's GetFolioInfo transaction completes for a folio that the content server
 * knows, and fails for one that it does not, as GetFolioInfo says (publisher mode).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PublisherApplication.class)
public class GetFolioInfoTest {

    @Test
    public void completesForAKnownFolioAndFailsForAnUnknownOne() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            final List<String> sent = new CopyOnWriteArrayList<String>();
            LibraryApiMediator bridge = openPage(sent);
            bridge.out(add("{\"type\":\"GetFolioInfo\",\"id\":\"known\",\"productId\":\"paid\"}"));
            assertTrue(sent.toString(), idleUntil(() -> sent.toString().contains("\"id\":\"known\",\"state\":\"COMPLETED\"")));
            bridge.out(add("{\"type\":\"GetFolioInfo\",\"id\":\"unknown\",\"productId\":\"unsold\"}"));
            assertTrue(sent.toString(), idleUntil(() -> sent.toString().contains("\"id\":\"unknown\",\"state\":\"FAILED\"")));
        } finally {
            server.stop();
        }
    }

    /** The library page's bridge, once the page has said it is ready; what it is sent is kept in sent. */
    static LibraryApiMediator openPage(final List<String> sent) {
        LibraryApiMediator bridge = new LibraryApiMediator(new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void loadUrl(String url) {
                sent.add(url);
            }
        });
        bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"bridge\"}}");
        bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.1\",\"id\":\"library\"}}");
        return bridge;
    }

    /** The page's action adding a transaction of that data. */
    static String add(String data) {
        return "{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"add\",\"path\":\"transactionService.transactionMap\",\"data\":"
                + data + "}]}}";
    }
}
