package com.elrivik.andersen.patternbook.library.operation;

import static com.elrivik.andersen.patternbook.debug.log.DpsLogCategory.ACTIVITY;
import static com.elrivik.andersen.patternbook.debug.log.DpsLogCategory.LIBRARY_UPDATE;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.LibraryActivity;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.distribution.DistributionService.GetFoliosResponse;
import com.elrivik.andersen.patternbook.entitlement.Entitlement;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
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
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class GetFolioInfo extends Operation<Void> {
		  
	/* The following dependencies are injected by dagger via the @Inject annotation. */
	@Inject	PersistenceManager		_persistenceManager;
	@Inject	PurchasingServiceFactory		_purchasingServiceFactory;	
	@Inject	EntitlementService		_entitlementService;
	@Inject	RenditionUtils			_renditionUtils;
	@Inject DistributionService 	_distributionService;
	@Inject FolioFactory			_folioFactory;
	@Inject SettingsService			_settingsService;
	
	private LibraryModel			_libraryModel;
	protected Folio 				_existingFolio = null;
	private final String			  _productId;
	

	public GetFolioInfo(LibraryModel libraryModel, String productId) {
		super(true);
		_libraryModel = libraryModel;
		_isCancelable = true;
		_productId = productId;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
			setOwner(_libraryModel);
	}
	
	public Folio getFolio() {
		return _existingFolio;
	}

	@Override
	public void doWork() throws Throwable {
		
		// Find the app rendition for this folio, if it exists
		if (_existingFolio == null) {
			try {
				List<Folio> folios = Folio.getDao().queryForEq("productId", _productId);
				
				if (folios != null && folios.size() > 0) {
					_existingFolio = folios.get(0);
				}
				
				else {
					_existingFolio = null;
				}
			}
			
			catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
			}
		}


		
		// Query distribution service for download info for the app folio
		GetFoliosResponse response = _distributionService.getFolio(_productId);
		try {
			checkResponse(response);
		} catch (DistributionException exception) {
			handleException(exception, response);

			throw exception; // We throw the exception so we don't attempt to update given we caught an error	
		}
		
		DpsLog.d(LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
		checkForInterruption();
		
		// Available content for account (latest available versions for each folio)
		FolioDescriptor folioDescriptor = null;
		boolean shouldPersistLibrary = false;
		
		if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
			if (response.descriptors.size() > 0) {
				// If more than one folio is found with the given productId, filter down to the highest-priority rendition.
				List<FolioDescriptor> filteredFolios = _renditionUtils.filterFolioByRenditions(response.descriptors);
				folioDescriptor = filteredFolios.get(0); 
			}
			
			// If no rendition could be found, it is no longer available to the user (likely removed from the account server)
			if (folioDescriptor == null && _existingFolio != null) {
				_libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
				_existingFolio.unpersist();
				return;
			}
		}

		DpsLog.d(LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
		checkForInterruption();
		
		if (folioDescriptor != null && !Strings.isNullOrEmpty(folioDescriptor.productId))
		{
			// If a previously paid folio is now free, clear the price.
			if (_existingFolio != null && !_existingFolio.isFree() && folioDescriptor.isFree) {
				folioDescriptor.price = "";
			}
			
			// We clone the original subscriptions hashmap to keep a reference to the subscriptions
			// before we potentially update them. Given this is a hashmap of references this is a light weight operation.
			Map<?, Subscription> originalSubscriptions = _libraryModel.getSubscriptions().clone();

			List<Receipt> receipts = null;
			try {
				
				if (_purchasingServiceFactory.getPurchasingService() != null) {
					receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
				}
				
			} catch (InterruptedException exception) {
				DpsLog.e(LIBRARY_UPDATE, exception, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
			}
			
			if (receipts != null) {   
				boolean libChanged = false;
				for (Receipt receipt : receipts) {
					if (receipt.type == Product.Type.SINGLE) {
						if (receipt.productId.equals(folioDescriptor.productId)) {
							String entitlementType = _existingFolio != null ? _existingFolio.getEntitlementType() : null;
		
							// If this receipt is already registered, we don't need to register it again
							if (!Strings.isNullOrEmpty(entitlementType) && !entitlementType.equals("UNSYNCED")) {
								continue;
							}
		
							try {
								_entitlementService.registerReceipt(folioDescriptor.id, receipt);
								folioDescriptor.entitlementType = "receipt";
							} catch (Exception exception) {
								if ((exception instanceof ViewerException) &&
									(((ViewerException) exception).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
									 ((ViewerException) exception).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
									 ((ViewerException) exception).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
									
		
									DpsLog.e(LIBRARY_UPDATE, exception, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId);
								}
								else {
									folioDescriptor.entitlementType = "UNSYNCED";
									DpsLog.e(LIBRARY_UPDATE, exception, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId);
								}
							}
						}
					}
					else if (receipt.type == Product.Type.SUBSCRIPTION) {
						Subscription subscription = _folioFactory.createSubscription(receipt);
		
						if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
							try {
								_entitlementService.registerSubscriptionReceipt(receipt);
								_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
								libChanged = true;
							}
							catch (Exception exception) {
								DpsLog.e(LIBRARY_UPDATE, exception, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
							}
						}
						else {
							libChanged = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt) || libChanged;
						}
						
						// Remove the subscription if it's found
						originalSubscriptions.remove(subscription.getHashKey());	
					}
				}
				
				// If there are  any subscriptions left over, it means they aren't in the purchasing store, and subsequently 
				// the user is no longer subscribed to them.
				if(originalSubscriptions.size() > 0){
					ArrayList<Subscription> subscriptionsToBeRemoved = new ArrayList<Subscription> (originalSubscriptions.values());
				
					_libraryModel.removeSubscriptions(_key, subscriptionsToBeRemoved);
					for (Subscription subscription : subscriptionsToBeRemoved) {
						subscription.unpersist();
					}
				}
				
				DpsLog.d(LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
				checkForInterruption();
			}
		
			// Update the entitlement of the descriptor from the entitlement service
			List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(folioDescriptor.productId));
			if (entitlements != null) {
				// Since we only requested one entitlement, choose the first to process.
				Entitlement entitlement = entitlements.size() > 0 ? entitlements.get(0) : null;
		
				if (entitlement != null) {
					folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
					folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
					folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
				}
				else { // If there is some attempt to sync with the distribution server but no entitlements are found, clear any existing entitlement
					folioDescriptor.entitlementType = "";
				}
			}
				
			DpsLog.d(LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
			checkForInterruption();
			
			// Update price information for subscriptions and folios
			List<Product> products = getProductInfo(_productId);
			
			DpsLog.d(LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
			checkForInterruption();
			
			if (products != null) {   
				if (products.size() > 1) {
					DpsLog.e(LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
				}
				else if (products.size() == 1)
				{
					Product product = products.get(0);
	
					updatePrice(folioDescriptor, product.price);
					updateStoreDescription(folioDescriptor, product.description);
				}
				else {
					updatePrice(folioDescriptor, null);
				}
			}
			shouldPersistLibrary = true;
		}	
		
		// An illegal Argument exception is thrown if folioDescriptor is still null at this point.
		// The calling method should catch the exception and perhaps display a warning to the customer.
		if (folioDescriptor == null) {
			throw new IllegalArgumentException("No folio found with the provided productId");
		}
		
		if (_existingFolio != null) {
			if (_existingFolio.getId().equals(folioDescriptor.id)) {
				_existingFolio.updateWith(_key, folioDescriptor);
			}
			else if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
				// The latest versions available from the account server doesn't match the folio in our library.
				// Remove the existing folio with the outdated versionId, and add a new one with the latest versionId
				_libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
				_existingFolio.unpersist();
				Folio newFolio = _folioFactory.createFolio(folioDescriptor);
				_libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
   	
				_existingFolio = newFolio;
			}
		}
		else {
			Folio newFolio = _folioFactory.createFolio(folioDescriptor);
			newFolio.setShouldPersist(_key, false); // Will be persisted when we persist the library
			_libraryModel.addFolios(_key, Lists.newArrayList(newFolio));
			_existingFolio = newFolio;
		}
		
		if (shouldPersistLibrary) {
			_libraryModel.persist();
		}
	}
	
	private List<Product> getProductInfo(String productId) {
		List<Product> products = null;
		
		try {
			if (_purchasingServiceFactory.getPurchasingService() != null) {
				products = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
			}

		}
		catch (InterruptedException exception) {
			DpsLog.e(LIBRARY_UPDATE, exception, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
		}
		
		return products;
	}

	private void checkResponse(GetFoliosResponse response) throws DistributionException {
		
		if (response != null && response.ticketIsExpired) {
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
		}
		else if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
			throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
		}
		else if(!HttpUtils.isHttpSuccessful(response.responseCode)) {
			// 304 (not modified) is not treated as an error
			if(response.responseCode != 304) {
				String exceptionMessage = "UpdateLibrary Failed due to Bad Distribution Response";
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, exceptionMessage, null, null, response.responseCode);
			}
		}
	}
	
	private void handleException(final DistributionException exception, final GetFoliosResponse response) {
		DpsLog.e(LIBRARY_UPDATE, exception, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
					
		if (_libraryModel.getFolios().isEmpty() || exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
			final Activity currentActivity = MainApplication.getCurrentActivity();
			
			if (currentActivity != null && 
			    currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
				
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = exception.getUserFacingErrorMessage();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
						builder.setMessage(message);
						builder.setNegativeButton(R.string.ok, null);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});
			}
			else {
				DpsLog.e(ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
			}
		}
	}
	
	private void updatePrice(FolioDescriptor descriptor, String price) {
		if (!Strings.isNullOrEmpty(price)) {
			descriptor.price = price;
		}
		else {
			descriptor.price = "";
		}
	}
	
	private void updateStoreDescription(FolioDescriptor descriptor, String storeDescription) {
		if (!Strings.isNullOrEmpty(storeDescription)) {
			descriptor.storeDescription = storeDescription;
		}
		else {
			descriptor.storeDescription = "";
		}
	}
}
