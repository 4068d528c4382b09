/*
 * Buys one folio through the purchasing service and records the resulting entitlement on the
 * folio. doWork tracks the start, requests the purchase, and treats OK and ITEM_ALREADY_OWNED as
 * success; any other response throws a PurchasingException. For already-owned items it looks up
 * the matching store receipt. The receipt is registered with the entitlement service, and the
 * folio is marked "receipt" on success or "UNSYNCED" on most failures. Three error codes instead
 * raise an alert and abort. Alerts appear only when the current activity is a LibraryActivity that
 * allows native alerts.
 */
package com.elrivik.andersen.patternbook.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.elrivik.andersen.patternbook.LibraryActivity;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.analytics.PurchaseType;
import com.elrivik.andersen.patternbook.analytics.TrackEventType;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.library.operation.exceptions.PurchasingException;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.purchasing.PurchasingActivity;
import com.elrivik.andersen.patternbook.purchasing.PurchasingService;
import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * An operation for purchasing a single folio.
 */
public class FolioPurchase extends Operation<Void> {

    /**
     * Handed to the purchasing service for the purchase flow and used to host alert dialogs.
     */
    private PurchasingActivity _activity;
    private Folio _folio;

    @Inject
    EntitlementService _entitlementService;
    @Inject
    TrackerService _trackerService;

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    PersistenceManager _persistenceManager;

    protected FolioPurchase(Folio folio, PurchasingActivity activity) {
        super(true);
        this._folio = folio;
        this._activity = activity;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {

        String identifier = _folio.getProductId();

        // The start event is tracked before the service is checked, so it is recorded even when
        // the purchase fails at once.
        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, identifier, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());

        // No purchasing service means the purchase fails immediately with a PurchasingException.
        if (_purchasingServiceFactory.getPurchasingService() == null) throw new PurchasingException(null);

            PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, identifier, "");

            if (response == null) throw new PurchasingException(null);

            // Only OK and ITEM_ALREADY_OWNED continue; BILLING_UNAVAILABLE shows an alert before
            // throwing like the other responses.
            if (response.response != PurchasingService.Response.ITEM_ALREADY_OWNED && response.response != PurchasingService.Response.OK) {

                if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                    alert(MainApplication.getResourceString(R.string.purchasing_alert_billing_unavailable_message));
                }

                throw new PurchasingException("Response: " + response.response);
            }

            // A completion event is tracked only for OK, not for an already-owned item.
            if (response.response == PurchasingService.Response.OK) {
                 _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, identifier, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
            } else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
                DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
                List<Receipt> receipts = null;

                // An interruption is only logged and leaves receipts null, which leads to the
                // receipt-not-found alert below.
                try {
                    receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
                }

                // Look up the store receipt for this product.
                if (receipts != null) {
                    for (Receipt receipt : receipts) {
                        // The first receipt whose productId matches the folio's product id is
                        // attached to the response.
                        if (identifier.equals(receipt.productId)) {
                            response.receipt = receipt;
                            DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", identifier);
                            break;
                        }
                    }
                }

                // Without a matching receipt the purchase fails, since registration below needs
                // response.receipt.
                if (response.receipt == null) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", identifier);
                    alert(MainApplication.getResourceString(R.string.purchasing_alert_already_purchased_receipt_not_found));
                    throw new PurchasingException("Response: " + response.response);
                }
            }

            try {

                // For OK the receipt comes from the purchase response itself; registration is
                // keyed by folio id.
                _entitlementService.registerReceipt(_folio.getId(), response.receipt);
                setEntitled("receipt");

            } catch (Exception e) {
                // Initial server entitlement failed. Provisionally allow the user access,
                // unless the receipt was reported invalid, misconfigured or not found.

                if (e instanceof ViewerException) {
                    ViewerException viewerException = (ViewerException)e;
                    // INVALID_PURCHASE and PUBLICATION_CONFIGURATION show the exception's own
                    // message, and NOT_FOUND shows a fixed string; all three abort. Any other
                    // code, or a non-ViewerException, falls through to provisional entitlement.
                    switch (viewerException.getErrorCode())
                    {
                        case INVALID_PURCHASE:
                        case PUBLICATION_CONFIGURATION:
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", viewerException.getErrorCode());
                            alert(viewerException.getUserFacingErrorMessage());
                            throw new PurchasingException(null);
                        case NOT_FOUND:
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", viewerException.getErrorCode());
                            alert(MainApplication.getResourceString(R.string.purchasing_alert_already_purchased_english_message));
                            throw new PurchasingException(null);
                        default:
                            break;
                    }
                }
                // Marks the folio entitled with type "UNSYNCED" after a failed registration, so
                // the user keeps access.
                setEntitled("UNSYNCED");
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
            }


    }

    /**
     * Builds a descriptor carrying only the id and the entitlement type and applies it to the
     * folio. A database error is logged and not rethrown, so the in-memory entitlement stands even
     * when persisting fails.
     */
    private void setEntitled(String entitlementTypeForUnlock) {

        FolioDescriptor folioDescriptor = new FolioDescriptor();
        folioDescriptor.id = _folio.getId();
        folioDescriptor.entitlementType = entitlementTypeForUnlock;
        _folio.updateWith(_key, folioDescriptor);

        try {
            _folio.persist();
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Error when trying to persist folio to database");
        }
    }

    /**
     * Null messages are dropped. The dialog is posted with runOnUiThread so it is built on the UI
     * thread whichever thread calls alert. It uses _activity, not the current activity, as its
     * context.
     */
    private void alert(final String message) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (message != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    (new AlertDialog.Builder(_activity)).setMessage(message).setPositiveButton(R.string.ok, null).show();
                }
            });
        }
    }
}
