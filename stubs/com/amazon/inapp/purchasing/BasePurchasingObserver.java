// Stand-in for the Amazon in-app purchasing SDK's observer base class: ignores every response.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver
{
    public BasePurchasingObserver(Context context)
    {
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse)
    {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
    }
}
