/*
 * Base type for the store-specific purchasing services. It declares product lookup, receipt
 * listing, a blocking purchase and an activity-result hook. Response maps the integer codes
 * returned by billing calls to named values. PurchaseResponse carries one purchase's outcome.
 */
package com.elrivik.andersen.patternbook.purchasing;

import android.content.Intent;

import java.util.List;

public abstract class PurchasingService {
    /**
     * Both fields start null. GooglePurchasingService sets receipt only when the purchase
     * succeeds.
     */
    public static class PurchaseResponse {
        public Response response = null;
        public Receipt receipt = null;
    }

    /**
     * The integer values are compared with raw billing response codes. No constant has the value
     * 2.
     */
    public enum Response {
        OK(0),
        USER_CANCELLED(1),
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        DEVELOPER_ERROR(5),
        ERROR(6),
        ITEM_ALREADY_OWNED(7),
        ITEM_NOT_OWNED(8);

        private final int _response;

        private Response(int response) {
            _response = response;
        }

        public int toInt() {
            return _response;
        }

        /**
         * Linear search over the constants. Any integer with no constant throws
         * IllegalArgumentException.
         */
        public static Response fromInt(int response) {
            for (Response r : Response.values()) {
                if (r.toInt() == response) {
                    return r;
                }
            }

            throw new IllegalArgumentException("Unknown response");
        }
    }

    /**
     * Retrieves product information.
     * This method blocks until the asynchronous fetch has completed and data has been returned.
     *
     * @param itemSkus SKU product IDs to query.
     * @return List of products that exist in the current platform.
     * @throws InterruptedException
     */
    public abstract List<Product> getProducts(List<String> itemSkus) throws InterruptedException;

    /**
     * Fetches the list of products that the user has purchased.
     * This method blocks until the asynchronous fetch has completed and data has been returned.
     *
     * @return List of receipts the user has available.
     * @throws InterruptedException
     */
    public abstract List<Receipt> getReceipts() throws InterruptedException;

    /**
     * Starts a purchase using the product in question. Call this using a separate thread as the function blocks.
     *
     * @param activity               The PurchasingActivity responsible for the purchase.
     * @param productId              Product identifier
     * @param demographicId          Developer payload passed along with the purchase
     * @return PurchaseResponse with the response and, upon a successful purchase, the receipt; null on errors.
     * @throws InterruptedException
     */
    public abstract PurchaseResponse purchase(PurchasingActivity activity, String productId, String demographicId) throws InterruptedException;

    /**
     * Hook to be called whenever an activity result comes in.
     * Some services won't need to handle this, but others (like Google) will.
     *
     * @param requestCode Code that identifies the request this activity result is in response to.
     * @param resultCode  Activity result code.
     * @param data        Activity result response data.
     * @return True if the service handled the result, false otherwise.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The default claims every result as handled, even though it does nothing with it.
        return true;
    }
}
