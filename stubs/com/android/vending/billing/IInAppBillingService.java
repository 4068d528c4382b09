// Stand-in for Google Play's in-app billing v3 service interface (AIDL): its Stub answers unpaid (billing supported and every product asked listed at one price, but no purchase goes through and nothing is owned).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * A local service: tests may subclass it and hand it to the connection. asInterface gives a
     * plain Stub for any binder that is not one (there is no Play Store to talk to).
     */
    class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int BILLING_UNAVAILABLE = 3;
        private static final String PRICE = "$1.99";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder)
        {
            IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Stub();
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            return 0;
        }

        /** OK with the details of each product asked, all at one price. */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            ArrayList<String> details = new ArrayList<String>();
            try
            {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", PRICE)
                            .put("price_amount_micros", "1990000").put("price_currency_code", "USD").put("title", sku).toString());
                }
            }
            catch (JSONException e)
            {
                return response(6);
            }
            Bundle response = response(0);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        /** Unpaid: no purchase can be made here. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            return response(BILLING_UNAVAILABLE);
        }

        /** OK with empty lists and no continuation token: nothing is owned. */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            Bundle response = response(0);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return response;
        }

        private static Bundle response(int responseCode)
        {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", responseCode);
            return response;
        }
    }
}
