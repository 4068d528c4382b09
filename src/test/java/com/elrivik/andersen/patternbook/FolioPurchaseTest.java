package com.elrivik.andersen.patternbook;

import static com.elrivik.andersen.patternbook.PublisherApplication.covers;
import static com.elrivik.andersen.patternbook.PublisherApplication.folio;
import static com.elrivik.andersen.patternbook.PublisherApplication.idleUntil;
import static com.elrivik.andersen.patternbook.PublisherApplication.startLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elrivik.andersen.patternbook.model.Folio;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Job: buy a folio. Google Play's billing stand-in lists a price, so the sold cover shows it (see
 * PublisherApplication.startLibrary); tapping it runs FolioPurchase, and the stand-in answers unpaid:
 * the code's alert shows and the folio stays purchasable. (PaidPurchaseTest: paid, set by test code.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PublisherApplication.class)
public class FolioPurchaseTest {

    @Test
    public void unpaidPurchaseAlertsAndLeavesTheFolioPurchasable() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            LibraryActivity activity = startLibrary();
            final Folio paid = folio("paid");
            covers(activity).get(1).performClick();
            assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals(activity.getString(R.string.purchasing_alert_billing_unavailable_message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(idleUntil(() -> paid.canPurchase()));
        } finally {
            server.stop();
        }
    }
}
