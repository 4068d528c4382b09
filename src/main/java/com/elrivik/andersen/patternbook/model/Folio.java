/*
 * Keeps one folio's catalogue data, install state, sections and parts, persisted through ORMLite,
 * and runs the operations that change it. Folios are built from a FolioDescriptor or loaded from
 * the database. In the database case the sections and parts are lazy-loaded on first access. Later
 * server or installation descriptors are merged in under the write lock, and field changes are
 * reported as PropertyChange lists on the change signal. Download, update, archive, purchase and
 * receipt registration each create an operation inside a FutureTask run on the background
 * executor. Readers take the read lock, and dispatches happen after the write lock is released.
 */
package com.elrivik.andersen.patternbook.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload;
import com.elrivik.andersen.patternbook.library.operation.FolioArchive;
import com.elrivik.andersen.patternbook.library.operation.FolioDownload;
import com.elrivik.andersen.patternbook.library.operation.FolioPurchase;
import com.elrivik.andersen.patternbook.library.operation.FolioUpdate;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.library.operation.OperationState;
import com.elrivik.andersen.patternbook.library.operation.RegisterReceipt;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.model.vo.ArticleInstallationDescriptor;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.model.vo.FolioInstallationDescriptor;
import com.elrivik.andersen.patternbook.model.vo.SectionDescriptor;
import com.elrivik.andersen.patternbook.model.vo.SectionInstallationDescriptor;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.purchasing.PurchasingActivity;
import com.elrivik.andersen.patternbook.purchasing.Receipt;
import com.elrivik.andersen.patternbook.signal.ChangeSignalMessage;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.signal.collection.SignalingArrayList;
import com.elrivik.andersen.patternbook.signal.collection.SignalingHashMap;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;
import com.elrivik.andersen.patternbook.utils.AssetUtils;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.FolioDescriptorUtils;
import com.elrivik.andersen.patternbook.utils.ModificationKey;
import com.elrivik.andersen.patternbook.utils.StorageLocation;
import com.elrivik.andersen.patternbook.utils.Version;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Master object for all of the Folio's information.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio> {
    /**
     * Static and injected, so every Folio shares it. It is used only to create the shared DAO.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /** The minimum version of the viewer required to view this Folio. */
    public static final Version MINIMUM_VIEWER_VERSION = new Version(20, 0, 0);

    /** This Folio's database access object. */
    static Dao<Folio, String> _dao = null; // Cannot be final because lazily loaded

    /** Returns the Dao<Folio, String> wrapper for the database interactions. */
    public static Dao<Folio, String> getDao() throws SQLException {
        // The DAO is created on the first call and reused after that. If createDao throws, _dao
        // stays null and the next call tries again.
        if (_dao == null) _dao = _persistenceManager.createDao(Folio.class);
        return _dao;
    }

    /**
     * This constructor is used only by OrmLite which builds the object from the DB.
     */
    Folio() {}

    /**
     * @param descriptor The Folio's descriptor
     */
    public Folio(FolioDescriptor descriptor, FolioFactory folioFactory) {
        // Marks this as a new instance, not one rebuilt by ORMLite through the no-argument
        // constructor.
        super(ContentImpl.NEW_INSTANCE);

        // Assigned before anything else because the section and article loops below create their
        // children through this factory.
        _folioFactory = folioFactory;

        // The ID is the unique database column and the key every later updateWith checks against,
        // so a missing ID throws IllegalArgumentException.
        if (descriptor.id == null) {
            throw new IllegalArgumentException("A Folio cannot be created without an ID");
        }

        _id = descriptor.id;
        _formatVersion = descriptor.formatVersion;
        // With no target version in the descriptor, the minimum 20.0.0 is used, so isCompatible
        // has a version to compare for folios built here.
        _targetViewerVersion = descriptor.targetViewerVersion != null ? descriptor.targetViewerVersion : MINIMUM_VIEWER_VERSION;
        _date = descriptor.date;
        _lastUpdated = descriptor.lastUpdated;
        _magazineTitle = descriptor.magazineTitle;
        _folioNumber = descriptor.folioNumber;
        _description = descriptor.description;
        _storeDescription = descriptor.storeDescription;
        _supportedOrientations = descriptor.orientation;
        // Boxed descriptor values that land in primitive fields go through safeAssign rather than
        // being unboxed directly.
        _isRightBinding = safeAssign(descriptor.isRightBinding);
        _targetDimensions = descriptor.targetDimensions;
        _subpath = descriptor.subpath;
        _filter = descriptor.filter;
        _coverDate = descriptor.coverDate;
        _issueId = descriptor.issueId;
        _productId = descriptor.productId;
        _isFree = safeAssign(descriptor.isFree);
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _hasSections = safeAssign(descriptor.hasSections);
        _price = descriptor.price;
        _priceAmountMicros = descriptor.priceAmountMicros;
        _priceCurrencyCode = descriptor.priceCurrencyCode;
        _entitlementType = descriptor.entitlementType;
        _subscriberId = descriptor.subscriberId;
        _subscriberType = descriptor.subscriberType;
        _landscapePreviewVersion = safeAssign(descriptor.landscapePreviewVersion);
        _portraitPreviewVersion = safeAssign(descriptor.portraitPreviewVersion);
        _downloadSize = safeAssign(descriptor.downloadSize);

        // Both lazy-load flags are set before the collections are filled. Otherwise the first
        // _getSections or _getPartsMap call would query the database and add stored rows to the
        // descriptor-built content.
        _haveLoadedParts.set(true);
        _haveLoadedSections.set(true);

        // Sections are keyed by name, so if two descriptors share a name the later one replaces
        // the earlier.
        for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors) {
            final Section newSection = folioFactory.createSection(sectionDescriptor, this);
            _sections.put(newSection.getName(), newSection);
        }

        // Adds the section with the empty name only when the descriptor did not already supply
        // one.
        addDefaultSection();

        for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
            // The id is compared lower-cased in Locale.US, so "HTMLResources" and "htmlresources"
            // both become an OtherFolioPart. Such a part is kept out of the article list but still
            // goes into both lookup maps.
            if (!articleDescriptor.id.toLowerCase(Locale.US).equals("htmlresources")) {
                final Article newArticle = folioFactory.createArticle(articleDescriptor, this);

                // Each article goes into three collections: the ordered article list, the map
                // keyed by part ID and the map keyed by local storage ID. The list keeps
                // descriptor order here.
                _articles.add(newArticle);
                _partsMap.put(newArticle.getId(), newArticle);
                _explodedContentMap.put(newArticle.getLocalStorageId(), newArticle);
            } else {
                final OtherFolioPart newOtherFolioPart = folioFactory.createOtherFolioPart(articleDescriptor, this);
                _partsMap.put(newOtherFolioPart.getId(), newOtherFolioPart);
                _explodedContentMap.put(newOtherFolioPart.getLocalStorageId(), newOtherFolioPart);
            }
        }

        // The root only changes when the descriptor carries one.
        if (descriptor.root != null) {
            _root = descriptor.root;
        }
    }

    /**
     * After the construction and injection of the object, initialize the caching signal and infrastructure.
     * @see com.elrivik.andersen.patternbook.signal.SignalFactory.SignalImpl
     */
    @Override
    public void postConstruct() {
        // The instance is registered in the Folio cache before the parent's post-construction
        // runs. The scroll signal exists only from here on, so getScrollPositionChangedSignal
        // returns null until postConstruct has been called.
        addToCache(Folio.class);
        super.postConstruct();

        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    @Inject AssetUtils _assetUtils;
    @Inject BackgroundExecutor _executor;
    @Inject FileUtils _fileUtils;

    @Inject FolioDescriptorUtils _folioDescriptorUtils;
    @Inject LibraryModel _libraryModel;

    @Inject OperationFactory _operationFactory;
    @Inject SettingsService _settingsService;

    /**
     * Returns right away with a future. The executor then builds a FolioDownload for the default
     * section and starts it on the same executor. The future yields the running operation, or null
     * if start reports a double start.
     */
    public FutureTask<FolioDownload> download() {
        final Callable<FolioDownload> downloadTask = new Callable<FolioDownload>() {
            @Override
            public FolioDownload call() {
                final FolioDownload download = _operationFactory.createFolioDownload(Folio.this);
                // The default section is the one keyed by the empty name. addDefaultSection puts
                // it there on construction and after reset.
                final Section defaultSection = _getSections().get("");
                download.addSection(defaultSection);

                try {
                    download.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                    return null;
                }

                return download;
            }
        };
        // The callable is wrapped in a FutureTask so the caller can wait for the operation object.
        // Any exception thrown by the factory or by start surfaces from get as an
        // ExecutionException.
        final FutureTask<FolioDownload> downloadFuture = new FutureTask<FolioDownload>(downloadTask);

        _executor.execute(downloadFuture);

        return downloadFuture;
    }

    /**
     * Follows download exactly, but with a FolioUpdate operation for the default section. The
     * future yields null on a double start.
     */
    public FutureTask<FolioUpdate> update() {
        final Callable<FolioUpdate> downloadTask = new Callable<FolioUpdate>() {
            @Override
            public FolioUpdate call() {
                final FolioUpdate update = _operationFactory.createFolioUpdate(Folio.this);
                final Section defaultSection = _getSections().get("");
                update.addSection(defaultSection);

                try {
                    update.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                    return null;
                }

                return update;
            }
        };
        // The callable is still named downloadTask, but it builds the FolioUpdate.
        final FutureTask<FolioUpdate> updateFuture = new FutureTask<FolioUpdate>(downloadTask);

        _executor.execute(updateFuture);

        return updateFuture;
    }

    /**
     * Runs when an archive operation signals its removal. It asks the library model to update
     * itself only when the HTML library is not available.
     */
    private Signal.Handler<Operation<Void>> _archiveFinishedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            if (!_assetUtils.isHtmlLibraryAvailable()) {
                // The HTML library is not available, so update the library model.
                _libraryModel.update();
            }
        }
    };

    /**
     * Creates a FolioArchive on the executor and hooks the archive handler to its removed signal.
     * It then starts the archive and returns a future of the operation, or of null on a double
     * start.
     */
    public FutureTask<FolioArchive> archive() {
        final Callable<FolioArchive> archiveTask = new Callable<FolioArchive>() {
            @Override
            public FolioArchive call() {
                final FolioArchive archive = _operationFactory.createFolioArchive(Folio.this);
                // The handler is attached before start so that a removal dispatched during or
                // right after start cannot be missed.
                archive.getRemovedSignal().add(_archiveFinishedHandler);

                try {
                    archive.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                    return null;
                }

                return archive;
            }
        };
        final FutureTask<FolioArchive> archiveFuture = new FutureTask<FolioArchive>(archiveTask);

        _executor.execute(archiveFuture);

        return archiveFuture;
    }

    /**
     * Default completion handler for purchases. A new download begins only when the purchase ended
     * in COMPLETED, and any other final state leaves the folio as it was.
     */
    private Signal.Handler<Operation<Void>> _purchaseFinishedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            // If the purchase has completed, start the download
            if (OperationState.COMPLETED.equals(operation.getState())) {
                download();
            }
        }
    };

    /**
     * Create a new purchase operation, and start it up!
     */
    public FutureTask<FolioPurchase> purchase(final PurchasingActivity activity, final Signal.Handler<Operation<Void>> purchaseDoneHandler) {
        // A non-null handler from the caller replaces the default one. In that case no download
        // starts automatically after a completed purchase.
        final Callable<FolioPurchase> purchaseTask = new Callable<FolioPurchase>() {
            @Override
            public FolioPurchase call() {
                FolioPurchase purchase = _operationFactory.createFolioPurchase(Folio.this, activity);
                final Signal<Operation<Void>> removedSignal = purchase.getRemovedSignal();
                if (purchaseDoneHandler != null) {
                    removedSignal.add(purchaseDoneHandler);
                } else {
                    removedSignal.add(_purchaseFinishedHandler);
                }

                try {
                    purchase.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                    // On a double start the future yields null rather than the operation that
                    // failed to start.
                    purchase = null;
                }

                return purchase;
            }
        };
        final FutureTask<FolioPurchase> purchaseFuture = new FutureTask<FolioPurchase>(purchaseTask);

        _executor.execute(purchaseFuture);

        return purchaseFuture;
    }

    /**
     * Creates and starts a RegisterReceipt operation for this folio and the given receipt on the
     * executor, following the pattern of the other operations. The future yields null on a double
     * start.
     */
    public FutureTask<RegisterReceipt> registerReceipt(final Receipt receipt) {
        final Callable<RegisterReceipt> registerReceiptTask = new Callable<RegisterReceipt>() {
            @Override
            public RegisterReceipt call() {
                final RegisterReceipt registerReceiptOperation = _operationFactory.createRegisterReceipt(Folio.this, receipt);

                try {
                    registerReceiptOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                    return null;
                }

                return registerReceiptOperation;
            }
        };
        final FutureTask<RegisterReceipt> registerReceiptFuture = new FutureTask<RegisterReceipt>(registerReceiptTask);

        _executor.execute(registerReceiptFuture);

        return registerReceiptFuture;
    }

    /**
     * Merges a server descriptor into the scalar fields under the write lock. A null descriptor
     * value means "leave as is", so this path can never clear a field. Returns true only when a
     * scalar field changed. Changes that touch only sections or articles return false and send no
     * signal.
     */
    public boolean updateWith(final ModificationKey key, final FolioDescriptor descriptor) {
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        boolean changed = false;

        _writeLock.lock();
        final List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        // The values derived from the fields (canPurchase, isCompatible) are snapshotted before
        // any field changes, so getCalculatedChanges can compare before and after.
        final Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();

        try {
            // The ID check sits inside the try, so the exception still passes through the finally
            // that releases the write lock.
            if (!_id.equals(descriptor.id)) throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different ID");

            if (descriptor.formatVersion != null && (_formatVersion == null || !_formatVersion.equals(descriptor.formatVersion))) {
                changes.add(new PropertyChange<Folio>(this, "folioFormatVersion", _formatVersion, descriptor.formatVersion));
                _formatVersion = descriptor.formatVersion;
            }
            if (descriptor.targetViewerVersion != null && (_targetViewerVersion == null || !_targetViewerVersion.equals(descriptor.targetViewerVersion))) {
                changes.add(new PropertyChange<Folio>(this, "targetViewerVersion", _targetViewerVersion, descriptor.targetViewerVersion));
                _targetViewerVersion = descriptor.targetViewerVersion;
            }
            if (descriptor.date != null && (_date == null || !_date.equals(descriptor.date))) {
                changes.add(new PropertyChange<Folio>(this, "date", _date, descriptor.date));
                _date = descriptor.date;
            }
            if (descriptor.lastUpdated != null && (_lastUpdated == null || !_lastUpdated.equals(descriptor.lastUpdated))) {
                changes.add(new PropertyChange<Folio>(this, "lastUpdated", _lastUpdated, descriptor.lastUpdated));
                _lastUpdated = descriptor.lastUpdated;
            }
            if (descriptor.magazineTitle != null && (_magazineTitle == null || !_magazineTitle.equals(descriptor.magazineTitle))) {
                changes.add(new PropertyChange<Folio>(this, "magazineTitle", _magazineTitle, descriptor.magazineTitle));
                _magazineTitle = descriptor.magazineTitle;
            }
            if (descriptor.folioNumber != null && (_folioNumber == null || !_folioNumber.equals(descriptor.folioNumber))) {
                changes.add(new PropertyChange<Folio>(this, "folioNumber", _folioNumber, descriptor.folioNumber));
                _folioNumber = descriptor.folioNumber;
            }
            if (descriptor.description != null && (_description == null || !_description.equals(descriptor.description))) {
                changes.add(new PropertyChange<Folio>(this, "description", _description, descriptor.description));
                _description = descriptor.description;
            }
            if (descriptor.storeDescription != null && (_storeDescription == null || !_storeDescription.equals(descriptor.storeDescription))) {
                changes.add(new PropertyChange<Folio>(this, "storeDescription", _storeDescription, descriptor.storeDescription));
                _storeDescription = descriptor.storeDescription;
            }
            // The Boolean from the descriptor is unboxed against the primitive field, so only a
            // real flip of value counts as a change.
            if (descriptor.isRightBinding != null && _isRightBinding != descriptor.isRightBinding) {
                changes.add(new PropertyChange<Folio>(this, "isRightBinding", _isRightBinding, descriptor.isRightBinding));
                _isRightBinding = descriptor.isRightBinding;
            }
            if (descriptor.targetDimensions != null && (_targetDimensions == null || !_targetDimensions.equals(descriptor.targetDimensions))) {
                changes.add(new PropertyChange<Folio>(this, "targetDimensions", _targetDimensions, descriptor.targetDimensions));
                _targetDimensions = descriptor.targetDimensions;
            }
            if (descriptor.subpath != null && (_subpath == null || !_subpath.equals(descriptor.subpath))) {
                changes.add(new PropertyChange<Folio>(this, "subpath", _subpath, descriptor.subpath));
                _subpath = descriptor.subpath;
            }
            if (descriptor.filter != null && (_filter == null || !_filter.equals(descriptor.filter))) {
                changes.add(new PropertyChange<Folio>(this, "filter", _filter, descriptor.filter));
                _filter = descriptor.filter;
            }
            if (descriptor.coverDate != null && (_coverDate == null || !_coverDate.equals(descriptor.coverDate))) {
                changes.add(new PropertyChange<Folio>(this, "coverDate", _coverDate, descriptor.coverDate));
                _coverDate = descriptor.coverDate;
            }
            if (descriptor.issueId != null && (_issueId == null || !_issueId.equals(descriptor.issueId))) {
                changes.add(new PropertyChange<Folio>(this, "issueId", _issueId, descriptor.issueId));
                _issueId = descriptor.issueId;
            }
            if (descriptor.productId != null && (_productId == null || !_productId.equals(descriptor.productId))) {
                changes.add(new PropertyChange<Folio>(this, "productId", _productId, descriptor.productId));
                _productId = descriptor.productId;
            }
            if (descriptor.isFree != null && _isFree != descriptor.isFree) {
                changes.add(new PropertyChange<Folio>(this, "isFree", _isFree, descriptor.isFree));
                _isFree = descriptor.isFree;
            }
            // The boxed serverVersion is unboxed for the comparison with the primitive field. The
            // change is recorded under the name "currentServerVersion", not "serverVersion".
            if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion) {
                changes.add(new PropertyChange<Folio>(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion));
                _currentServerVersion = descriptor.serverVersion;
            }
            if (descriptor.hasSections != null && _hasSections != descriptor.hasSections) {
                changes.add(new PropertyChange<Folio>(this, "hasSections", _hasSections, descriptor.hasSections));
                _hasSections = descriptor.hasSections;
            }
            if (descriptor.price != null && (_price == null || !_price.equals(descriptor.price))) {
                changes.add(new PropertyChange<Folio>(this, "price", _price, descriptor.price));
                _price = descriptor.price;
            }
            if (descriptor.priceAmountMicros != null && (_priceAmountMicros == null || !_priceAmountMicros.equals(descriptor.priceAmountMicros))) {
                changes.add(new PropertyChange<Folio>(this, "priceAmountMicros", _priceAmountMicros, descriptor.priceAmountMicros));
                _priceAmountMicros = descriptor.priceAmountMicros;
            }
            if (descriptor.priceCurrencyCode != null && (_priceCurrencyCode == null || !_priceCurrencyCode.equals(descriptor.priceCurrencyCode))) {
                changes.add(new PropertyChange<Folio>(this, "priceCurrencyCode", _priceCurrencyCode, descriptor.priceCurrencyCode));
                _priceCurrencyCode = descriptor.priceCurrencyCode;
            }
            if (descriptor.landscapePreviewVersion != null && _landscapePreviewVersion != descriptor.landscapePreviewVersion) {
                changes.add(new PropertyChange<Folio>(this, "landscapePreviewVersion", _landscapePreviewVersion, descriptor.landscapePreviewVersion));
                _landscapePreviewVersion = descriptor.landscapePreviewVersion;
            }
            if (descriptor.portraitPreviewVersion != null && _portraitPreviewVersion != descriptor.portraitPreviewVersion) {
                changes.add(new PropertyChange<Folio>(this, "portraitPreviewVersion", _portraitPreviewVersion, descriptor.portraitPreviewVersion));
                _portraitPreviewVersion = descriptor.portraitPreviewVersion;
            }
            // A downloadSize present in the descriptor replaces the current size, including the -1
            // that reset leaves behind.
            if (descriptor.downloadSize != null && _downloadSize != descriptor.downloadSize) {
                changes.add(new PropertyChange<Folio>(this, "downloadSize", _downloadSize, descriptor.downloadSize));
                _downloadSize = descriptor.downloadSize;
            }
            if (descriptor.entitlementType != null && (_entitlementType == null || !_entitlementType.equals(descriptor.entitlementType))) {
                changes.add(new PropertyChange<Folio>(this, "entitlementType", _entitlementType, descriptor.entitlementType));
                _entitlementType = descriptor.entitlementType;
            }
            if (descriptor.subscriberId != null && (_subscriberId == null || !_subscriberId.equals(descriptor.subscriberId))) {
                changes.add(new PropertyChange<Folio>(this, "subscriberId", _subscriberId, descriptor.subscriberId));
                _subscriberId = descriptor.subscriberId;
            }
            if (descriptor.subscriberType != null && (_subscriberType == null || !_subscriberType.equals(descriptor.subscriberType))) {
                changes.add(new PropertyChange<Folio>(this, "subscriberType", _subscriberType, descriptor.subscriberType));
                _subscriberType = descriptor.subscriberType;
            }

            // Unlike the constructor, which copies descriptor.orientation as given, this derives
            // the orientation from the whole descriptor through FolioDescriptorUtils. A null
            // result leaves the current value alone.
            final SupportedOrientations orientation = _folioDescriptorUtils.evaluateSupportedOrientations(descriptor);
            if (orientation != null && (_supportedOrientations == null || !_supportedOrientations.equals(orientation))) {
                changes.add(new PropertyChange<Folio>(this, "orientation", _supportedOrientations, orientation));
                _supportedOrientations = orientation;
            }
        } finally {
            _writeLock.unlock();
        }

        // An empty section list leaves the sections untouched rather than removing them. The
        // section and article merges run after the write lock has been released.
        if (!descriptor.sectionDescriptors.isEmpty()) {
            updateSections(descriptor.sectionDescriptors);
        }

        if (!descriptor.articleDescriptors.isEmpty()) {
            // When updateOnly is set, only parts that already exist are updated, and parts are
            // neither added nor removed.
            updateArticles(descriptor.articleDescriptors, descriptor.updateOnly);
        }

        // The derived changes are added and the persisted flag cleared only when at least one
        // scalar field changed. The combined list is then dispatched once.
        if (!changes.isEmpty()) {
            final List<PropertyChange<Folio>> calculatedChanges = getCalculatedChanges(calculatedPropertyValues);
            changes.addAll(calculatedChanges);
            _persisted.set(false);
            _changedSignal.dispatch(changes);
            changed = true;
        }

        return changed;
    }

    /**
     * Updates the Folio with a FolioInstallationDescriptor. Returns true if any changes were made.
     */
    public boolean updateInstallationWith(final ModificationKey key, final FolioInstallationDescriptor descriptor) {
        // Runs the descriptor through updateWith first, which also checks the key, then merges the
        // install fields under the write lock. Returns true if either step changed something.
        // Changes to installedVersion, localStorageId and isInstalled clear the persisted flag but
        // send no change signal.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // This null check comes after the key check, so an invalid key is reported even when the
        // descriptor is null.
        if (descriptor == null) {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        // The installation descriptor is accepted by updateWith, so its catalogue fields are
        // merged with the same rules and any change is dispatched before the install fields are
        // looked at.
        boolean modifiedInstallFields = updateWith(key, descriptor);

        _writeLock.lock();

        try {
            // Update all installation and non-overridden properties
            if (descriptor.installedVersion != null && _installedVersion != descriptor.installedVersion) {
                modifiedInstallFields = true;
                _installedVersion = descriptor.installedVersion;
                _persisted.set(false);
            }

            if (descriptor.localStorageId != null && _localStorageId != descriptor.localStorageId) {
                modifiedInstallFields = true;
                _localStorageId = descriptor.localStorageId;
                _persisted.set(false);
            }

            if (descriptor.isInstalled != null && _isInstalled != descriptor.isInstalled) {
                modifiedInstallFields = true;
                _isInstalled = descriptor.isInstalled;
                _persisted.set(false);
            }

            // Update all Sections and Articles
            if (!descriptor.sectionInstallationDescriptors.isEmpty()) updateSectionsInstallation(descriptor.sectionInstallationDescriptors);
            if (!descriptor.articleInstallationDescriptors.isEmpty()) updateArticlesInstallation(descriptor.articleInstallationDescriptors);
        } finally {
            _writeLock.unlock();
        }

        return modifiedInstallFields;
    }

    /**
     * Create an Installation Descriptor of the current state of the object
     * @return A FolioInstallationDescriptor
     */
    public FolioInstallationDescriptor createFolioInstallationDescriptor() {
        // The sections and parts are fetched before the read lock is taken, so any lazy database
        // load happens outside the lock. The loops below walk these collections after the lock is
        // held.
        final Collection<Section> sectionsCopy = _getSections().values();
        final Collection<FolioPart<?>> partsCopy = _getPartsMap().values();

        _readLock.lock();

        try {
            // A null ID falls through the finally to the IllegalArgumentException at the end, so
            // the read lock is released before the throw.
            if (_id != null) {
                final FolioInstallationDescriptor descriptor = new FolioInstallationDescriptor();
                descriptor.id = _id;
                descriptor.formatVersion = _formatVersion;
                descriptor.targetViewerVersion = _targetViewerVersion;
                descriptor.date = _date;
                descriptor.lastUpdated = _lastUpdated;
                descriptor.magazineTitle = _magazineTitle;
                descriptor.folioNumber = _folioNumber;
                descriptor.description = _description;
                descriptor.storeDescription = _storeDescription;
                descriptor.orientation = _supportedOrientations;
                descriptor.isRightBinding = _isRightBinding;
                descriptor.targetDimensions = _targetDimensions;
                descriptor.subpath = _subpath;
                descriptor.filter = _filter;
                descriptor.coverDate = _coverDate;
                descriptor.issueId = _issueId;
                descriptor.productId = _productId;
                descriptor.isFree = _isFree;
                descriptor.serverVersion = _currentServerVersion;
                descriptor.hasSections = _hasSections;
                descriptor.price = _price;
                descriptor.priceAmountMicros = _priceAmountMicros;
                descriptor.priceCurrencyCode = _priceCurrencyCode;
                descriptor.landscapePreviewVersion = _landscapePreviewVersion;
                descriptor.portraitPreviewVersion = _portraitPreviewVersion;
                descriptor.downloadSize = _downloadSize;
                descriptor.subscriberId = _subscriberId;
                descriptor.subscriberType = _subscriberType;
                descriptor.entitlementType = _entitlementType;
                descriptor.root = _root;

                // now the part specific information
                descriptor.installedVersion = _installedVersion;
                descriptor.isInstalled = _isInstalled;
                descriptor.localStorageId = _localStorageId;

                // Copy the Sections
                for (final Section section : sectionsCopy) {
                    final SectionInstallationDescriptor sectionDescriptor = section.createSectionInstallationDescriptor();
                    descriptor.sectionInstallationDescriptors.add(sectionDescriptor);
                }

                // Copy the Articles
                for (final FolioPart<?> part : partsCopy) {
                    // Every part gets an entry, OtherFolioParts included, each built with the flag
                    // set to true.
                    descriptor.articleInstallationDescriptors.add(part.createArticleInstallationDescriptor(true));
                }

                return descriptor;
            }
        } finally {
            _readLock.unlock();
        }

        throw new IllegalArgumentException("Invalid folio because its ID is null");
    }

    /**
     * Adds canPurchase and then isCompatible after the parent's own values. getCalculatedChanges
     * must take them off the queue in this same order once the parent has consumed its entries.
     */
    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        final Queue<Object> oldValues = super.getCalculatedPropertyValues();

        oldValues.add(canPurchase());
        oldValues.add(isCompatible());

        return oldValues;
    }

    /**
     * The parent consumes its values first. Then the two Booleans from getCalculatedPropertyValues
     * are taken in the same order and compared with the current results. Each one that differs,
     * for example canPurchase going from true to false once an entitlement arrives, adds a
     * PropertyChange.
     */
    @Override
    protected List<PropertyChange<Folio>> getCalculatedChanges(final Queue<Object> oldValues) {
        final List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);

        // A queue that is too short, or that holds a null where a Boolean belongs, fails here with
        // IllegalArgumentException instead of a NullPointerException from unboxing.
        if (oldValues.peek() == null) throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        final Boolean oldCanPurchase = (Boolean)oldValues.remove();
        if (oldCanPurchase != canPurchase()) {
            changes.add(new PropertyChange(this, "canPurchase", oldCanPurchase, canPurchase()));
        }

        if (oldValues.peek() == null) throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        final Boolean oldIsCompatible = (Boolean)oldValues.remove();
        if (oldIsCompatible != isCompatible()) {
            changes.add(new PropertyChange(this, "isCompatible", oldIsCompatible, isCompatible()));
        }

        return changes;
    }

    /**
     * Adds, updates and removes sections to match the descriptors. For example, with current
     * sections {"", A, B} and descriptors [B, C], B is updated in place and C is created. A, being
     * left over, is marked for deletion if installed, or else removed and unpersisted. The default
     * "" section is never touched.
     */
    private void updateSections(final List<SectionDescriptor> sectionDescriptors) {
        // Create a new list and put all of the Section into the new list.  Remove sections as we find them.
        final Map<String, Section> tmpSectionMap = new HashMap<String, Section>();
        final List<String> sectionsToRemove = new ArrayList<String>();

        // Names still in this clone after the loop are the sections that no descriptor mentioned.
        final HashMap<String, Section> sectionMapCopy = (HashMap<String, Section>)_getSections().clone();

        // if there is any descriptor with same section, update the section. otherwise, creating a new section
        for (SectionDescriptor sectionDescriptor : sectionDescriptors) {
            final Section existingSection = _getSections().get(sectionDescriptor.name);
            if (existingSection != null) {
                sectionMapCopy.remove(existingSection.getName());
                existingSection.updateWith(modificationKey, sectionDescriptor);
            } else {
                final Section newSection = _folioFactory.createSection(sectionDescriptor, this);
                tmpSectionMap.put(newSection.getName(), newSection);
            }
        }

        // Sections are unpersisted only after the write lock below has been released, and a
        // failure for one is logged without stopping the others.
        final List<Section> sectionsToUnpersis = new ArrayList<Section>();

        // if there is section in the sections map, but it is not in the newsection descriptor list,
        // set removal tag onto the section
        for (String sectionName : sectionMapCopy.keySet()) {
            // Make sure not to touch the default Section
            if (!sectionName.equals("")) {
                final Section section = _getSections().get(sectionName);
                if (section != null) {
                    if (section.isInstalled()) {
                        section.markForDeletion(this.modificationKey);
                    } else {
                        sectionsToRemove.add(sectionName);
                        // remove the section from inside the database.
                        sectionsToUnpersis.add(section);
                    }
                }
            }
        }

        // Only the merge into the shared map runs under the write lock. The matching and creating
        // above run without it.
        _writeLock.lock();

        try {
            _getSections().putAll(tmpSectionMap);
            _getSections().removeAll(sectionsToRemove);
        } finally {
            _writeLock.unlock();
        }

        // unpersist all the non-default section
        for (Section section : sectionsToUnpersis) {
            try {
                section.unpersist();
            } catch (SQLException e) {
                DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Section: " + section.getName(), e);
            }
        }
    }

    /**
     * The installation counterpart of updateSections, run entirely under the write lock. Unlike
     * updateSections, a left-over non-default section is removed and unpersisted even if it is
     * installed. New sections are created from the installation descriptor and then given its
     * install data.
     */
    private void updateSectionsInstallation(final List<SectionInstallationDescriptor> sectionInstallationDescriptors) {
        _writeLock.lock();

        try {
            final HashMap<String, Section> sectionMapCopy = (HashMap<String, Section>)_getSections().clone();
            final Map<String, Section> tmpSectionMap = new HashMap<String, Section>();

            // if we have section install descriptor, create a section from the install descriptor.
            for (SectionInstallationDescriptor sid : sectionInstallationDescriptors ) {
                final Section sectionFromDb = _getSections().get(sid.name);
                if (sectionFromDb != null) {
                    sectionMapCopy.remove(sectionFromDb.getName());
                    sectionFromDb.updateInstallationWith(modificationKey, sid);
                } else {
                    final Section tmpSection = _folioFactory.createSection(sid, this);
                    tmpSection.updateInstallationWith(modificationKey, sid);
                    tmpSectionMap.put(tmpSection.getName(), tmpSection);
                }
            }

            // New sections are merged in before the leftovers are worked out. That is safe because
            // leftovers come only from the clone taken before the loop.
            _getSections().putAll(tmpSectionMap);

            final List<String> sectionsToRemove = new ArrayList<String>();
            final List<Section> sectionsToUnpersist = new ArrayList<Section>();

            for (String sectionName : sectionMapCopy.keySet()) {
                if (!sectionName.equals("")) {
                    final Section section = _getSections().get(sectionName);
                    if (section != null) {
                        sectionsToRemove.add(sectionName);
                        sectionsToUnpersist.add(section);
                    }
                }
            }

            _getSections().removeAll(sectionsToRemove);

            for (final Section section : sectionsToUnpersist) {
                try {
                    section.unpersist();
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Section: " + section.getName(), e);
                }
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * updates the folio's articles with the given list of article descriptors
     * @param articleDescriptors The new list of articles
     * @param updateOnly If false, the list of articles  will be modified by adding/removing entries. otherwise only update shared articles.
     */
    private void updateArticles(final List<ArticleDescriptor> articleDescriptors, final boolean updateOnly) {
        // Matches parts to descriptors by ID. Existing parts are updated in place, and, unless
        // updateOnly is set, new parts are created and unmatched ones are removed. An installed
        // unmatched part is only marked for deletion, and removed parts are unpersisted after the
        // lock is released. The article list is resorted at the end.
        final Map<String, FolioPart<?>> tmpPartsMap = new HashMap<String, FolioPart<?>>();
        final List<Article> tmpArticlesList = new ArrayList<Article>();
        final List<Article> articlesToRemoveList = new ArrayList<Article>();
        final List<String> partsToRemoveList = new ArrayList<String>();
        final List<FolioPart<?>> partsToUnpersist = new ArrayList<FolioPart<?>>();

        // Create a copy to guarantee it won't be cleared out from under us
        final HashMap<String, FolioPart<?>> partsMapCopy = (HashMap<String, FolioPart<?>>)_getPartsMap().clone();

        for (ArticleDescriptor articleDescriptor : articleDescriptors) {
            // Update Parts
            FolioPart<?> existingPart = _getPartsMap().get(articleDescriptor.id);
            if (existingPart != null) {
                partsMapCopy.remove(existingPart.getId());
                existingPart.updateWith(modificationKey, articleDescriptor);
            } else {
                // Since we're in update mode [updateOnly == true], ignore all non existing parts
                if (!updateOnly) {
                    // The same case-insensitive "htmlresources" rule as in the constructor sends
                    // that ID to an OtherFolioPart, which stays out of the article list.
                    if (!articleDescriptor.id.toLowerCase(Locale.US).equals("htmlresources")) {
                        final Article articleFromDescriptor = _folioFactory.createArticle(articleDescriptor, this);
                        tmpArticlesList.add(articleFromDescriptor);
                        tmpPartsMap.put(articleFromDescriptor.getId(), articleFromDescriptor);
                        // The map keyed by local storage ID is filled here, before the new part
                        // has been merged into the parts map under the lock below.
                        _explodedContentMap.put(articleFromDescriptor.getLocalStorageId(), articleFromDescriptor);
                    } else {
                        final FolioPart<?> otherFolioPart = _folioFactory.createOtherFolioPart(articleDescriptor, this);
                        tmpPartsMap.put(otherFolioPart.getId(), otherFolioPart);
                        _explodedContentMap.put(otherFolioPart.getLocalStorageId(), otherFolioPart);
                    }
                }
            }
        }

        if (!updateOnly) {
            for (String id : partsMapCopy.keySet()) {
                final FolioPart<?> partFromDb = _getPartsMap().get(id);
                if (partFromDb != null) {
                    if (partFromDb.isInstalled()) {
                        partFromDb.markForDeletion(modificationKey);
                    } else {
                        // Only Articles are also in the article list, so only they are queued for
                        // removal from it. Every part is removed from the ID map and the
                        // local-storage map.
                        if (partFromDb instanceof Article) {
                            articlesToRemoveList.add((Article)partFromDb);
                        }
                        partsToRemoveList.add(id);
                        _explodedContentMap.remove(partFromDb.getLocalStorageId());
                        partsToUnpersist.add(partFromDb);
                    }
                }
            }
        }

        // merge the changes from the update
        _writeLock.lock();
        try {
            // With updateOnly set, both temporary collections stay empty, so the merge is skipped
            // altogether.
            if (!updateOnly) {
                _getArticles().addAll(tmpArticlesList);
                _getPartsMap().putAll(tmpPartsMap);

                _getArticles().removeAll(articlesToRemoveList);
                _getPartsMap().removeAll(partsToRemoveList);
            }
        } finally {
            _writeLock.unlock();
        }

        for (final FolioPart<?> part : partsToUnpersist) {
            try {
                part.unpersist();
            } catch (SQLException e) {
                DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Part: " + part.getId(), e);
            }
        }

        // With right binding the comparator reverses index order. For example, articles with
        // indices 0, 1, 2 become 2, 1, 0.
        Collections.sort(_getArticles(), new ArticleComparatorByIndex(_isRightBinding));
    }

    /**
     * The installation counterpart of updateArticles, run entirely under the write lock. Existing
     * parts receive their install data. Missing ones are created, with the "htmlresources" ID
     * again becoming an OtherFolioPart. Any part no descriptor mentions is removed and unpersisted
     * whether or not it is installed, and the article list is then resorted.
     */
    private void updateArticlesInstallation(final List<ArticleInstallationDescriptor> articleInstallationDescriptors) {
        _writeLock.lock();

        try {
            // Create a copy to guarantee it won't be cleared out from under us
            final HashMap<String, FolioPart<?>> partsMapCopy = (HashMap<String, FolioPart<?>>)_getPartsMap().clone();
            final Map<String, FolioPart<?>> tmpPartsMap = new HashMap<String, FolioPart<?>>();
            final List<Article> tmpArticlesList = new ArrayList<Article>();

            // Update existing parts and create the ones described by the installation descriptors.
            for (ArticleInstallationDescriptor aID : articleInstallationDescriptors) {
                final FolioPart<?> partFromDb = _getPartsMap().get(aID.id);
                if (partFromDb != null) {
                    partsMapCopy.remove(partFromDb.getId());
                    partFromDb.updateInstallationWith(modificationKey, aID);
                } else {
                    // New parts are created from the installation descriptor and then updated with
                    // it, so they start with its install state.
                    if (!aID.id.toLowerCase(Locale.US).equals("htmlresources")) {
                        final Article newArticle = _folioFactory.createArticle(aID, this);
                        newArticle.updateInstallationWith(modificationKey, aID);
                        tmpArticlesList.add(newArticle);
                        tmpPartsMap.put(newArticle.getId(), newArticle);
                    } else {
                        final FolioPart<?> newOtherPart = _folioFactory.createOtherFolioPart(aID, this);
                        newOtherPart.updateInstallationWith(modificationKey, aID);
                        tmpPartsMap.put(newOtherPart.getId(), newOtherPart);
                    }
                }
            }

            _getArticles().addAll(tmpArticlesList);
            _getPartsMap().putAll(tmpPartsMap);

            final List<Article> articlesToRemoveList = new ArrayList<Article>();
            final List<String> partsToRemoveList = new ArrayList<String>();
            final List<FolioPart<?>> partsToUnpersist = new ArrayList<FolioPart<?>>();

            for (final String partToRemove : partsMapCopy.keySet()) {
                final FolioPart<?> partFromDb = _getPartsMap().get(partToRemove);
                if (partFromDb != null) {
                    if (partFromDb instanceof Article) {
                        articlesToRemoveList.add((Article)partFromDb);
                    }
                    partsToRemoveList.add(partToRemove);
                    partsToUnpersist.add(partFromDb);
                }
            }

            _getArticles().removeAll(articlesToRemoveList);
            _getPartsMap().removeAll(partsToRemoveList);

            for (final FolioPart<?> part : partsToUnpersist) {
                try {
                    part.unpersist();
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Part: " + part.getId(), e);
                }
            }

            Collections.sort(_getArticles(), new ArticleComparatorByIndex(_isRightBinding));
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Returns the folio to an uninstalled state. Under the write lock it clears install fields,
     * content collections and file locations and builds one change list, which is dispatched after
     * the lock is released. It then deletes the parts, unpersists the old sections, adds a new
     * default section, persists the folio and deletes its root and temp files from storage.
     */
    public void reset(final ModificationKey key) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        final List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        // The parts and sections are copied first, which also forces any lazy load. The deletion
        // steps after the lock work from these copies because the live collections are cleared.
        final ArrayList<FolioPart<?>> partsCopy = new ArrayList<FolioPart<?>>(_getPartsMap().size());
        partsCopy.addAll(_getPartsMap().values());
        final ArrayList<Section> sectionsCopy = new ArrayList<Section>(_getSections().size());
        sectionsCopy.addAll(_getSections().values());

        // Cache these so we don't have to re-load (they could be deleted)
        final File rootCopy = _root;
        final File tempFileCopy = _tempFile;
        final String volumeIdCopy = _volumeId;

        // Perform normal reset operations
        _writeLock.lock();
        try {
            // The snapshot is taken after the write lock is held and before any field changes, so
            // the derived changes cover exactly this reset.
            final Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();

            if (_isInstalled != false) { changes.add(new PropertyChange<Folio>(this, "isInstalled", _isInstalled, false )); _isInstalled = false; }
            if (_installedVersion != -1) { changes.add(new PropertyChange<Folio>(this, "installedVersion", _installedVersion, -1 )); _installedVersion = -1; }
            if (_isViewable != false) { changes.add(new PropertyChange<Folio>(this, "isViewable", _isViewable, false )); _isViewable = false; }

            // The scroll position returns to the beginning without a PropertyChange and without a
            // dispatch on the scroll signal.
            _scrollPosition = ScrollPosition.BEGINNING;

            if (_downloadEntitlementType != null) {
                changes.add(new PropertyChange<Folio>(this, "downloadEntitlementType", _downloadEntitlementType, null ));
                _downloadEntitlementType = null;
            }

            // -1 is what reset leaves in downloadSize and installedVersion. An installation
            // descriptor can set installedVersion again, and a later descriptor carrying a size
            // can set downloadSize again.
            if (_downloadSize != -1) { changes.add(new PropertyChange<Folio>(this, "downloadSize", _downloadSize, -1)); _downloadSize = -1; }
            if (_supportedOrientations != null) { changes.add(new PropertyChange<Folio>(this, "orientation", _supportedOrientations, null)); _supportedOrientations = null; }

            // Each part is orphaned before the collections are cleared. Deleting the parts waits
            // until after the lock has been released.
            for (FolioPart<?> part : partsCopy) {
                part.orphan();
            }

            _partsMap.clear();
            _explodedContentMap.clear();
            _articles.clear();
            _getSections().clear();

            _volumeId = null;
            _root = null;
            _tempFile = null;

            _persisted.set(false);

            final List<PropertyChange<Folio>> calculatedChanges = getCalculatedChanges(calculatedPropertyValues);
            changes.addAll(calculatedChanges);
        } finally {
             // The nested finally dispatches the changes even if unlock throws, and always after
             // the lock is released, so listeners never run while holding it.
             try {
                 _writeLock.unlock();
             } finally {
                 if (0 < changes.size()) {
                     _changedSignal.dispatch(changes);
                 }
             }
        }

        // A failure to delete one part is logged and the loop continues, so one bad part cannot
        // stop the rest of the cleanup.
        for (FolioPart<?> part : partsCopy) {
            try {
                part.delete();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }

        for (Section section : sectionsCopy) {
            try {
            	section.unpersist();
            } catch (SQLException e) {
            	DpsLog.e(DpsLogCategory.DATABASE, e, "Section [%s] could not be removed from the database", section);
            }
        }

        // The sections were cleared above, so this always creates a new default section, which the
        // persist below then stores.
        addDefaultSection();

        try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist [%s] after a reset", this);
		}

        // Delete the files from disk
        final StorageLocation location = _storageUtils.getLocation(volumeIdCopy);

        // Only do this if we can get the location
        if (location != null && location.canWrite()) {
            if (rootCopy != null && rootCopy.exists()) {
                _fileUtils.recursiveDelete(rootCopy, null);
            }

            if (tempFileCopy != null && tempFileCopy.exists()) {
                _fileUtils.recursiveDelete(tempFileCopy, null);
            }
        }
    }

    /**
     * Creates the default section, with the empty name and server version 1, only when it is
     * missing, and marks the folio as needing persistence. Calling it again does nothing.
     */
    private void addDefaultSection() {
        if (!_getSections().containsKey("")) {
        	final SectionDescriptor sectionDescriptor = new SectionDescriptor();
        	sectionDescriptor.name = "";
        	sectionDescriptor.serverVersion = 1;
        	final Section defaultSection = _folioFactory.createSection(sectionDescriptor, this);
            _getSections().put(defaultSection.getName(), defaultSection);
            _persisted.set(false);
        }
    }

    /**
     * Adds a part to the ID map and, for Articles, to the end of the article list, all under the
     * write lock. The local-storage map and the article order are left as they are.
     */
    void addPart(final FolioPart<?> part) {
        _writeLock.lock();

        try {
            _getPartsMap().put(part.getId(), part);

            if (part instanceof Article) {
                _getArticles().add((Article)part);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Returns true only if the part was in the ID map and, for an Article, was also found in the
     * article list. If the map did not hold it, the && skips the list removal.
     */
    boolean removePart(final FolioPart<?> folioPart) {
        boolean partRemoved = true;
        _writeLock.lock();

        try {
            boolean partRemovedFromMap = _getPartsMap().remove(folioPart.getId()) != null;

            if (folioPart instanceof Article) {
                // Remove an Article from the Folio as well
                partRemoved = partRemovedFromMap && _getArticles().remove((Article)folioPart);
            } else {
                partRemoved = partRemovedFromMap;
            }
        } finally {
            _writeLock.unlock();
        }

        return partRemoved;
    }

    // ---------------------
    // BEGIN ORM Properties
    // ---------------------

    /** Internal ID. */
    @DatabaseField(columnName = "id", unique = true)
    private String _id;

    /** The format version for the Folio. */
    @DatabaseField(columnName = "folioFormatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion = null;

    /** The version of the viewer that this Folio was developed for. */
    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion = null; // Cannot be final because the default value is set in the constructor and read from the database.

    /** The date of the magazine. */
    @DatabaseField(columnName = "date")
    private Date _date = null;

    /** The date when the Folio was last updated. */
    @DatabaseField(columnName = "lastUpdated")
    private Date _lastUpdated = null;

    /** As the name implies, the magazine title. */
    @DatabaseField(columnName = "magazineTitle")
    private String _magazineTitle = null;

    /** The folio number. */
    @DatabaseField(columnName = "folioNumber")
    private String _folioNumber = null;

    /** The description of this Folio.. */
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description = null;

    /** The description of this Folio that is specific for use in the MarketPlace. */
    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
    private String _storeDescription = null;

    /** The orientation(s) that this Folio supports. */
    @DatabaseField(columnName = "orientation")
    private SupportedOrientations _supportedOrientations = null;

    /** Right binding ("true" binding). */
    @DatabaseField(columnName = "isRightBinding")
    private boolean _isRightBinding = false;

    /** The dimension that this Folio is targeted at. */
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;

    /** Subpath of this Folio; a non-empty value marks it as a stage. */
    @DatabaseField(columnName = "subpath")
    private String _subpath = null;

    /** Formatted price for this Folio. */
    @DatabaseField(columnName = "price")
    private String _price = null;

    /**
     * The price in micros is stored as a String, copied and compared like the other text fields.
     */
    @DatabaseField(columnName = "priceAmountMicros")
    private String _priceAmountMicros = null;

    @DatabaseField(columnName = "priceCurrencyCode")
    private String _priceCurrencyCode = null;

    /** Filter for this Folio. Can be null. */
    @DatabaseField(columnName = "filter")
    private String _filter = null;

    @DatabaseField(columnName = "coverDate")
    private Date _coverDate = null;

    @DatabaseField(columnName = "issueId")
    private String _issueId = null;

    @DatabaseField(columnName = "productId")
    private String _productId = null;

    /**
     * Free folios can always be downloaded and can never be purchased. See canDownload and
     * canPurchase.
     */
    @DatabaseField(columnName = "isFree")
    private boolean _isFree = false;

    /**
     * Starts as the empty string. canPurchase and canDownload both treat null and "" as having no
     * entitlement.
     */
    @DatabaseField(columnName = "entitlementType")
    private String _entitlementType = "";

    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId = null;

    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType = null;

    /** Entitlement type recorded for the download. */
    @DatabaseField(columnName = "downloadEntitlementType")
    private String _downloadEntitlementType = null;

    /** Where we last left off in the Folio. */
    @DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Cleared by reset and changed through setViewable, which reports the change on the change
     * signal.
     */
    @DatabaseField(columnName = "isViewable")
    private boolean _isViewable = false;

    @DatabaseField(columnName = "isInstantViewable")
    private boolean _isInstantViewable = false;

    /** The version of the preview download for landscape orientation. */
    @DatabaseField(columnName = "landscapePreviewVersion")
    private int _landscapePreviewVersion = -1;

    /** The version of the preview download for portrait orientation. */
    @DatabaseField(columnName = "portraitPreviewVersion")
    private int _portraitPreviewVersion = -1;

    /**
     * Read through hasSections. It is set only from descriptors and does not depend on how many
     * sections are loaded.
     */
    @DatabaseField(columnName = "hasSections")
    private boolean _hasSections = false;

    /**
     * No initializer, so a Folio rebuilt by ORMLite takes the stored column. The descriptor
     * constructor sets it through safeAssign, and reset sets it to -1.
     */
    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize;

    /**
     * Injected, and also set directly by the descriptor constructor, which needs it before
     * injection can happen.
     */
    @Inject FolioFactory _folioFactory;
    
    // ----------------------
    // BEGIN NON-ORM Helpers
    // ----------------------

    /** Caching for the exploded part map, keyed by local storage ID. */
    private final HashMap<String, FolioPart<?>> _explodedContentMap = new HashMap<String, FolioPart<?>>();

    /**
     * Also used as the monitor for the lazy section load. getAndSet(true) lets only the first
     * caller query the database.
     */
    private AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
	/**
	 * Holds the sections keyed by name, the empty name being the default section. Callers get the
	 * live map, not a copy.
	 */
	private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();

    /** Caching and lazy loading for the Parts. Does not need a mutex, because it will guard itself with synchronized. */
    private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);

    /** Parts are lazy loaded (include Articles and OtherFolioParts). */
    private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();

    /** Search-ability for Articles. */
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

    /**
     * If set, this TargetDimension overrides the target dimensions so HTML articles and previews scale to fill it.
     */
    private TargetDimension _scaleHtmlArticlesToFillTargetDimension = null;

    // Scroll Position Changed signal
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
    
    /**
     * Returns the size under the read lock. It is -1 after a reset until a descriptor carrying a
     * size arrives.
     */
    @Override
    public long getDownloadSize() {
        _readLock.lock();

        try {
            return _downloadSize;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Accepts either this folio's own modification key or the library model's key, so the library
     * model can modify every folio it holds.
     */
    @Override
    public boolean validateKey(final ModificationKey key) {
        _readLock.lock();

        try {
            return super.validateKey(key) || _libraryModel.validateKey(key);
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException {
        return Folio.getDao();
    }

    /**
     * The folio row is persisted under the read lock. Each section is then persisted after the
     * lock is released. Only sections are passed on here, and an SQLException from a section
     * propagates to the caller.
     */
    @Override
    public void persist() throws SQLException {
        _readLock.lock();

        try {
            super.persist();
        } finally {
            _readLock.unlock();
        }

        // Ask other parts owned by this Folio to persist
        final Collection<Section> sectionsCopy = _getSections().values();
        for (final Section section : sectionsCopy) {
            section.persist();
        }
    }

    public boolean hasSections() {
        _readLock.lock();

        try {
            return _hasSections;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the live section map, loading it from the database on first use.
     */
    public SignalingMap<String, Section> getSections() {
       return _getSections();
    }

    /**
     * The first call loads every section whose folioId is this folio. The flag is set before the
     * query so that concurrent callers wait on the monitor and do not load twice. An SQLException
     * resets the flag so the next call tries again.
     */
    private SignalingHashMap<String, Section> _getSections() {

        synchronized (_haveLoadedSections) {
            if (!_haveLoadedSections.getAndSet(true)) {
                try {
                    final List<Section> sectionsList = Section.getDao().queryBuilder().where().eq("folioId", this).query();
                    for (Section section : sectionsList) {
                        _sections.put(section.getName(), section);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing Articles");
                    _haveLoadedSections.set(false);
                }
            }
        }

        // The read lock covers only the return of the reference. Callers then read or change the
        // map outside any lock.
        _readLock.lock();

        try {
            return _sections;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Returns the live parts map, loading Articles and OtherFolioParts from the database on first
     * use.
     */
    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        return _getPartsMap();
    }

    /**
     * On the first call, loads the folio's Articles into all three collections and sorts them by
     * index, then loads the OtherFolioParts into the two maps. Any SQLException clears all three
     * collections and resets the flag, so a later call starts over from empty.
     */
    private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
        synchronized (_haveLoadedParts) {
            if (!_haveLoadedParts.getAndSet(true)) {
                try {
                    final List<Article> articleList = Article.getDao().queryBuilder().where().eq("folioId", this).query();
                    for (final Article article : articleList) {
                        _partsMap.put(article.getId(), article);
                        _explodedContentMap.put(article.getLocalStorageId(), article);
                        _articles.add(article);
                    }

                    // Sorting happens before the OtherFolioParts load, which is fine because those
                    // never enter the article list.
                    Collections.sort(_articles, new ArticleComparatorByIndex(_isRightBinding));

                    final List<OtherFolioPart> otherFolioPartList = OtherFolioPart.getDao().queryBuilder().where().eq("folioId", this).query();
                    for (final OtherFolioPart otherFolioPart : otherFolioPartList) {
                        _partsMap.put(otherFolioPart.getId(), otherFolioPart);
                        _explodedContentMap.put(otherFolioPart.getLocalStorageId(), otherFolioPart);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, "Folio#_getPartsMap(): There was a problem accessing the Database", e);
                    _partsMap.clear();
                    _explodedContentMap.clear();
                    _articles.clear();
                    _haveLoadedParts.set(false);
                }
            }
        }

        _readLock.lock();

        try {
            return _partsMap;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalingArrayList<Article> getArticles() {
        return _getArticles();
    }

    /**
     * Loading the parts map also fills the article list, so this call is needed before the list is
     * returned.
     */
    private SignalingArrayList<Article> _getArticles() {
        // Make sure that the Parts are loaded
        _getPartsMap();
        return _articles;
    }

    public String getId() {
        _readLock.lock();

        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public Version getFormatVersion() {
        _readLock.lock();

        try {
            return _formatVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public Version getTargetViewerVersion() {
        _readLock.lock();

        try {
            return _targetViewerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getDate() {
        _readLock.lock();

        try {
            return _date;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getLastUpdated() {
        _readLock.lock();

        try {
            return _lastUpdated;
        } finally {
            _readLock.unlock();
        }
    }

    public String getMagazineTitle() {
        _readLock.lock();

        try {
            return _magazineTitle;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFolioNumber() {
        _readLock.lock();

        try {
            return _folioNumber;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDescription() {
        _readLock.lock();

        try {
            return _description;
        } finally {
            _readLock.unlock();
        }
    }

    public String getStoreDescription() {
        _readLock.lock();

        try {
            return _storeDescription;
        } finally {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getSupportedOrientations() {
        _readLock.lock();

        try {
            return _supportedOrientations;
        } finally {
            _readLock.unlock();
        }
    }

    public String getEntitlementType() {
        _readLock.lock();

        try {
            return _entitlementType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberId() {
        _readLock.lock();

        try {
            return _subscriberId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberType() {
        _readLock.lock();

        try {
            return _subscriberType;
        } finally {
            _readLock.unlock();
        }
    }
    
    public String getDownloadEntitlementType() {
    	_readLock.lock();
    	
    	try {
    		return _downloadEntitlementType;
    	} finally {
    		_readLock.unlock();
    	}
    }

    /**
     * Replaces the download entitlement type only when it differs, using Guava's null-safe
     * equality. It marks the folio for persistence but sends no PropertyChange.
     */
    public void setDownloadEntitlementType(final ModificationKey key, final String entitlementType) {
    	if (!validateKey(key)) {
    		throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
    	}
    	
    	// The current value is read before the write lock is taken, and the comparison below uses
    	// this copy.
    	final String currentEntitlementType = _downloadEntitlementType;
    	
    	_writeLock.lock();
    	try {
    		if (!Objects.equal(entitlementType, currentEntitlementType)) {
    			_downloadEntitlementType = entitlementType;
    			_persisted.set(false);
    		}
    	} finally {
    		_writeLock.unlock();
    	}
    }

    public boolean isRightBinding() {
        _readLock.lock();

        try {
            return _isRightBinding;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Once setScaleHtmlArticlesToFillDimension has been called, its dimension takes the place of
     * the persisted target dimensions for every caller.
     */
    public TargetDimension getTargetDimensions() {
        _readLock.lock();

        try {
            if (_scaleHtmlArticlesToFillTargetDimension != null) {
                return _scaleHtmlArticlesToFillTargetDimension;
            } else {
                return _targetDimensions;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubpath() {
        _readLock.lock();

        try {
            return _subpath;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPrice() {
        _readLock.lock();

        try {
            return _price;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceAmountMicros() {
        _readLock.lock();

        try {
            return _priceAmountMicros;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceCurrencyCode() {
        _readLock.lock();

        try {
            return _priceCurrencyCode;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFilter() {
        _readLock.lock();

        try {
            return _filter;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getCoverDate() {
        _readLock.lock();

        try {
            return _coverDate;
        } finally {
            _readLock.unlock();
        }
    }

    public String getIssueId() {
        _readLock.lock();

        try {
            return _issueId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getProductId() {
        _readLock.lock();

        try {
            return _productId;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isFree() {
        _readLock.lock();

        try {
            return _isFree;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True only when no state-changing operation is running, the folio is not free, it has no
     * entitlement and its price is non-empty. For example, price "$1.99", entitlement "" and free
     * false give true when idle.
     */
    public boolean canPurchase() {
        // This is evaluated before the read lock is taken, so it is not covered by the same lock
        // as the field reads.
        final boolean noStateChangeOperation = isNewStateChangingOperationAllowed();

        _readLock.lock();

        try {
            return noStateChangeOperation && !_isFree && Strings.isNullOrEmpty(_entitlementType) && !Strings.isNullOrEmpty(_price);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Downloading means the current state-changing operation is a BaseFolioDownload or one of its
     * subclasses. No operation, or any other kind, gives false.
     */
    public boolean isDownloading() {
    	final Operation<?> currentStateChangeOperation = _getCurrentStateChangingOperation();
    	
        _readLock.lock();
        try {
            return currentStateChangeOperation instanceof BaseFolioDownload;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Needs the parent's conditions and also either a free folio or a non-empty entitlement type.
     * A paid, unentitled folio gives false even when the parent allows the download.
     */
    @Override
    public boolean canDownload() {
        final boolean canDownload = super.canDownload();

        _readLock.lock();

        try {
            return canDownload && (_isFree || !Strings.isNullOrEmpty(_entitlementType));
        } finally {
            _readLock.unlock();
        }
    }

    /**
	 * @return the signal to notify when the scroll position changes
	 */
    public SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        // Null until postConstruct has created it.
        return _scrollPositionChangedSignal;
    }

    /**
     * Saves the new scroll position for this Folio.
     * @param newPosition The new scroll position to save.
     */
    public void setScrollPosition(final ScrollPosition newPosition, final Object source, boolean shouldDispatch) {
        // The old position is read before the lock and is reported as the old value. Persistence
        // is flagged only on a real change.
        ScrollPosition oldPosition = _scrollPosition;
        _writeLock.lock();

        try {
            if (!_scrollPosition.equals(newPosition)) {
                // Also notify when the interval index window changed.
                shouldDispatch |= !_scrollPosition.equalsIntervalIndexWindow(newPosition);
                _scrollPosition = newPosition;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        // A dispatch also happens when the position did not change but the caller asked for one.
        // Listeners then receive equal old and new values.
        if (shouldDispatch) {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, newPosition, source));
        }
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();

        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isViewable() {
        _readLock.lock();

        try {
            return _isViewable;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Updates the viewable flag only when it differs. The PropertyChange's old value is taken as
     * the negation of the new one, which holds because the two values differ. It is dispatched
     * after the write lock is released, through the nested finally.
     */
    public void setViewable(final ModificationKey key, final boolean isViewable) {
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        if (_isViewable != isViewable) {
            List<PropertyChange<Folio>> changes = null;
            _writeLock.lock();

            try {
                _isViewable = isViewable;
                _persisted.set(false);
                changes = PropertyChange.createList(this, "isViewable", !isViewable, isViewable);
            } finally {
                try {
                    _writeLock.unlock();
                } finally {
                    if (null != changes) _changedSignal.dispatch(changes);
                }
            }
        }
    }

    public int getLandscapePreviewVersion() {
        _readLock.lock();

        try {
            return _landscapePreviewVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public int getPortraitPreviewVersion() {
        _readLock.lock();

        try {
            return _portraitPreviewVersion;
        } finally {
            _readLock.unlock();
        }
    }

	/**
	 * A folio is a stage when its subpath is non-empty.
	 */
	public boolean isStage() {
		return !Strings.isNullOrEmpty(getSubpath());
	}

    /**
     * @return True if the version of the viewer is equal to or newer than the target version specified by the folio itself.
     */
    public boolean isCompatible() {
        // Compares major and then minor, ignoring the patch number. Viewer 20.1.0 against target
        // 20.0.5 gives true, and viewer 19.9.0 against target 20.0.0 gives false.
        final Version viewerVersion = MainApplication.VIEWER_VERSION;
        final Version targetVersion = getTargetViewerVersion();
        return viewerVersion.getMajor() > targetVersion.getMajor() || (viewerVersion.getMajor() == targetVersion.getMajor()
                && viewerVersion.getMinor() >= targetVersion.getMinor());
    }
    
    /**
     * Sets the dimension that HTML articles and previews are scaled to fill.
     * @param resolution The dimension to fill
     */
    public void setScaleHtmlArticlesToFillDimension(final Dimension resolution) {
        /* Store the dimension in landscape orientation (width >= height). */
        if (resolution.width >= resolution.height) {
            _scaleHtmlArticlesToFillTargetDimension = new TargetDimension(resolution.width, resolution.height);
        } else {
            // A portrait 768x1024 arrives here and is stored as the landscape
            // TargetDimension(1024, 768).
            _scaleHtmlArticlesToFillTargetDimension = new TargetDimension(resolution.height, resolution.width);
        }
    }

	/**
	 * Orders Articles by getIndex, ascending or, with the flag set, descending. Folio passes its
	 * right-binding flag, so right-bound folios list their articles in reverse index order.
	 */
	public static final class ArticleComparatorByIndex implements Comparator<Article> {
		
		public boolean _isReverse = false;
	
		public ArticleComparatorByIndex(boolean isReverse) {
			_isReverse = isReverse;
		}
	   
		@Override
	    public int compare(Article objectA, Article objectB) {
				// The comparison uses Integer.compareTo, so the result is always -1, 0 or 1 before
				// the sign flip, and no subtraction can overflow.
				return (_isReverse?-1:1) * Integer.valueOf(objectA.getIndex()).compareTo(Integer.valueOf(objectB.getIndex()));
	    }
		
	}

}
