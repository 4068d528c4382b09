/*
 * Binds a billing service that returns a buy intent, taps the sold folio's cover, and answers the
 * recorded purchase request with a successful result, as the purchase screen would. The purchase
 * must then give the folio a receipt entitlement and show the metered-network dialog. That
 * dialog's neutral button starts the download that installs the folio.
 */
package com.elrivik.andersen.patternbook;

import static com.elrivik.andersen.patternbook.PublisherApplication.covers;
import static com.elrivik.andersen.patternbook.PublisherApplication.folio;
import static com.elrivik.andersen.patternbook.PublisherApplication.idleUntil;
import static com.elrivik.andersen.patternbook.PublisherApplication.startLibrary;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.elrivik.andersen.patternbook.model.Folio;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Job: buy a folio, paid. Only this test's billing service, bound as the program binds Google
 * Play's, answers paid: FolioPurchase registers the receipt with the entitlement stand-in, and the
 * folio downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PublisherApplication.class)
public class PaidPurchaseTest {

    @Test
    public void paidPurchaseRegistersTheReceiptAndDownloads() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            // Registered before startLibrary, so the app's binding to the vending package's
            // InAppBillingService resolves to PaidBilling.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", "InAppBillingService"), new PaidBilling());
            final LibraryActivity activity = startLibrary();
            final Folio paid = folio("paid");
            // Without registered stats the host's file system reports no free space, and the
            // download after the purchase could not proceed.
            ShadowStatFs.registerStats(paid.getRoot().getParent(), 100000, 100000, 100000);

            covers(activity).get(1).performClick();
            // The buy intent is sent as an intent-sender request for a result. Its request code is
            // needed to deliver the answer back to the same handler.
            assertTrue(idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null));
            ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
            // what Google Play's purchase screen gives back once paid
            shadowOf(activity).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, new Intent()
                    .putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"paid\",\"orderId\":\"order-1\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}")
                    .putExtra("INAPP_DATA_SIGNATURE", "signature"));

            // The entitlement type becomes receipt once the purchase data has been registered. The
            // dialog waited for alongside it is the one answered next.
            assertTrue(idleUntil(() -> "receipt".equals(paid.getEntitlementType()) && ShadowAlertDialog.getLatestAlertDialog() != null));
            // Robolectric's network is metered: download, and don't ask again
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // Polled, as the download finishes in the background.
            assertTrue(idleUntil(() -> paid.isInstalled()));
        } finally {
            server.stop();
        }
    }

    /** Google Play's billing service answering paid: its purchase screen opens. */
    private static class PaidBilling extends IInAppBillingService.Stub {
        /**
         * Only getBuyIntent is overridden. RESPONSE_CODE 0 is billing's success code, and
         * BUY_INTENT carries the PendingIntent the app sends to open the purchase screen.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            // An empty Intent is enough, since the test answers the request itself through
            // callOnActivityResult.
            response.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return response;
        }
    }
}
