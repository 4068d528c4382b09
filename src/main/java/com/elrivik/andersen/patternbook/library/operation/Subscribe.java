/*
 * Applies the result of a subscription purchase to the library model. doWork branches on the
 * PurchaseResponse given to the constructor: only OK changes state, other known responses are
 * logged, and a null or unrecognized response throws PurchasingException. The receipt check with
 * the entitlement service goes through registerSubscriptionReceipt, which maps its failures to
 * PurchasingException values that can carry an alert message id. The injected services are set by
 * Subscribe$$InjectAdapter and must be present before doWork runs.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.exceptions.PurchasingException;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.model.Subscription;
import com.elrivik.andersen.patternbook.purchasing.PurchasingService;
import com.elrivik.andersen.patternbook.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void> {
    /**
     * Package-private so Subscribe$$InjectAdapter, in the same package, can assign them directly;
     * both stay null until members are injected, and the OK path of doWork needs both.
     */
    @Inject EntitlementService _entitlementService;
    @Inject FolioFactory _folioFactory;

    private LibraryModel _libraryModel;
    /**
     * May be null; doWork rejects that, not the constructor.
     */
    private PurchasingService.PurchaseResponse _response;
    /**
     * Used only in the ITEM_UNAVAILABLE log line.
     */
    private String _productId;

    protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response) {
        // Passes true to Operation, where ViewFolio passes false.
        super(true);
        _libraryModel = libraryModel;
        _response = response;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        // The base step runs first; the owner is then the library model whose subscriptions this
        // operation changes.
        super.postConstruct();

        // Set our owner to the library model
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        if (_response == null) {
            throw new PurchasingException("No PurchaseResponse" +
                    " for Subscribe operation to work with");
        }

        // On OK, a Subscription is built from the receipt and looked up in the library model by
        // its hash key. A new one has its receipt registered with the entitlement service before
        // it is added under the inherited _key and persisted, so a rejected receipt leaves the
        // model unchanged. An existing one is updated from the receipt and persisted only when
        // updateWith returns true.
        if (_response.response == PurchasingService.Response.OK) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
            // Retrieve the receipt to determine what to do from here
            if (_response.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
                // Even an OK response fails here when the receipt is missing, since nothing can be
                // built or registered from it.
                throw new PurchasingException("No receipt found");
            }

            // Create a subscription from the receipt
            Subscription subscription =
                _folioFactory.createSubscription(_response.receipt);

            // Determine if we already have this subscription or not
            if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                // This is a new subscription
                // Register the receipt first before making it official
                registerSubscriptionReceipt(_response.receipt);

                // This subscription is now official
                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                // Persist the subscription
                subscription.persist();
            } else {
                // This is an existing subscription.
                Subscription existingSub =
                    _libraryModel.getSubscriptions().get(subscription.getHashKey());

                // Update said subscription with the new information
                if (existingSub.updateWith(_key, _response.receipt)) {
                    // Persist the updates
                    subscription.persist();
                }
            }
        } else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            // XXX: Do we have any reason to do anything?
            DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
        } else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
            // XXX: Do we have any reason to do anything?
            DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
        } else if (_response.response == PurchasingService.Response.ERROR) {
            // These three outcomes return from doWork without throwing and without touching the
            // model.
            DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
        } else {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
            // Any response value outside the four handled ones ends the operation with a
            // PurchasingException whose alert id is 0.
            throw new PurchasingException("Reponse: " + _response);
        }
    }

    /**
     * Converts any exception from the entitlement service into a PurchasingException; the original
     * is logged but not attached as a cause, so callers see only the mapped message and alert id.
     */
    private void registerSubscriptionReceipt(Receipt subscriptionReceipt)
        throws PurchasingException {

        // Hand off for Entitlement
        try {
            _entitlementService.registerSubscriptionReceipt(subscriptionReceipt);
        } catch (Exception e) {
            // Handle the error
            if (e instanceof ViewerException &&
                ((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
                // A null message becomes the PurchasingException default text; the number is a
                // resource id that callers read back through getAlertMessageId.
                throw new PurchasingException(null, 2131296357);
            } else if (e instanceof ViewerException &&
                       ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
                throw new PurchasingException(null, 2131296360);
            } else if (e instanceof ViewerException &&
                       ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
                // This branch and the final one give no alert id, so getAlertMessageId returns 0
                // for them.
                throw new PurchasingException("Account ID not found");
            } else {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
                throw new PurchasingException("Subscription receipt validation failed.");
            }
        }
    }}
