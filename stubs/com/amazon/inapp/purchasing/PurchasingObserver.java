// Stand-in for the Amazon in-app purchasing SDK's observer interface.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver
{
    void onItemDataResponse(ItemDataResponse itemDataResponse);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
