/*
 * Turns the callback-based Amazon in-app purchasing API into blocking calls behind
 * PurchasingService. Each operation holds its own lock object, stores the request id returned by
 * AmazonPurchasingManager and waits on that lock. The inner observer forwards each response to a
 * handle method, which checks the id, fills the shared result field under the same lock and calls
 * notifyAll. getProducts and getReceipts wait at most 5000 ms per wait and return what was
 * gathered by then. purchase waits without limit and admits one purchase at a time through an
 * AtomicBoolean.
 */
package com.elrivik.andersen.patternbook.purchasing;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmazonPurchasingService extends PurchasingService
{
	private PurchasingObserver _purchasingObserver = null;
	/**
	 * Guards _getProductsRequestId and _productList; getProducts waits on it and
	 * handleItemDataResponse notifies it.
	 */
	private Object _getProductsLock;
	private String _getProductsRequestId;
	private List<Product> _productList;
	private Object _purchaseLock;
	private String _purchaseRequestId;
	/**
	 * True while a purchase call is between its compareAndSet and its reset.
	 */
	private AtomicBoolean _purchasing;
	private PurchaseResponse _purchaseResponse;
	private Object _getReceiptsLock;
	private String _getReceiptsRequestId;
	private List<Receipt> _receiptList;

	private AmazonPurchasingManager _purchasingManager;

	/**
	 * The observer is registered here, so responses can reach this instance's handlers as soon as
	 * it is built.
	 */
	public AmazonPurchasingService(AmazonPurchasingManager purchasingManager)
	{
		_getProductsLock = new Object();
		_productList = null;

		_purchaseLock = new Object();
		_purchasing = new AtomicBoolean(false);
		_purchaseResponse = null;

		_getReceiptsLock = new Object();
		_receiptList = null;

		_purchasingObserver = new PurchasingObserver(MainApplication.getAppContext());
		_purchasingManager = purchasingManager;
		_purchasingManager.registerObserver(_purchasingObserver);
	}

	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException
	{
		int maxSkus = AmazonPurchasingManager.ITEM_DATA_REQUEST_MAX_SKUS;
		// Ceiling division: 250 ids with 100 per batch give 2 + 1 = 3 batches, while 0 ids give 0
		// batches and an empty list with no request sent.
		int batches = productIds.size() / maxSkus + (productIds.size() % maxSkus > 0 ? 1 : 0);
		synchronized (_getProductsLock)
		{
			// A fresh list per call; the handler adds to it while this thread is inside wait,
			// which releases the lock.
			_productList = new ArrayList<Product>();

			for (int i = 0; i < batches; i++)
			{
				// For 250 ids the ranges are [0,100), [100,200) and [200,250).
				List<String> requestSkus = productIds.subList(i * maxSkus, Math.min(i * maxSkus + maxSkus, productIds.size()));
				// Copying into a HashSet collapses duplicate ids within a batch.
				Set<String> skus = new HashSet<String>(new ArrayList<String>(requestSkus));
				// Overwritten per batch, so a late answer to an earlier batch fails the id check
				// in handleItemDataResponse.
				_getProductsRequestId = _purchasingManager.initiateItemDataRequest(skus);
				// Returns on notify or after 5000 ms; a batch that times out adds nothing and the
				// loop goes on to the next.
				_getProductsLock.wait(5000); // Throw InterruptedException
			}
		}

		return _productList;
	}

	private void handleItemDataResponse(final ItemDataResponse itemDataResponse)
	{
		// Starts empty so FAILED, or any status the switch does not list, adds no products but
		// still notifies the waiting batch.
		Map<String, Item> itemData = new HashMap<String, Item>();
		// under the lock that getProducts stores the request id in, so an early answer waits for it
		synchronized (_getProductsLock) {
			// A mismatched id returns without notifying, so getProducts waits out its timeout.
			if (!itemDataResponse.getRequestId().equals(_getProductsRequestId)) {
				DpsLog.e(DpsLogCategory.PURCHASING, "requestId not match");
				return;
			}
		}

		switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL: {
				itemData = itemDataResponse.getItemData();
				break;
			}

			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS: {
				itemData = itemDataResponse.getItemData();
				DpsLog.d(DpsLogCategory.PURCHASING, "Unavailable SKUs: %s", itemDataResponse.getUnavailableSkus());
				break;
			}

			case FAILED: {
				DpsLog.e(DpsLogCategory.PURCHASING, "failed to get product list");
				break;
			}
		}

		// Adding under the lock keeps the list changes ordered with getProducts, which is parked
		// in wait at this point.
		synchronized (_getProductsLock) {
			for (String requestedSku : itemData.keySet()) {
				final Item item = itemData.get(requestedSku);
				DpsLog.d(DpsLogCategory.PURCHASING, "Item [sku: %s, type: %s, title: %s, price: %s]", item.getSku(), item.getItemType(), item.getTitle(), item.getPrice());
				// A Product constructor that rejects an item skips only that item.
				try
				{
					final Product product = new Product(item);
					_productList.add(product);
				}
				catch (IllegalArgumentException e)
				{
					DpsLog.e(DpsLogCategory.PURCHASING, e);
				}
			}
			_getProductsLock.notifyAll();
		}
	}

	@Override
	public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException
	{
		// Checked before the flag is set, so a bad id never blocks later purchases.
		if (productId == null || productId.length() == 0)
		{
			throw new IllegalArgumentException("productId must not be null or empty");
		}

		// A second concurrent call fails at once instead of queuing behind the first.
		if (!_purchasing.compareAndSet(false, true))
		{
			throw new IllegalStateException("Can't start purchase because another purchase is in progress");
		}

		synchronized (_purchaseLock)
		{
			_purchaseRequestId = _purchasingManager.initiatePurchaseRequest(productId);
			// No timeout: it ends only when handlePurchaseResponse notifies or the thread is
			// interrupted.
			_purchaseLock.wait();
		}
		_purchasing.set(false);

		// Read after the lock is released; it was set by handlePurchaseResponse before its
		// notifyAll.
		return _purchaseResponse;
	}

	void handlePurchaseResponse(final com.amazon.inapp.purchasing.PurchaseResponse purchaseResponse)
	{
		synchronized (_purchaseLock)
		{
			// A new result on every response, so even a mismatched id wakes purchase with ERROR
			// rather than leaving it blocked.
			_purchaseResponse = new PurchaseResponse();

			if (!purchaseResponse.getRequestId().equals(_purchaseRequestId))
			{
				DpsLog.e(DpsLogCategory.PURCHASING, "purchase request id not match");
				_purchaseResponse.response = Response.ERROR;
				_purchaseLock.notifyAll();
				return;
			}

			boolean haveReceipt = false;
			PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
			DpsLog.d(DpsLogCategory.PURCHASING, "handlePurchaseResponse, status: %s", status.toString());
			// SUCCESSFUL maps to OK, FAILED to ERROR, INVALID_SKU to ITEM_UNAVAILABLE and
			// ALREADY_ENTITLED to ITEM_ALREADY_OWNED; only SUCCESSFUL goes on to read a receipt.
			if (status == PurchaseRequestStatus.SUCCESSFUL)
			{
				_purchaseResponse.response = Response.OK;
				haveReceipt = true;
			}
			else if (status == PurchaseRequestStatus.FAILED)
			{
				_purchaseResponse.response = Response.ERROR;
			}
			else if (status == PurchaseRequestStatus.INVALID_SKU)
			{
				_purchaseResponse.response = Response.ITEM_UNAVAILABLE;
			}
			else if (status == PurchaseRequestStatus.ALREADY_ENTITLED)
			{
				_purchaseResponse.response = Response.ITEM_ALREADY_OWNED;
			}
			if (haveReceipt)
			{
				// If the Receipt constructor rejects the store receipt, the result becomes ERROR
				// even though the status was SUCCESSFUL.
				try
				{
					final com.amazon.inapp.purchasing.Receipt receipt = purchaseResponse.getReceipt();
					_purchaseResponse.receipt = new Receipt(receipt, purchaseResponse.getUserId());
					DpsLog.d(DpsLogCategory.PURCHASING, "Purchase Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s, purchaseToken: %s]",
						receipt.getSku(), receipt.getItemType(),
						receipt.getSubscriptionPeriod() != null ? receipt.getSubscriptionPeriod().getStartDate() : null, receipt.getSubscriptionPeriod() != null ? receipt.getSubscriptionPeriod().getEndDate() : null,
						purchaseResponse.getUserId(), receipt.getPurchaseToken());
				}
				catch (IllegalArgumentException e)
				{
					DpsLog.e(DpsLogCategory.PURCHASING, e);
					_purchaseResponse.response = Response.ERROR;
				}
			}
			_purchaseLock.notifyAll();
		}
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException
	{
		synchronized (_getReceiptsLock)
		{
			// Refilled from scratch on each call; the handler replaces it with null on failure.
			_receiptList = new ArrayList<Receipt>();
			// Offset.BEGINNING asks for the whole purchase history, not just changes since an
			// earlier call.
			_getReceiptsRequestId = _purchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			// One 5000 ms wait covers every page, because the handler sends the next request
			// instead of notifying while more pages remain.
			_getReceiptsLock.wait(5000);
		}
		return _receiptList;
	}

	void handlePurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		synchronized (_getReceiptsLock) {
			// A mismatched id is dropped without notify, leaving getReceipts to its timeout.
			if (!purchaseUpdatesResponse.getRequestId().equals(_getReceiptsRequestId)) {
				DpsLog.e(DpsLogCategory.PURCHASING, "request id not matched");
				return;
			}

			// Null instead of an empty list lets the caller tell a failed request from a user with
			// no receipts.
			if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesRequestStatus.SUCCESSFUL) {
				_receiptList = null;
				_getReceiptsLock.notifyAll();
				return;
			}

			final Set<com.amazon.inapp.purchasing.Receipt> receipts = purchaseUpdatesResponse.getReceipts();
			// A null receipt set adds nothing but still reaches the isMore check below.
			if (receipts != null)
			{
				DpsLog.d(DpsLogCategory.PURCHASING, "Got receipts:");
				for (final com.amazon.inapp.purchasing.Receipt receipt : receipts)
				{
					// A receipt the Receipt constructor rejects is logged and skipped; the rest
					// are kept.
					try
					{
						final Receipt r = new Receipt(receipt, purchaseUpdatesResponse.getUserId());
						_receiptList.add(r);
						DpsLog.d(DpsLogCategory.PURCHASING, "Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s, purchaseToken: %s]",
							receipt.getSku(), receipt.getItemType(),
							receipt.getSubscriptionPeriod() != null ? receipt.getSubscriptionPeriod().getStartDate() : null, receipt.getSubscriptionPeriod() != null ? receipt.getSubscriptionPeriod().getEndDate() : null,
							purchaseUpdatesResponse.getUserId(), receipt.getPurchaseToken());
					}
					catch (IllegalArgumentException e)
					{
						DpsLog.e(DpsLogCategory.PURCHASING, e);
					}
				}
			}

			// With isMore set, the next page is requested from this response's offset and the
			// waiter stays blocked; only the last page notifies.
			if (purchaseUpdatesResponse.isMore()) {
				_purchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
			} else {
				_getReceiptsLock.notifyAll(); // no more item
			}
		}
	}

	/**
	 * Non-static, so each callback runs the enclosing instance's handle method, which picks the
	 * lock and result fields.
	 */
	private class PurchasingObserver extends BasePurchasingObserver
	{

		public PurchasingObserver(Context context)
		{
			super(context);
		}

		@Override
		public void onItemDataResponse(final ItemDataResponse itemDataResponse)
		{
			DpsLog.d(DpsLogCategory.PURCHASING, "onItemDataResponse");
			handleItemDataResponse(itemDataResponse);
		}

		@Override
		public void onPurchaseResponse(final com.amazon.inapp.purchasing.PurchaseResponse purchaseResponse)
		{
			DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseResponse");
			handlePurchaseResponse(purchaseResponse);
		}

		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
		{
			DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseUpdatesResponse");
			handlePurchaseUpdatesResponse(purchaseUpdatesResponse);
		}

	}
}
