// Stand-in for the Amazon in-app purchasing SDK's purchase receipt.
package com.amazon.inapp.purchasing;

public class Receipt
{
    private final String _sku;
    private final Item.ItemType _itemType;
    private final String _purchaseToken;
    private final SubscriptionPeriod _subscriptionPeriod;

    public Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod)
    {
        _sku = sku;
        _itemType = itemType;
        _purchaseToken = purchaseToken;
        _subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() { return _sku; }

    public Item.ItemType getItemType() { return _itemType; }

    public String getPurchaseToken() { return _purchaseToken; }

    /** Null unless the item is a subscription. */
    public SubscriptionPeriod getSubscriptionPeriod() { return _subscriptionPeriod; }
}
