/*
 * Holds one purchasable product's details. It is built either from a JSON SKU-details entry or
 * from an Amazon Item. Type maps each kind to the string code that the billing calls take.
 * toString returns the original JSON, or for Item-built products builds a JSON with the same keys
 * once and caches it.
 */
package com.elrivik.andersen.patternbook.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    /**
     * Each constant's toString gives its code ("inapp" or "subs"), which GooglePurchasingService
     * passes as the billing item type.
     */
    public enum Type {
        SINGLE("inapp"),
        SUBSCRIPTION("subs");

        private String _type;

        private Type(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }

        /**
         * Needs an exact match with a code. A null or unknown value throws
         * IllegalArgumentException, which is not a JSONException, so the JSON constructor passes
         * it on.
         */
        public static Type fromString(CharSequence type) {
            if (type != null) {
                for (Type t : Type.values()) {
                    if (t.toString().contentEquals(type)) {
                        return t;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown product type");
        }
    }

    public final String id;
    public final String price;
    /**
     * Set only by the JSON constructor; null for products built from an Item.
     */
    public final String priceAmountMicros; // google play only
    public final String priceCurrencyCode; // google play only

    public final String title;
    public final String description;

    public final Type type;

    /**
     * Source JSON for JSON-built products; for Item-built products it stays null until toString
     * fills it.
     */
    private String _json;


    /**
     * Constructs a Product object from JSON. The JSON string is kept around to be returned when
     * asking for a JSON representation of the object.
     *
     * @param json JSON string with the product info
     * @throws JSONException
     */
    public Product(String json) throws JSONException {
        _json = json;
        JSONObject jsonObject = new JSONObject(_json);

        // optString returns an empty string for a missing key, so absent fields become "" rather
        // than null. Only "type" must be present and valid.
        id = jsonObject.optString("productId");
        type = Type.fromString(jsonObject.optString("type"));
        price = jsonObject.optString("price");
        priceAmountMicros =  jsonObject.optString("price_amount_micros");
        priceCurrencyCode = jsonObject.optString("price_currency_code");
        title = jsonObject.optString("title");
        description = jsonObject.optString("description");
    }

    /**
     * Constructs a product object from product information provided within the Amazon system.
     *
     * @param item Amazon item with the product info
     * @throws IllegalArgumentException
     */
    public Product(Item item) throws IllegalArgumentException {
        id = item.getSku();
        price = item.getPrice();
        priceAmountMicros =  null;
        priceCurrencyCode = null;
        title = item.getTitle();
        description = item.getDescription();

        Item.ItemType it = item.getItemType();

        // ENTITLED items map to SINGLE and SUBSCRIPTION items map to SUBSCRIPTION; any other item
        // type throws.
        if (it ==  Item.ItemType.ENTITLED) {
            type = Type.SINGLE;
        } else if (it ==  Item.ItemType.SUBSCRIPTION) {
            type = Type.SUBSCRIPTION;
        } else {
            throw new IllegalArgumentException("We don't support such item type: " + it);
        }

    }

    /**
     * Returns the JSON representation of the filled object, following the format which we use to receive JSONs from
     * Google Play.
     *
     * @return The JSON representation of the object.
     */
    @Override
    public String toString() {
        // Builds the JSON only once; later calls return the cached string.
        if (_json == null) {
            JSONObject jsonObject = new JSONObject();

            try {
                String[] keys = {
                        "productId", "type", "price", "title", "description", "price_amount_micros",
                        "price_currency_code"
                };
                String[] values = {
                        id, type.toString(), price, title, description, priceAmountMicros,
                        priceCurrencyCode
                };
                for (int i = 0; i < keys.length; i++) {
                    // putOpt skips null values, so Item-built products leave out
                    // price_amount_micros and price_currency_code.
                    jsonObject.putOpt(keys[i], values[i]);
                }
                _json = jsonObject.toString();
            } catch (JSONException e) {
                // On failure _json stays null, so this call returns null and the next call tries
                // again.
                DpsLog.e(DpsLogCategory.PURCHASING, e, "unable to encode json");
            }
        }
        return _json;
    }
}
