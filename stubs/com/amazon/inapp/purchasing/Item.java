// Stand-in for the Amazon in-app purchasing SDK's item (product) data.
package com.amazon.inapp.purchasing;

public class Item
{
    /**
     * Lacks the SDK's CONSUMABLE type, so only entitlements and subscriptions can be described.
     */
    public enum ItemType { ENTITLED, SUBSCRIPTION }

    private final String _sku;
    private final ItemType _itemType;
    private final String _price;
    private final String _title;
    private final String _description;

    public Item(String sku, ItemType itemType, String price, String title, String description)
    {
        _sku = sku;
        _itemType = itemType;
        _price = price;
        _title = title;
        _description = description;
    }

    public String getSku() { return _sku; }

    public ItemType getItemType() { return _itemType; }

    public String getPrice() { return _price; }

    public String getTitle() { return _title; }

    public String getDescription() { return _description; }
}
