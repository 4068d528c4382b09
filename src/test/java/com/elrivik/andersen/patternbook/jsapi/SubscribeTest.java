package com.elrivik.andersen.patternbook.jsapi;

import static com.elrivik.andersen.patternbook.PublisherApplication.idleUntil;
import static com.elrivik.andersen.patternbook.PublisherApplication.startLibrary;
import static org.junit.Assert.assertTrue;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.PublisherApplication;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job: subscribe. A page's Subscribe transaction buys the subscription product through the
 * purchasing service and hands the answer to LibraryModel.subscribe; with the unpaid stand-in the
 * Subscribe operation logs it, fails and changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PublisherApplication.class)
public class SubscribeTest {

    @Test
    public void unpaidSubscriptionChangesNothing() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            // LibraryActivity is the purchasing activity that the store's purchase runs in
            startLibrary();
            final List<String> sent = new CopyOnWriteArrayList<String>();
            GetFolioInfoTest.openPage(sent).out(GetFolioInfoTest.add("{\"type\":\"Subscribe\",\"id\":\"page-1\",\"productId\":\"subscription\"}"));

            assertTrue(sent.toString(), idleUntil(() -> sent.toString().matches(
                    ".*\"type\":\"Subscribe\",\"id\":\"[^\"]+\",\"state\":\"FAILED\",\"error\":\"PURCHASING_EXCEPTION\".*")));
            assertTrue(MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getSubscriptions().isEmpty());
        } finally {
            server.stop();
        }
    }
}
