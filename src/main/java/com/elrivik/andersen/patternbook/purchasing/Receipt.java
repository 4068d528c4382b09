/*
 * An immutable record of one purchase from the Google, Amazon or Samsung marketplace. Each
 * constructor fills the shared fields from its marketplace's data and sets the other marketplaces'
 * fields to null or false. toString turns the receipt back into a marketplace-specific string:
 * JSON for Google and Amazon, and Base64-encoded JSON for Samsung. State converts Google's integer
 * purchase state.
 */
package com.elrivik.andersen.patternbook.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public
class Receipt
{
	/**
	 * Set from the Amazon or Samsung input, and always null for Google receipts.
	 */
	public final String userId;
	public final Marketplace marketplace;

	public final String productId;
	public final String purchaseToken;

	/**
	 * Google receipts are always SINGLE, whatever product was bought.
	 */
	public final Product.Type type; // subscription vs. single

	public final Date subscriptionStartDate;
	public final Date subscriptionEndDate;

	public final String googleSignature;
	public final String googleOrderId;
	public final String googlePackageName;
	public final Date googlePurchaseTime;
	/**
	 * Set only for Google receipts and null otherwise.
	 */
	public final State googlePurchaseState;
	public final String googlePayload;
	/** The original raw json string. */
	public final String googleOriginalJson;

	 /** These values come from the Samsung purchase bundle */
	public final String samsungDeviceId;
	public final String samsungPublisherId;
	public final String samsungProductId;
	/**
	 * False for any receipt that did not come from a Samsung bundle.
	 */
	public final boolean samsungIsTest;

	public
	enum State
	{
		PURCHASED(0),
		CANCELLED(1),
		REFUNDED(2);

		private
		State(int state)
		{
			_state = state;
		}

		public
		int toInt()
		{
			return _state;
		}

		/**
		 * Searches the constants in order, so 2 gives REFUNDED, while 3 or -1 throws
		 * IllegalArgumentException.
		 */
		public static State fromInt(int state)
		{
			for (State s : values())
			{
				if (s.toInt() == state)
				{
					return s;
				}
			}
			throw new IllegalArgumentException("Unknown purchase state");
		}

		private final int _state;
	}

	/**
	 * Throws JSONException if signedData is not a JSON object. Missing keys do not throw:
	 * optString gives an empty string, optLong gives 0 and optInt gives 0, which fromInt maps to
	 * PURCHASED. A purchaseState outside 0 to 2 throws IllegalArgumentException.
	 */
	public Receipt(String signedData, String signature) throws JSONException {
		this.marketplace = Marketplace.GOOGLE;
		this.googleOriginalJson = signedData;
		this.googleSignature = signature;

		JSONObject googlePayloadJson = new JSONObject(googleOriginalJson);
		this.productId = googlePayloadJson.optString("productId");
		this.purchaseToken = googlePayloadJson.optString("purchaseToken");
		this.googleOrderId = googlePayloadJson.optString("orderId");
		this.googlePackageName = googlePayloadJson.optString("packageName");
		// If purchaseTime is missing, this becomes a Date at time zero.
		this.googlePurchaseTime = new Date(googlePayloadJson.optLong("purchaseTime"));
		this.googlePurchaseState = State.fromInt(googlePayloadJson.optInt("purchaseState"));
		this.googlePayload = googlePayloadJson.optString("developerPayload");

		// Set any remaining fields to null
		this.userId        = null;
		this.type          = Product.Type.SINGLE;
		this.subscriptionStartDate = null;
		this.subscriptionEndDate = null;

        // Samsung fields are null
		this.samsungDeviceId    = null;
		this.samsungPublisherId = null;
		this.samsungProductId   = null;
		this.samsungIsTest      = false;
	}

	/**
	 * A null receipt is rejected. userId is stored as given and may be null.
	 */
	public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException {
		if (null == receipt) {
			throw new IllegalArgumentException("receipt should not be null");
		}
		this.marketplace = Marketplace.AMAZON;
		this.userId = userId;
		this.purchaseToken = receipt.getPurchaseToken();
		this.productId	= receipt.getSku();
		// The subscription period is read only for subscription items, and both dates come from
		// that period.
		if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
			this.type 		= Product.Type.SUBSCRIPTION;
			this.subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
			this.subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
		} else {
			this.type = Product.Type.SINGLE;
			this.subscriptionStartDate = null;
			this.subscriptionEndDate = null;
		}

		// Set any remaining fields to null
		this.googleOrderId = null;
		this.googleSignature = null;
		this.googlePackageName = null;
		this.googlePurchaseTime = null;
		this.googlePurchaseState = null;
		this.googlePayload = null;
		this.googleOriginalJson = null;

        // Samsung fields are null
        this.samsungDeviceId    = null;
        this.samsungPublisherId = null;
        this.samsungProductId   = null;
        this.samsungIsTest      = false;
	}

    /**
     * Bundle getters do not throw on missing keys: getString returns null, getBoolean returns
     * false and getInt returns 0.
     */
    public Receipt(Bundle receiptBundle) {
        if (null == receiptBundle) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        this.marketplace = Marketplace.SAMSUNG;
        this.productId	=   receiptBundle.getString("adobeProductId");
        this.purchaseToken = receiptBundle.getString("purchaseId");
        this.userId = receiptBundle.getString("userId");
        this.samsungDeviceId    = receiptBundle.getString("deviceId");
        this.samsungIsTest      = receiptBundle.getBoolean("isTest");
        this.samsungPublisherId = receiptBundle.getString("publisherId");

        this.samsungProductId = receiptBundle.getString("samsungProductId");

        // Order type 4 denotes a subscription
        int orderType = receiptBundle.getInt("orderType");
        // Any other orderType, including 0 from a missing key, is treated as SINGLE.
        if (orderType == 4) {
            this.type 		= Product.Type.SUBSCRIPTION;
        } else {
            this.type = Product.Type.SINGLE;
        }

        // Samsung receipts carry no subscription dates, even when the type is SUBSCRIPTION.
        this.subscriptionStartDate = null;
        this.subscriptionEndDate = null;

        // Set any remaining fields to null
        this.googleOrderId = null;
        this.googleSignature = null;
        this.googlePackageName = null;
        this.googlePurchaseTime = null;
        this.googlePurchaseState = null;
        this.googlePayload = null;
        this.googleOriginalJson = null;
    }

	/** Return a string representing the receipt for this purchase */
	@Override
	public
	String toString()
	{
		JSONObject json = new JSONObject();
		try
		{
			if (this.marketplace == Marketplace.GOOGLE)
			{
				// Keeps the exact signed string and signature side by side, so the JSON is never
				// re-serialized.
				json.put("signedData", googleOriginalJson);
				json.put("signature", googleSignature);
				return json.toString();
			}
			else if (this.marketplace == Marketplace.AMAZON)
			{
				json.put("purchaseToken", purchaseToken);
				json.put("userId", userId);
				return json.toString();
			}
			else if(this.marketplace == Marketplace.SAMSUNG)
			{
                json.put("adobeProductId", productId);
                json.put("purchaseId", purchaseToken);
                json.put("userId", userId);
                // Writes only 4 or 1, so a receipt read with an orderType such as 2 comes back out
                // as 1.
                json.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
                json.put("deviceId", samsungDeviceId);
                json.put("publisherId", samsungPublisherId);
                json.put("samsungProductId", samsungProductId);
                json.put("isTest", samsungIsTest);

                // The JSON text is encoded as UTF-8 bytes and then Base64 with DEFAULT flags,
                // which inserts line breaks into the output.
                return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.DEFAULT);
			}
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
		}
		catch (UnsupportedEncodingException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
		}
		// Reached when the marketplace is none of the three, or when encoding failed.
		return "";
	}
}
