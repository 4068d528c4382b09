/*
 * Runs a purchase under the PublisherApplication.Amazon config against a local ContentServer, then
 * waits until the purchase has ended FAILED and the folio can still be bought. The server is
 * stopped in finally, so a failed assertion does not leave port 8765 bound for the next test.
 */
package com.elrivik.andersen.patternbook;

import static com.elrivik.andersen.patternbook.PublisherApplication.folio;
import static com.elrivik.andersen.patternbook.PublisherApplication.idleUntil;
import static com.elrivik.andersen.patternbook.PublisherApplication.startLibrary;
import static org.junit.Assert.assertTrue;

import com.elrivik.andersen.patternbook.library.operation.FolioPurchase;
import com.elrivik.andersen.patternbook.library.operation.OperationState;
import com.elrivik.andersen.patternbook.model.Folio;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Job: buy a folio from Amazon's store. Its stand-in lists a price and answers unpaid: FolioPurchase fails and the folio stays purchasable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PublisherApplication.Amazon.class)
public class AmazonPurchaseTest {

    @Test
    public void unpaidPurchaseFailsAndLeavesTheFolioPurchasable() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            LibraryActivity activity = startLibrary();
            final Folio paid = folio("paid");
            // get() yields the FolioPurchase operation; its outcome is not assumed here but polled
            // below.
            final FolioPurchase purchase = paid.purchase(activity, null).get();
            // Both conditions must hold at once: a FAILED state alone would not show that the
            // folio can still be bought.
            assertTrue(idleUntil(() -> purchase.getState() == OperationState.FAILED && paid.canPurchase()));
        } finally {
            server.stop();
        }
    }
}
