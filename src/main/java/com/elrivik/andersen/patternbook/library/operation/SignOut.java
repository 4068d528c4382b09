package com.elrivik.andersen.patternbook.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.entitlement.Entitlement;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.entitlement.exceptions.EntitlementException;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * This {@link Operation} signs out the current user and updates the entitlement
 * data of the folios. We do the following
 * (1) Log out through the authentication provider
 * (2) Cancel any in-process downloads of paid folios that have an entitlement type
 * (3) Read all of the entitlements of the user, if online
 * (4) Update the folios with the entitlement data and clear the entitlement type of
 *     the folios without a matching entitlement, then persist the library if anything changed
 */
public class SignOut extends Operation<Void> {

    @Inject
    AuthenticationProvider _authenticationProvider;


    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;


    /**
     * Instantiates a new sign out.
     */
    protected SignOut() {
        super(true);

    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        boolean hasChanges = false;

        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
            return;
        }

        Multimap<String, Folio> foliosToClearEntitlementsFor = HashMultimap.create();

        Collection<Folio> folios = _libraryModel.getFolios().values();
        for (Folio folio : folios) {

            if (!Strings.isNullOrEmpty(folio.getProductId())) {
                foliosToClearEntitlementsFor.put(folio.getProductId(), folio);

                // Cancel any in-process downloads
                if (!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null) {
                    Operation currentStateChangingOperation = folio.getCurrentStateChangingOperation();
                    if (currentStateChangingOperation != null && currentStateChangingOperation instanceof BaseFolioDownload) {
                        currentStateChangingOperation.cancel();
                    }
                }
            }
        }

        if (_networkUtils.isOnline()) {

            try {
                List<Entitlement> entitlements = _entitlementService.getEntitlements();
                if (entitlements != null) {
                    for (Entitlement entitlement : entitlements) {

                        // get all folios who's product id matches the entitlement id
                        Collection<Folio> foliosReferencedByEntitlement = foliosToClearEntitlementsFor.get(entitlement.productId);

                        if (!foliosReferencedByEntitlement.isEmpty()) {
                            // update each folio with the data of this entitlement
                            for (Folio folio : foliosReferencedByEntitlement) {
                                FolioDescriptor folioModel = new FolioDescriptor();
                                folioModel.id = folio.getId();
                                folioModel.entitlementType = Strings.nullToEmpty(entitlement.type);
                                folioModel.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                                folioModel.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                                hasChanges |= folio.updateWith(_key, folioModel);
                            }

                            // these folios are handled, so their entitlement type must not be cleared below
                            foliosToClearEntitlementsFor.removeAll(entitlement.productId);
                        } else {
                            // We are either getting stale entitlements or have folios that were deleted that had entitlements
                            DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s" +
                                    "could not complete because the folio could not be found.", entitlement.productId);
                        }
                    }

                    // clear the entitlement type of the folios without a matching entitlement
                    for (Folio folio : foliosToClearEntitlementsFor.values()) {
                        FolioDescriptor folioModel = new FolioDescriptor();
                        folioModel.id = folio.getId();
                        folioModel.entitlementType = "";
                        hasChanges |= folio.updateWith(_key, folioModel);
                    }

                    if (hasChanges) {
                        _libraryModel.persist();
                    }
                }
            } catch (EntitlementException e) {
                DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
                if (clearIntegratorEntitlements(foliosToClearEntitlementsFor.values()) || hasChanges) {
                    _libraryModel.persist();
                }
            }
        } else {
            if (clearIntegratorEntitlements(foliosToClearEntitlementsFor.values())) {
                _libraryModel.persist();
            }
        }
    }

    private void doWorkForAdobeContentViewer() throws Throwable {
        List<Folio> foliosNeedingRemoval = new ArrayList<>();

        for (Folio folio : _libraryModel.getFolios().values()) {
            // Cancel any in-process downloads
            Operation currentStateChangingOperation = folio.getCurrentStateChangingOperation();
            if (currentStateChangingOperation instanceof BaseFolioDownload) {
                currentStateChangingOperation.cancel();
            }

            if (!folio.isInstalled()) {
                foliosNeedingRemoval.add(folio);
            }
        }

        if (foliosNeedingRemoval.size() > 0) {
            // remove the folios that are not installed
            _libraryModel.removeFolios(_key, foliosNeedingRemoval);
            _libraryModel.persist();

            for (Folio folio : foliosNeedingRemoval) {
                folio.unpersist();
            }
        }
    }

    private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
        boolean hasChanges = false;

        for (Folio folio : folios) {

            if ("integrator".equals(folio.getEntitlementType())) {

                //Clear entitlement metadata on user sign out if the entitlement type
                //was integrator.
                FolioDescriptor folioDescriptor = new FolioDescriptor();
                folioDescriptor.id = folio.getId();
                folioDescriptor.entitlementType = "";
                hasChanges |= folio.updateWith(_key, folioDescriptor);
            }
        }

        return hasChanges;
    }
}
