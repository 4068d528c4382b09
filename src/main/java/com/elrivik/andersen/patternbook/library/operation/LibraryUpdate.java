package com.elrivik.andersen.patternbook.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.elrivik.andersen.patternbook.LibraryActivity;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.distribution.DistributionService.GetFoliosResponse;
import com.elrivik.andersen.patternbook.entitlement.Entitlement;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.entitlement.exceptions.EntitlementException;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.exceptions.DistributionException;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.model.Subscription;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.purchasing.Product;
import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.purchasing.Receipt;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.RenditionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class LibraryUpdate extends Operation<Void> {

	@Inject
	PersistenceManager _persistenceManager;

	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	RenditionUtils _renditionUtils;

	@Inject
	DistributionService _distributionService;

	@Inject
	FolioFactory _folioFactory;

	@Inject
	SettingsService _settingsService;

	Map<String, Folio> _pendingRemovals = null;
	Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

	private LibraryModel _libraryModel;

	public LibraryUpdate(LibraryModel libraryModel) {
		super(true);
		_libraryModel = libraryModel;
		_isCancelable = true;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_libraryModel);
	}

	@Override
	public void doWork() throws Throwable {
		_pendingRemovals = _libraryModel.getFolios().clone();
		_pendingFolioUpdates = HashMultimap.create();
		boolean needsPersist = false;
		GetFoliosResponse getFoliosResponse = null;
		DistributionException distributionException = null;

		// only get the folio list if we are not the content viewer or we are authenticated
		if (!_settingsService.isAdobeContentViewer() ||
				_distributionService.isAuthenticated()) {
			getFoliosResponse = _distributionService.getFolios(
					_libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString());
			// Check response to make sure folios is good
			try {
				checkResponse(getFoliosResponse);
			} catch (DistributionException e) {
				handleException(e, getFoliosResponse);
				distributionException = e;
			}

		}
		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
		checkForInterruption();
		if (getFoliosResponse != null && getFoliosResponse.descriptors != null &&
				HttpUtils.isHttpSuccessful(getFoliosResponse.responseCode)) {
			// update library using latest folio info
			needsPersist = processLatestFolioList(getFoliosResponse);
		} else {
			// remove folios that are not viewable and not in latest distro
			if (getFoliosResponse != null && getFoliosResponse.responseCode == 304) {
				needsPersist = removeUnavailableFolios();
			}
			// consider all current folios in pending list for app store
			// updating
			for (Folio folio : _libraryModel.getFolios().values()) {
				if (!Strings.isNullOrEmpty(folio.getProductId())) {
					FolioDescriptor desc = new FolioDescriptor();
					desc.id = folio.getId();
					_pendingFolioUpdates.put(folio.getProductId(), desc);
				}
				checkForInterruption();
			}
		}
		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
		checkForInterruption();
		if (!_settingsService.isAdobeContentViewer()) {
			needsPersist |= updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();
			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
			checkForInterruption();
			if (_pendingFolioUpdates.size() > 0) {
				updatePendingFolioDescriptorsWithEntitlements();
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
				checkForInterruption();
				List<Product> products = getProducts();
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
				checkForInterruption();
				if (products != null) {
					for (Product product : products) {
						String productId = product.id;
						// update Store details for all folios pending with app
						// store.
						for (FolioDescriptor desc : _pendingFolioUpdates.get(productId)) {
							updatePrice(desc, product.price, product.priceAmountMicros, product.priceCurrencyCode);
							updateStoreDescription(desc, product.description);
							applyDescriptorForFolio(desc);
						}
						_pendingFolioUpdates.removeAll(productId);
					}
					// walk prices of remaining folios
					Iterator<FolioDescriptor> remainingFolios = _pendingFolioUpdates.values().iterator();
					while (remainingFolios.hasNext()) {
						FolioDescriptor desc = remainingFolios.next();
						updatePrice(desc, null, null, null);
						applyDescriptorForFolio(desc);
						remainingFolios.remove();
					}
				}
				needsPersist = true;
			}
		}
		// apply remaining descriptors
		if (_pendingFolioUpdates.size() > 0) {
			needsPersist = true;
			Iterator<FolioDescriptor> remainingFolios = _pendingFolioUpdates.values().iterator();
			while (remainingFolios.hasNext()) {
				// drop the descriptor once it has been applied to a folio in the library
				if (applyDescriptorForFolio(remainingFolios.next())) {
					remainingFolios.remove();
				}
			}
		}

		if (needsPersist) {
			_libraryModel.persist();
		}
		_pendingRemovals = null;
		_pendingFolioUpdates = null;
		// rethrow the distribution exception
		if(distributionException != null){
			throw distributionException;
		}

	}

	// ****************************************************
	// LIBRARY RECONCILE METHODS
	// ****************************************************

	// ///////////////////////////////////////////////////////////////
	// removeUnavailableFolios
	//
	/**
	 * <p>
	 * remove the folios that are not viewable and are no longer available
	 * </p>
	 *
	 * @return True if folios were removed from the library model
	 */

	private boolean removeUnavailableFolios() throws SQLException {
		boolean needsPersist = false;
		List<Folio> foliosToRemove = new ArrayList<Folio>();
		for (Folio folio : _pendingRemovals.values()) {
			if (!folio.isViewable() && folio.getCurrentServerVersion() == -1) {
				foliosToRemove.add(folio);
			}
		}
		if (foliosToRemove.size() > 0) {
			_libraryModel.removeFolios(_key, foliosToRemove);
			for (Folio folio : foliosToRemove) {
				folio.unpersist();
			}
			needsPersist = true;
		}
		return needsPersist;
	}

	// ///////////////////////////////////////////////////////////////
	// processLatestFolioList
	//
	/**
	 * <p>
	 * Compares the latest and current folio lists. <br/>
	 * Add any new folios to the library model. <br/>
	 * Updates any existing folios details. <br/>
	 * Removes (marks for deletion) any folios that are no longer on the server
	 * </p>
	 *
	 * @param getFoliosResponse
	 *            response from distribution
	 * @return True if the library model needs to be persisted
	 */
	protected boolean processLatestFolioList(GetFoliosResponse getFoliosResponse) throws SQLException {
		boolean needsPersist = false;
		List<Folio> newFolios = new ArrayList<Folio>();
		List<Folio> foliosToRemove = new ArrayList<Folio>();
		// process folios
		for (FolioDescriptor desc : _renditionUtils.filterFolioByRenditions(getFoliosResponse.descriptors)) {
			Folio folio = _pendingRemovals.get(desc.id);
			if (folio == null) {
				newFolios.add(_folioFactory.createFolio(desc));
				// add to pending list for app store every time we
				// need to find out if an update occurred from repurchase
				if (!Strings.isNullOrEmpty(desc.productId)) {
					_pendingFolioUpdates.put(desc.productId, desc);
				}
			} else {
				if (!folio.shouldPersist()) {
					folio.setShouldPersist(_key, true);
					needsPersist = true;
				}
				needsPersist |= processUpdatedFolioDetails(desc, folio);
			}
		}
		// mark expired folios that are viewable for deletion, otherwise
		// delete them completely
		for (Folio folio : _pendingRemovals.values()) {
			if (folio.isViewable()) {
				folio.markForDeletion(_key);
			} else {
				foliosToRemove.add(folio);
			}
		}
		// persist new folios
		if (newFolios.size() > 0) {
			_libraryModel.addFolios(_key, newFolios);
			needsPersist = true;
		}
		// persist removed folios
		if (foliosToRemove.size() > 0) {
			_libraryModel.removeFolios(_key, foliosToRemove);
			for (Folio folio : foliosToRemove) {
				folio.unpersist();
			}
			needsPersist = true;
		}
		// update folio last modified date
		_libraryModel.setServerLastModifiedDate(_key, getFoliosResponse.lastModified);
		return needsPersist;
	}

	// ///////////////////////////////////////////////////////////////
	// processUpdatedFolioDetails
	//
	/**
	 * <p>
	 * updates existing folios details from the folio descriptor
	 * </p>
	 * 
	 * @param desc
	 *            latest folio descriptor
	 * @param folio
	 *            folio currently in the library
	 * @return True if the folio was updated
	 */
	private boolean processUpdatedFolioDetails(FolioDescriptor desc, Folio folio) {
		boolean needsPersist = false;

		// if updated folio freebie status changed, clear fields related to app
		// store on client
		if (!folio.isFree() && desc.isFree) {
			desc.price = "";
			desc.priceAmountMicros = "";
			desc.priceCurrencyCode = "";
		}

		// remove folio from the pendingRemovals map
		_pendingRemovals.remove(desc.id);

		// if both old and new descriptor have product IDs add it to the
		// pendingFolioUpdate list for app store update
		if (!Strings.isNullOrEmpty(folio.getProductId()) && !Strings.isNullOrEmpty(desc.productId)) {
			_pendingFolioUpdates.put(desc.productId, desc);
		} else if (folio.updateWith(_key, desc)) {
			needsPersist = true;
		}
		return needsPersist;
	}

	// ****************************************************
	// PURCHASING METHODS
	// ****************************************************

	private List<Product> getProducts() {
		List<Product> products = null;
		try {
			if (_purchasingServiceFactory.getPurchasingService() != null) {
				products = _purchasingServiceFactory.getPurchasingService().getProducts(
						new ArrayList<String>(_pendingFolioUpdates.keySet()));
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
					"Got an interrupted exception while attempting to retrieve products from purchasing store.");
		}
		return products;
	}

	// ****************************************************
	// ENTITLEMENT METHODS
	// ****************************************************

	private void updatePendingFolioDescriptorsWithEntitlements() {
		List<Entitlement> entitlements = null;
		Multimap<String, FolioDescriptor> pendingFoliosWithNoEntitlements = HashMultimap
				.create(this._pendingFolioUpdates);
		try {
			entitlements = _entitlementService.getEntitlements();
		} catch (EntitlementException e) {
			entitlements = null;
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
		}
		if (entitlements != null) {
			for (Entitlement entitlement : entitlements) {
				Collection<FolioDescriptor> descriptors = _pendingFolioUpdates.get(entitlement.productId);
				for (FolioDescriptor desc : descriptors) {
					desc.entitlementType = Strings.nullToEmpty(entitlement.type);
					desc.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
					desc.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
					pendingFoliosWithNoEntitlements.remove(entitlement.productId, desc);
				}
				if (descriptors.isEmpty()) {
					DpsLog.w(DpsLogCategory.ENTITLEMENT,
							"productID: [%s] is entitled, but unavailable in our non-free list.",
							entitlement.productId);
				}
			}
			for (FolioDescriptor desc : pendingFoliosWithNoEntitlements.values()) {
				Folio folio = _libraryModel.getFolios().get(desc.id);
				if (!"UNSYNCED".equals(folio.getEntitlementType())) {
					desc.entitlementType = "";
				}
			}
		}
	}

	// ****************************************************
	// RECEIPT METHODS
	// ****************************************************

	private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
		boolean needsPersist = false;
		List<Receipt> receipts = null;

		// subsToRemove starts with the subscriptions that the library had
		// prior to this update
		Map<?, Subscription> subsToRemove = _libraryModel.getSubscriptions().clone();
		try {
			if (_purchasingServiceFactory.getPurchasingService() != null) {
				receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
					"Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
		}
		if (receipts != null) {
			for (Receipt r : receipts) {
				if (r.type == Product.Type.SINGLE) {
					FolioDescriptor desc = Iterables.getFirst(_pendingFolioUpdates.get(r.productId), null);
					if (desc != null) {
						Folio folio = _libraryModel.getFolios().get(desc.id);
						final String entitlementType = folio.getEntitlementType();
						if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {
							try {
								_entitlementService.registerReceipt(desc.id, r);
								desc.entitlementType = "receipt";
							} catch (Exception e) {
								if (e instanceof ViewerException
										&& (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
												|| ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION || ((ViewerException) e)
												.getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
									// leave the folio not marked entitled
									DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
											"Receipt validation for %s failed. Folio not marked entitled.",
											desc.productId);
								} else {
									desc.entitlementType = "UNSYNCED";
									DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
											"Receipt validation for %s failed. Folio marked as unsynced.",
											desc.productId);
								}
							}
						}
					} else {
						DpsLog.w(DpsLogCategory.LIBRARY_UPDATE,
								"productID: [%s] has a receipt, but unavailable in our non-free list.", r.productId);
					}
				} else if (r.type == Product.Type.SUBSCRIPTION) {
					Subscription subscription = _folioFactory.createSubscription(r);
					if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
						try {
							_entitlementService.registerSubscriptionReceipt(r);
							_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
							needsPersist = true;
						} catch (Exception e) {
							DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
									"Receipt validation for subscription %s failed. Not added to subscription list",
									r.productId);
						}
					} else {
						Subscription storedSub = _libraryModel.getSubscriptions().get(subscription.getHashKey());
						if (storedSub.updateWith(_key, r)) {
							needsPersist = true;
						}
					}
					// make sure we don't remove this subscription, since it
					// has a receipt
					subsToRemove.remove(subscription.getHashKey());
				}
			}
		}
		// remove subscriptions that no longer have a receipt
		if (subsToRemove.size() > 0) {
			List<Subscription> subsNewList = new ArrayList<Subscription>(subsToRemove.values());
			_libraryModel.removeSubscriptions(_key, subsNewList);
			for (Subscription sub : subsNewList) {
				sub.unpersist();
			}
		}
		return needsPersist;
	}

	// ****************************************************
	// UNCATEGORIZED METHODS
	// ****************************************************

	// ///////////////////////////////////////////////////////////////
	// applyDescriptorForFolio
	//
	/**
	 * <p>
	 * applies the folio descriptor to the folio in the model with a matching
	 * id. Unless we failed to find the folio id in the model.
	 * </p>
	 * 
	 * @param desc
	 *            folio descriptor
	 * @return true if the descriptor was applied, false if the folio was not
	 *         found in the user's library.
	 */
	private boolean applyDescriptorForFolio(FolioDescriptor desc) {
		Folio folio = _libraryModel.getFolios().get(desc.id);
		if (folio != null) {
			folio.updateWith(_key, desc);
		} else {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
					"A pending update for folio with ID %s cannot complete because the folio cannot be found.", desc.id);
			return false;
		}
		return true;
	}

	// ****************************************************
	// ERROR HANLDING
	// ****************************************************

	// ///////////////////////////////////////////////////////////////
	// checkResponse
	//
	/**
	 * <p>
	 * checks the getFolios response status codes and throws on errors.
	 * </p>
	 * 
	 * @param getFoliosResponse
	 *            response from distribution
	 * @throws DistributionException 
	 */
	private void checkResponse(GetFoliosResponse getFoliosResponse)
			throws DistributionException {
		// fail with an invalid ticket error if the response says the ticket is expired
		if (getFoliosResponse != null &&
				getFoliosResponse.ticketIsExpired) {
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET,
					"UpdateLibrary failed due to expired ticket", null, null, 0);
		}else if(getFoliosResponse == null ||
				(HttpUtils.isHttpSuccessful(getFoliosResponse.responseCode)&&
				getFoliosResponse.descriptors == null)){
			throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
					"UpdateLibrary Failed due to null response", null, null, 0);
		}else if(!HttpUtils.isHttpSuccessful(getFoliosResponse.responseCode) &&
				getFoliosResponse.responseCode != 304){
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
					"UpdateLibrary Failed due to Bad Distribution Response", null, null, getFoliosResponse.responseCode);
		}
		

	}

	// ///////////////////////////////////////////////////////////////
	// handleException
	//
	/**
	 * <p>
	 * handles exceptions by notifying the user if not already announced.
	 * </p>
	 * 
	 * @param getFoliosResponse
	 *            response from distribution
	 */
	private void handleException(final DistributionException e, GetFoliosResponse getFoliosResponse) {
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
				"Unable to check response code after attempting to get folios from distribution server. Response: %s",
				getFoliosResponse);
		// if the library already has folios, just swallow the issue, the
		// user works offline.
		if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
			final Activity currentActivity = MainApplication.getCurrentActivity();
			if (currentActivity != null && currentActivity instanceof LibraryActivity
					&& !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = e.getUserFacingErrorMessage();
						AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
						builder.setMessage(message);
						builder.setNegativeButton(R.string.ok, null);
						AlertDialog ad = builder.create();
						ad.show();
					}
				});
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
			}
		}
	}

	// ****************************************************
	// DESCRIPTOR UPDATE METHODS
	// ****************************************************

	// ///////////////////////////////////////////////////////////////
	// updatePrice
	//
	/**
	 * <p>
	 * Updates price fields in the descriptor parameter. If any of the price
	 * parameters are not provided, set the corresponding price field to an
	 * empty string.
	 * </p>
	 * 
	 * @param desc
	 *            descriptor to be updated
	 * @param price
	 *            Formatted price of the item, including its currency sign
	 * @param priceAmountMicros
	 *            Price in micro-units, where 1,000,000 micro-units equal one
	 *            unit of the currency.
	 * @param priceCurrencyCode
	 *            ISO 4217 currency code for price
	 */
	private void updatePrice(FolioDescriptor desc, String price, String priceAmountMicros, String priceCurrencyCode) {
		if (!Strings.isNullOrEmpty(price)) {
			desc.price = price;
		} else {
			desc.price = "";
		}
		if (!Strings.isNullOrEmpty(priceAmountMicros)) {
			desc.priceAmountMicros = priceAmountMicros;
		} else {
			desc.priceAmountMicros = "";
		}
		if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
			desc.priceCurrencyCode = priceCurrencyCode;
		} else {
			desc.priceCurrencyCode = "";
		}
	}

	// ///////////////////////////////////////////////////////////////
	// updateStoreDescription
	//
	/**
	 * <p>
	 * updates folio descriptor storeDescription field or sets to empty string
	 * </p>
	 * 
	 * @param desc
	 *            descriptor to be updated
	 * @param storeDescription
	 *            description from app store or null
	 */
	private void updateStoreDescription(FolioDescriptor desc, String storeDescription) {
		if (!Strings.isNullOrEmpty(storeDescription)) {
			desc.storeDescription = storeDescription;
		} else {
			desc.storeDescription = "";
		}
	}
}
