package com.elrivik.andersen.patternbook.jsapi;

import static com.elrivik.andersen.patternbook.PublisherApplication.idleUntil;
import static com.elrivik.andersen.patternbook.PublisherApplication.startLibrary;
import static org.junit.Assert.assertTrue;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.PublisherApplication;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;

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
 * purchasing service and hands the answer to LibraryModel.subscribe; the page hears of it under its
 * own id, and with the unpaid stand-in the Subscribe operation goes ACTIVE, fails and changes nothing.
 * One that the model refuses fails under the page's id too.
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
            LibraryApiMediator bridge = GetFolioInfoTest.openPage(sent);
            bridge.out(GetFolioInfoTest.add("{\"type\":\"Subscribe\",\"id\":\"sub-1\",\"productId\":\"subscription\"}"));

            assertTrue(sent.toString(), idleUntil(() -> sent.toString().matches(
                    ".*\"id\":\"sub-1\",\"state\":\"ACTIVE\".*\"type\":\"Subscribe\",\"id\":\"sub-1\",\"state\":\"FAILED\",\"error\":\"PURCHASING_EXCEPTION\".*")));
            final LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
            assertTrue(library.getSubscriptions().isEmpty());

            // while another state-changing operation runs, the model refuses it: FAILED under the page's id
            assertTrue(idleUntil(() -> library.getCurrentStateChangingOperation() == null));
            MainApplication.getApplication().getApplicationGraph().get(OperationFactory.class).createSignOut();
            bridge.out(GetFolioInfoTest.add("{\"type\":\"Subscribe\",\"id\":\"sub-2\",\"productId\":\"subscription\"}"));
            assertTrue(sent.toString(), idleUntil(() -> sent.toString().contains("\"update\":{\"id\":\"sub-2\",\"state\":\"FAILED\"}")));
        } finally {
            server.stop();
        }
    }
}
