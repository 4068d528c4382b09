/*
 * Talks to the bound in-app billing service to look up product details, run a single purchase and
 * list the purchases the user owns. Every remote call first takes _bindLock and calls
 * bindIfNotBound. That method starts the bind and waits up to five seconds for onServiceConnected
 * to fill in _billingService and notify. A purchase launches the buy intent through the given
 * activity, then blocks on _purchaseLock until handleActivityResult stores the result code and
 * data and wakes it. Response codes from both Bundles and Intents go through
 * getResponseCodeFromIntentOrBundle and become Response values.
 */
package com.elrivik.andersen.patternbook.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.logging.LoggingServiceParameterBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class GooglePurchasingService extends PurchasingService {
    /**
     * Application context used for the package name sent with every billing call and for binding
     * the service.
     */
    Context _appContext = MainApplication.getAppContext();
    /**
     * Guards _billingService; bindIfNotBound waits on this monitor and onServiceConnected notifies
     * it.
     */
    private final Object _bindLock = new Object();
    /**
     * Monitor that purchase waits on and handleActivityResult notifies once the buy activity
     * returns.
     */
    private final Object _purchaseLock = new Object();
    /**
     * Null until the connection callback runs and again after a disconnect; bindIfNotBound binds
     * only while this is null.
     */
    private IInAppBillingService _billingService = null;
    /**
     * Stays -1 until the first purchase, so handleActivityResult matches nothing and logs nothing
     * before then.
     */
    private int _pendingRequestCode = -1;
    /**
     * Written by handleActivityResult before it notifies, and read by purchase after it wakes.
     */
    private int _activityResultCode = -1;
    private Intent _activityData = null;
    /**
     * Static, so request codes for every instance come from one generator.
     */
    private static final Random _random = new Random();

    LoggingService _loggingService;

    /**
     * Allows only one purchase at a time; set by compareAndSet at the start of purchase and
     * cleared in its finally block.
     */
    private AtomicBoolean _purchasing = new AtomicBoolean(false);

    /**
     * Constructor. Assigns the Google implementation of the PurchasingService class for
     * loading products and SKUs.
     *
     * @param loggingService Service of the logging system
     */
    public GooglePurchasingService(
            LoggingService loggingService) {
        _loggingService = loggingService;

    }

    /**
     * Turns the raw binder from the connection callback into the billing interface;
     * package-private so it can be replaced within this package.
     */
    IInAppBillingService getInAppBillingService(IBinder serviceBinder){
        return IInAppBillingService.Stub.asInterface(serviceBinder);
    }

    /**
     * Connection callbacks that fill and clear _billingService under _bindLock.
     */
    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");


            // The waiting bindIfNotBound can only get the lock back after this block ends, so when
            // it wakes, _billingService is already set.
            synchronized (_bindLock) {
                _billingService = getInAppBillingService(serviceBinder);

                try {
                    // Both version 3 support checks only log their result; an unsupported answer
                    // does not clear _billingService or stop later calls.
                    Response v3InAppResponse = Response.fromInt(_billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SINGLE.toString()));
                    if (v3InAppResponse != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 in-app billing not supported. Response: %s", v3InAppResponse);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
                    }

                    Response v3SubscriptionsResponse = Response.fromInt(_billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString()));
                    if (v3SubscriptionsResponse != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 subscriptions not supported. Response: %s", v3SubscriptionsResponse);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
                    }
                } catch (RemoteException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error while checking for billing support.");
                }

                // Runs even when a support check throws RemoteException, so the bindIfNotBound
                // waiter wakes at once instead of waiting out its five-second timeout.
                _bindLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");

            synchronized (_bindLock) {
                // Clearing the service makes the next billing call bind again through
                // bindIfNotBound.
                _billingService = null;
            }
        }
    };

    /**
     * Retrieves product information.
     * <p/>
     * This method blocks until the asynchronous fetch has completed and data has been returned.
     *
     */
    @Override
    public List<Product> getProducts(List<String> itemSkus) throws InterruptedException {
        final int MAX_BATCH_SIZE = 20; // Max allowable batch size for getSkuDetails().

        try {
            // getSkuDetails() only works for a maximum of 20 products at a time, so if we have more products, we might
            // have to request product details in multiple batches.
            int numBatches = itemSkus.size() / MAX_BATCH_SIZE + (itemSkus.size() % MAX_BATCH_SIZE > 0 ? 1 : 0);
            List<Product> productList = new ArrayList<>();

            for (int batch = 0; batch < numBatches; ++batch) {
                Bundle request = new Bundle();
                int batchStart = MAX_BATCH_SIZE * batch;
                // Clamps the last batch to the list size.
                int batchEnd = Math.min(batchStart + MAX_BATCH_SIZE, itemSkus.size());
                request.putStringArrayList(
                        "ITEM_ID_LIST",
                        new ArrayList<>(itemSkus.subList(batchStart, batchEnd)));

                Bundle response;
                // Binding and calling under one lock means onServiceDisconnected, which also takes
                // _bindLock, cannot null the service between the check and the call.
                synchronized (_bindLock) {
                    bindIfNotBound();
                    response = _billingService.getSkuDetails(
                            3,
                            _appContext.getPackageName(),
                            Product.Type.SINGLE.toString(),
                            request);
                }

                Response responseCode = getResponseCodeFromIntentOrBundle(response);
                if (responseCode != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", responseCode);
                    // A failure in any batch discards the products already gathered from earlier
                    // batches and returns null.
                    return null;
                }

                if (!response.containsKey("DETAILS_LIST")) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
                    return null;
                }

                ArrayList<String> responseList = response.getStringArrayList("DETAILS_LIST");

                if (responseList.isEmpty()) {
                    DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
                }

                // Entries that fail to parse are logged and skipped; the rest of the batch is
                // still added.
                for (String productJsonString : responseList) {
                    try {
                        Product productInfo = new Product(productJsonString);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", productInfo);
                        productList.add(productInfo);
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", productJsonString);
                    }
                }
            }

            return productList;
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        }
    }

    /**
     * Starts a purchase using the product in question. Call this using a separate thread as the function blocks.
     *
     * @param activity               The PurchasingActivity responsible for the buy action.
     * @param productId              Product identifier
     * @param demographicId          Developer payload passed along with the buy intent
     * @return PurchaseResponse with the response code and, upon a successful purchase, the receipt; null on errors.
     * @throws InterruptedException
     */
    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String demographicId) throws InterruptedException {
        PurchaseResponse result = new PurchaseResponse();

        // A second caller gets IllegalStateException while a purchase is running. The flag is not
        // touched on that path, so the running purchase keeps it.
        if (!_purchasing.compareAndSet(false, true))
            throw new IllegalStateException("Can't start purchase because another purchase is in progress");

        try {
            Bundle buyIntentBundle;
            synchronized (_bindLock) {
                bindIfNotBound();

                DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);
                // demographicId goes to the billing service as the developer payload of the
                // purchase.
                buyIntentBundle = _billingService.getBuyIntent(3,
                        _appContext.getPackageName(), productId, Product.Type.SINGLE.toString(), demographicId);
            }
            result.response = getResponseCodeFromIntentOrBundle(buyIntentBundle);

            if (result.response != Response.OK) {
                DpsLog.e(DpsLogCategory.PURCHASING, "getBuyIntent() for %s failed with response %s", productId, result.response);
                return result;
            }

            // The buy intent is read only after the response code is OK.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // We will use a new request code for each purchase so that we can identify which
            // purchase an activity result is in response to.
            _pendingRequestCode = _random.nextInt(Integer.MAX_VALUE);

            // handleActivityResult must take _purchaseLock before it can notify, and it can only
            // get the lock once wait() here has released it.
            synchronized (_purchaseLock) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s",
                        productId, _pendingRequestCode);
                // A blank Intent is the fill-in intent, and all flag arguments are zero.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0);
                // Waits with no timeout. An interrupt throws InterruptedException out of the
                // method, and the finally block still clears _purchasing.
                _purchaseLock.wait();
            }

            // A null result Intent sends a billing-service failure event and returns null instead
            // of a PurchaseResponse.
            if (_activityData == null) {
                _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE)
                        .send();

                DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s", productId);
                return null;
            }

            // The response code is now read from the activity result. A missing code is taken as
            // OK.
            result.response = getResponseCodeFromIntentOrBundle(_activityData);
            String purchaseData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");

            // Success needs both the activity's RESULT_OK and a billing response of OK. Only then
            // is a receipt built.
            if (_activityResultCode == Activity.RESULT_OK && result.response == Response.OK) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s", productId);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", purchaseData);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", dataSignature);

                // Missing data or signature on a successful result returns null instead of a
                // PurchaseResponse without a receipt.
                if (purchaseData == null || dataSignature == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Null purchase data or signature for %s", productId);
                    return null;
                }

                try {
                    result.receipt = new Receipt(purchaseData,dataSignature);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e,  "Error parsing purchase data JSON: %s", purchaseData);
                    return null;
                }
            } else if (_activityResultCode == Activity.RESULT_OK) {
                // The returned result carries the non-OK response and a null receipt.
                DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s", result.response);
            } else if (_activityResultCode == Activity.RESULT_CANCELED) {
                // A cancelled activity still returns the result with its response code and no
                // receipt.
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s", result.response);

                //Send telemetry event to mark the buy service error


                LoggingServiceParameterBuilder errorParameterBuilder = _loggingService.createLogBuilder();
                // The telemetry payload for this branch carries only the product id.
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.message = productId;

                // Only ITEM_UNAVAILABLE, ERROR and BILLING_UNAVAILABLE send telemetry here. Any
                // other response, such as USER_CANCELLED, is only logged.
                if (result.response == Response.ITEM_UNAVAILABLE) {
                    errorParameterBuilder
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.UNAVAILABLE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED)
                            .setPayload(payload)
                            .send();
                } else if (result.response == Response.ERROR){
                    errorParameterBuilder
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED)
                            .setPayload(payload)
                            .send();
                } else if (result.response == Response.BILLING_UNAVAILABLE){
                    errorParameterBuilder
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE)
                            .setPayload(payload)
                            .send();
                }

            } else {
                // Any activity result code other than RESULT_OK or RESULT_CANCELED ends here.
                DpsLog.e(DpsLogCategory.PURCHASING, "Unknown purchase activity result: %s, response: %s", _activityResultCode, result.response);

                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                // The raw activity result code goes in the payload's httpStatusCode field, and the
                // response name goes in message.
                payload.httpStatusCode = Integer.toString(_activityResultCode);
                payload.message = result.response.toString();

                _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.UNCATELOGED)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PURCHASE_FAILED)
                        .setPayload(payload)
                        .send();
            }
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        } catch (IntentSender.SendIntentException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service intent error");
            return null;
        } finally {
            // Runs on every exit from the try block, including the early returns of null, so a
            // later purchase can start.
            _purchasing.set(false);
        }

        // A non-null result is returned for every path that did not return null above; receipt is
        // set only on full success.
        return result;
    }

    /**
     * Hook to be called whenever an activity result comes in.
     * <p/>
     * If the activity result corresponds to a request from a currently-pending purchase, this
     * method will wake up the pending purchase.
     *
     * @param requestCode Code that identifies the request this activity result is in response to.
     * @param resultCode  Activity result code.
     * @param data        Activity result response data.
     * @return True if the Google service handled the result, false otherwise.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored and reported as not handled.
        if (requestCode != _pendingRequestCode) {
            // Before the first purchase the code is -1, so nothing is logged.
            if (_pendingRequestCode != -1)
                DpsLog.d(DpsLogCategory.PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
            return false;
        }

        DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);
        // Both fields are stored before the notify, so the woken purchase reads this result.
        _activityResultCode = resultCode;
        _activityData = data;

        synchronized (_purchaseLock) {
            _purchaseLock.notifyAll();
        }
        return true;
    }


    /**
     * Gets the list of purchase receipts that the user has.
     * <p/>
     * Since this method call blocks until the asynchronous fetch has completed and data has been returned, call this
     * in a thread other than the main thread.
     *
     * @return A list of Receipt objects the user has
     */
    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        List<Receipt> receipts = new ArrayList<>();

        try {
            // A null token asks for the first page of purchases.
            String continuationToken = null;

            // Repeats getPurchases with each returned continuation token until the token is null
            // or empty, adding every page to receipts.
            do {
                Bundle response;
                synchronized (_bindLock) {
                    bindIfNotBound();
                    response = _billingService.getPurchases(
                            3,
                            _appContext.getPackageName(),
                            Product.Type.SINGLE.toString(),
                            continuationToken);
                }

                Response responseCode = getResponseCodeFromIntentOrBundle(response);
                if (responseCode != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", responseCode);
                    // A failure on any page discards the receipts gathered from earlier pages and
                    // returns null.
                    return null;
                }

                if (!response.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                        !response.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                        !response.containsKey("INAPP_DATA_SIGNATURE_LIST"))
                {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
                    return null;
                }

                ArrayList<String> purchaseIds = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDatas = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> purchaseSignatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // This token drives the next loop pass; null or empty ends the loop.
                continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");

                DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", purchaseIds);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDatas);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", purchaseSignatures);
                DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

                // Pairs each purchase data entry with the signature at the same index.
                for (int i = 0; i < purchaseDatas.size(); ++i) {
                    String purchaseData = purchaseDatas.get(i);
                    String dataSignature = purchaseSignatures.get(i);

                    try {
                        // A receipt that fails to parse is logged and reported by telemetry, and
                        // the loop goes on with the next entry.
                        receipts.add(new Receipt(purchaseData, dataSignature));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
                        //TODO: What about the rest of the tokens or is useless?
                        _loggingService.createLogBuilder()
                                .setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.JSON_PARSE)
                                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                                .send();
                    }
                }
            } while (!Strings.isNullOrEmpty(continuationToken));
        } catch (RemoteException e) {
            // Includes the bind timeout from bindIfNotBound; any receipts gathered so far are
            // dropped.
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                    .send();
            return null;
        }

        return receipts;
    }

    /**
     * Callers already hold _bindLock, and Java monitors are reentrant, so taking it again here is
     * allowed. A failed bind surfaces as RemoteException, which the callers' existing catch blocks
     * handle.
     */
    private void bindIfNotBound() throws RemoteException, InterruptedException {
        synchronized (_bindLock) {
            if (_billingService == null) {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // Setting the package means the bind intent can resolve only inside that package.
                serviceIntent.setPackage("com.android.vending");
                _appContext.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);

                // wait releases _bindLock so onServiceConnected can run. It returns on notifyAll
                // or after 5000 ms, and the null check below tells the two apart.
                _bindLock.wait(5000);

                if (_billingService == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "_billingService init timed out");
                    throw new RemoteException("_billingService not initialized");
                }
            }
        }
    }


    /**
     * Takes Object so one method serves both getBuyIntent-style Bundles and activity-result
     * Intents; any other type throws IllegalArgumentException.
     */
    private Response getResponseCodeFromIntentOrBundle(Object data) {
        String source;
        Object responseCodeObj = null;

        if (data instanceof Intent) {
            // The code is read from the Intent's extras.
            responseCodeObj =((Intent)data).getExtras().get("RESPONSE_CODE");
            source = "Intent";
        }
        else if (data instanceof Bundle) {
            responseCodeObj = ((Bundle)data).get("RESPONSE_CODE");
            source = "Bundle";
        }
        else {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        int responseCode;

        if (responseCodeObj == null) {
            // A missing response code is a known issue; treat it as OK.
            DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", source);
            responseCode = 0;
        }
        else if (responseCodeObj instanceof Integer) {
            responseCode = (Integer)responseCodeObj;
        }
        else if (responseCodeObj instanceof Long) {
            // A Long code is narrowed to int before it is mapped.
            responseCode = (int)((Long)responseCodeObj).longValue();
        }
        else {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", source, responseCodeObj.getClass().getName());
            // This RuntimeException is not a RemoteException, so the callers' catch blocks do not
            // handle it.
            throw new RuntimeException("Unexpected type for " + source + " response code: " + responseCodeObj.getClass().getName());
        }

        // fromInt throws IllegalArgumentException for any code with no Response constant, such as
        // 2.
        return Response.fromInt(responseCode);
    }
}
