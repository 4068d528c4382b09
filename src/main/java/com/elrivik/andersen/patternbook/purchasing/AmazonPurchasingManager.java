/*
 * Wraps the static Amazon in-app PurchasingManager calls in an instance that
 * AmazonPurchasingService can hold. Each initiate method passes its argument through and returns
 * the request id that the matching observer response carries.
 */
package com.elrivik.andersen.patternbook.purchasing;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.Set;

public class AmazonPurchasingManager
{
	/**
	 * AmazonPurchasingService.getProducts splits SKU lists into batches of this size, and being
	 * public and non-final, changing it alters later batching.
	 */
	public static int ITEM_DATA_REQUEST_MAX_SKUS = 100;

	public AmazonPurchasingManager()
	{
	}

	public void registerObserver(PurchasingObserver purchasingObserver)
	{
		PurchasingManager.registerObserver(purchasingObserver);
	}

	public String initiateItemDataRequest(Set<String> skus)
	{
		return PurchasingManager.initiateItemDataRequest(skus);
	}

	public String initiatePurchaseRequest(String sku)
	{
		return PurchasingManager.initiatePurchaseRequest(sku);
	}

	public String initiatePurchaseUpdatesRequest(Offset offset)
	{
		return PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	}
}
