// Stand-in for the Amazon in-app purchasing SDK: answers every request unpaid (every product asked listed at one price, but purchases fail and there are no receipts), asynchronously on its own thread.
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchasingManager
{
    private static final AtomicInteger _requestCount = new AtomicInteger();

    private static volatile PurchasingObserver _observer = null;

    /**
     * Registering does not lead to an onSdkAvailable callback as in the SDK, since this observer
     * interface has no such method.
     */
    public static void registerObserver(PurchasingObserver observer)
    {
        _observer = observer;
    }

    public static String initiateItemDataRequest(final Set<String> skus)
    {
        final String requestId = newRequestId();
        final PurchasingObserver observer = _observer;
        final Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus)
        {
            // Every SKU is listed as an entitlement titled with its own SKU and an empty
            // description, whatever its kind in the store catalogue.
            items.put(sku, new Item(sku, Item.ItemType.ENTITLED, "$1.99", sku, ""));
        }
        answer(observer, new Runnable()
        {
            @Override
            public void run()
            {
                observer.onItemDataResponse(new ItemDataResponse(requestId,
                        ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items, new HashSet<String>()));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku)
    {
        final String requestId = newRequestId();
        final PurchasingObserver observer = _observer;
        answer(observer, new Runnable()
        {
            @Override
            public void run()
            {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, null,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset)
    {
        final String requestId = newRequestId();
        final PurchasingObserver observer = _observer;
        answer(observer, new Runnable()
        {
            @Override
            public void run()
            {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, null,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        new HashSet<Receipt>(), Offset.BEGINNING, false));
            }
        });
        return requestId;
    }

    private static String newRequestId()
    {
        return "request-" + _requestCount.incrementAndGet();
    }

    private static void answer(PurchasingObserver observer, Runnable response)
    {
        if (observer == null)
            return;
        Thread thread = new Thread(response, "PurchasingManager");
        thread.setDaemon(true);
        thread.start();
    }
}
