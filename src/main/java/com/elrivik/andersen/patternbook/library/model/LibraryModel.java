/*
 * Holds the library's folios and subscriptions in signaling maps that are loaded lazily from their
 * DAOs on first access. A ModificationKey gates every keyed mutator, and the model hands that key
 * only to the single state-changing operation it has registered. Operations are built by
 * OperationFactory, started on the background executor, and report back through registerOperation
 * and operationComplete. When an operation completes, the model replaces the key and announces the
 * change on _changedSignal. The model also tracks which subscription is active, meaning it has no
 * end date, and forwards sign-in changes from the AuthenticationProvider. The monitor on this
 * guards the maps and the mutable fields, and each load flag is also a monitor that serializes its
 * one-time load.
 */
package com.elrivik.andersen.patternbook.library.model;

import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.operation.LibraryUpdate;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.library.operation.OperationOwner;
import com.elrivik.andersen.patternbook.library.operation.SignIn;
import com.elrivik.andersen.patternbook.library.operation.SignOut;
import com.elrivik.andersen.patternbook.library.operation.Subscribe;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.model.Subscription;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.purchasing.PurchasingService;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.signal.collection.SignalingHashMap;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;
import com.elrivik.andersen.patternbook.utils.AssetUtils;
import com.elrivik.andersen.patternbook.utils.ModificationKey;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryModel implements OperationOwner {

    /**
     * Replaced with a new instance whenever the state-changing operation completes, so a key held
     * from earlier stops validating.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * Records every registered operation by its id, whether or not it changes state.
     */
    final protected SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * Holds at most one operation at a time; it is read and written only under this.
     */
    protected Operation<?> _currentStateChangingOperation = null;
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    AssetUtils _assetUtils;
    @Inject
    SettingsService _settingsService;

    final private SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
    
    @Inject
    public LibraryModel(
            SignalFactory signalFactory, AuthenticationProvider authProvider) {
        super();
        // The signal is created before the handler is attached. Java runs all field initializers
        // before this body, including _authenticationChangedHandler declared further down, so the
        // handler added on the next lines is already non-null.
        _changedSignal = signalFactory.createSignal();

        _authenticationProvider = authProvider;
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    // Public Collections

    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    /**
     * Returned live to callers and filled by _getFolios; this model mutates it only while holding
     * this.
     */
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();

    /**
     * Returns the live map rather than a copy. If a database error reaches this method, the map is
     * returned with whatever it already holds.
     */
    public SignalingMap<String, Folio> getFolios() {
        final SignalingHashMap<String, Folio> retVal;
        try {
            retVal = _getFolios();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            return _folios;
        }

        return retVal;
    }

    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        synchronized(_haveLoadedFolios) {
            // getAndSet(true) under the flag's monitor lets only the first caller scan the DAO,
            // and later callers skip straight to the return.
            if (!_haveLoadedFolios.getAndSet(true)) {
                synchronized(this) {
                    try {
                        for (Folio folio : Folio.getDao()) {
                            // A folio is kept if shouldPersist() is true or it has an installed
                            // version. For example, installed version 3 is kept, while -1 with
                            // shouldPersist() false is unpersisted and left out of the map.
                            if (folio.shouldPersist() || folio.getInstalledVersion() > -1) {
                                _folios.put(folio.getId(), folio);
                            }
                            else {
                                // should remove the folio since it is not
                                // installed
                                folio.unpersist();
                            }
                        }
                    }
                    catch (SQLException e) {
                        // Resetting the flag lets the next call retry the whole scan, although
                        // folios added before the failure stay in the map.
                        _haveLoadedFolios.set(false);
                        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                    }
                }
            }
        }
        return _folios;
    }
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
    
    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }
    
    // On first call this loads all subscriptions synchronously so that isCurrentlySubscribed() is accurate.
    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
        // Unlike the folio load, a failed scan here leaves the flag set, so later calls return the
        // partial map without retrying.
        synchronized(_haveLoadedSubscriptions) {
            if (!_haveLoadedSubscriptions.getAndSet(true)) {
                try {
                    synchronized(this) {
                        for (Subscription sub : Subscription.getDao()) {
                            _subscriptions.put(sub.getHashKey(), sub);
                        }
                        
                        // This re-enters _getSubscriptions on the same thread. Both monitors are
                        // reentrant and the flag is already true, so the nested call returns the
                        // map at once.
                        refreshIsCurrentlySubscribed();
                    }
                }
                catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }
        
        return _subscriptions;
    }

    // Public Signals

    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        // Carries PropertyChange lists whose property names are currentStateChangingOperation,
        // isCurrentlySubscribed or isSignedIn.
        return _changedSignal;
    }

    public void addFolios(ModificationKey key, List<Folio> folios) {
        // Only the current key passes. A key from an operation that has already completed fails
        // here and the call throws.
        if (validateKey(key)) {
            try {
                // Building a map first collapses duplicate ids, with the later folio in the list
                // winning, so the shared map gets a single putAll.
                Map<String, Folio> folioUpdate = new HashMap<String, Folio>();
                for (Folio folio : folios) {
                    folioUpdate.put(folio.getId(), folio);
                }
                SignalingHashMap<String, Folio> currentFolios = _getFolios();
                synchronized(this) {
                    currentFolios.putAll(folioUpdate);
                }
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            }
        }
        else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public void removeFolios(ModificationKey key, List<Folio> folios) {
        // The call is accepted if the model's key matches, or else if every listed folio accepts
        // the key. With an empty list and a wrong model key the loop never runs, so the call
        // throws.
        boolean keySet = validateKey(key);
        if (!keySet) {
            // every folio must accept the key
            for (Folio folio : folios) {
                keySet = folio.validateKey(key);
                if (!keySet) {
                    break;
                }
            }
        }
        if (keySet) {
            try {
                List<String> folioIds = new ArrayList<String>();
                for (Folio folio : folios) {
                    folioIds.add(folio.getId());
                }
                // Loading happens before taking this, so the one-time DAO scan runs under the
                // flag's monitor rather than inside the model lock.
                SignalingHashMap<String, Folio> currentFolios = _getFolios();
                synchronized(this) {
                    currentFolios.removeAll(folioIds);
                }
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            }
        }
        else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public void addSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        Map<Subscription.SubscriptionHashKey, Subscription> subscriptionUpdate = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
        for (Subscription sub : subscriptions) {
            subscriptionUpdate.put(sub.getHashKey(), sub);
        }
        
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> currentSubscriptions = _getSubscriptions();
        
        synchronized(this) {
            currentSubscriptions.putAll(subscriptionUpdate);
            // The active subscription is recomputed while the lock is still held, so readers never
            // see the new map with the old active subscription.
            refreshIsCurrentlySubscribed();
        }
    }

    public void removeSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<Subscription.SubscriptionHashKey> subscriptionIds = new ArrayList<Subscription.SubscriptionHashKey>();
        for (Subscription sub : subscriptions) {
            subscriptionIds.add(sub.getHashKey());
        }

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> currentSubscriptions = _getSubscriptions();
        
        synchronized(this) {
            currentSubscriptions.removeAll(subscriptionIds);
            // Removing the active subscription clears it here and dispatches an
            // isCurrentlySubscribed change.
            refreshIsCurrentlySubscribed();
        }
    }
    
    // Public Operations

    public LibraryUpdate update() {
        // Validate
        if (getCurrentStateChangingOperation() == null) {
            // This null check is not made under the lock. registerOperation separately throws
            // IllegalArgumentException if a second state-changing operation arrives.
            LibraryUpdate update = _operationFactory.createUpdate(this);
            // Start Update
            try {
                update.start(_executor);
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                return null;
            }
            return update;
        }
        // Returns null whenever a state-changing operation is already running, so callers must
        // check the result.
        return null;
    }

    public SignIn signIn(String username, String password) {
        // Validate
        if (getCurrentStateChangingOperation() == null) {
            SignIn signIn = _operationFactory.createSignIn(username, password, null);
            // Start sign in
            try {
                signIn.start(_executor);
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                return null;
            }
            return signIn;
        }
        return null;
    }

    /**
     * One-shot follow-up for signOut: once the cancelled update has been removed, it attempts the
     * sign-out again through _signOut.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> signal) {
            _signOut();
        }
    };

    public SignOut signOut() {
        final Operation<?> currentOp = getCurrentStateChangingOperation();
        if (currentOp == null) {
            return _signOut();
        }
        else if (currentOp instanceof LibraryUpdate) {
            // Sign out once the running update has been removed
            LibraryUpdate update = (LibraryUpdate) currentOp;
            // The handler is attached before cancel, so a removal dispatched during cancel still
            // reaches it. This call returns null and any SignOut is started later by the handler.
            update.getRemovedSignal().addOnce(_chainedSignOutHandler);
            currentOp.cancel();
            return null;
        }
        else {
            // Any other running state-changing operation makes sign-out do nothing and return
            // null.
            return null;
        }
    }

    private SignOut _signOut() {
        // Validate
        if (getCurrentStateChangingOperation() == null) {
            SignOut signOut = _operationFactory.createSignOut();
            // Start sign out
            try {
                signOut.start(_executor);
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                return null;
            }
            return signOut;
        }
        return null;
    }

    public Subscribe subscribe(String orderId, PurchasingService.PurchaseResponse purchaseResponse) {
        // Delegates with a null id.
        return subscribe(null, orderId, purchaseResponse);
    }

    public Subscribe subscribe(String id, String orderId, PurchasingService.PurchaseResponse purchaseResponse) {
        // Validate
        if (getCurrentStateChangingOperation() == null) {
            Subscribe subscribe = _operationFactory.createSubscribe(id, this, orderId, purchaseResponse);
            // Start subscribe
            try {
                subscribe.start(_executor);
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
            // Unlike update, signIn and signOut, this returns the Subscribe even after a
            // double-start exception.
            return subscribe;
        }
        return null;
    }

    // Other Public Methods

    public synchronized boolean validateKey(ModificationKey key) {
        // Compares identity, not equals: only the exact current instance passes, and a newly built
        // ModificationKey never does.
        return key == _modificationKey;
    }

    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> changes = null;
        // An operation that does not change state is only recorded, so no signal fires for it.
        if (operation.isStateChanging()) {
            if (_currentStateChangingOperation != null) {
                // The exception is thrown before anything is recorded, so the rejected operation
                // is not added to _currentOperations.
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }
            _currentStateChangingOperation = operation;
            // Gives the key to this operation alone, which lets it call the keyed mutators.
            operation.provideKey(_modificationKey);
            changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
        }
        _currentOperations.put(operation.getId(), operation);
        if (changes != null) {
            // The signal is dispatched while this is held, so listeners run inside the model lock.
            _changedSignal.dispatch(changes);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        // Removal by id happens for every operation. Only the completion of the state-changing one
        // clears the slot, replaces the key and signals.
        _currentOperations.remove(operation.getId());
        if (_currentStateChangingOperation == operation) {
            _currentStateChangingOperation = null;
            // Replacing the key revokes the finished operation's access. For example, an update
            // given key K1 that calls addFolios after completion throws, because the model now
            // holds K2.
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
            _changedSignal.dispatch(changes);
        }
    }

    /**
     * Readable by anyone, but settable only by the current key holder; it is guarded by this.
     */
    private String _serverLastModifiedDate = null;

    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(ModificationKey key, String serverLastModifiedDate) {
        if (validateKey(key)) {
            synchronized (this) {
                _serverLastModifiedDate = serverLastModifiedDate;
            }
        }
        else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    final AuthenticationProvider _authenticationProvider;

    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Holds the first subscription found with a null end date, or null if there is none. While it
     * is tracked, its changed signal carries _subscriptionChangedHandler.
     */
    private Subscription _activeSubscription = null;

    public boolean isCurrentlySubscribed() {
        /*
         * If we haven't loaded the subscriptions yet, we want to (forcibly)
         * load them now so that we don't incorrectly return false.
         */ 
        if (!_haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }
        
        return (_activeSubscription != null);
    }

    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> signal) {
            for (PropertyChange<Subscription> change : signal) {
                // Only endDate decides whether a subscription is active, so other properties are
                // ignored. A list with two endDate entries triggers two refreshes.
                if (change.getPropertyName().equals("endDate")) {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
    };

    private void refreshIsCurrentlySubscribed() {
        boolean active = false, changed = false;
        
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
        
        synchronized (this) {
            // The scan stops at the first null-end-date subscription in map iteration order. If
            // that is not the tracked one, the listener moves from the old subscription to the new
            // one.
            for (Subscription sub : subscriptions.values()) {
                if (sub.getEndDate() == null) {
                    if (_activeSubscription != sub) {
                        if (_activeSubscription != null) {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = sub;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                        active = true;
                        changed = true;
                        break;
                    }
                    else {
                        active = true;
                        break;
                    }
                }
            }
            // For example, when the tracked subscription S1 gets an end date, no subscription has
            // a null end date. active stays false, S1 is cleared and changed is set.
            if (!active && _activeSubscription != null) {
                // Only if we had some sub prior to this
                _activeSubscription = null;
                changed = true;
            }
        }

        if (changed) {
            // The signal is dispatched outside the lock, with the old value inferred as !active. A
            // switch from one active subscription to another therefore reports false to true.
            _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !active, active));
        }
    }
    
    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean signal) {
            boolean isSignedIn = signal.booleanValue();
            // The signal carries only the new state, so the old value is taken to be its opposite.
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !isSignedIn, isSignedIn));
        }
    };

    public void persist() {
        try {
            Map<Subscription.SubscriptionHashKey, Subscription> subs = _getSubscriptions();
            List<Subscription> subList;
            synchronized (this) {
                // The snapshot is copied under the lock so a concurrent putAll or removeAll cannot
                // disturb iteration, and the database writes then run without holding this.
                subList = new ArrayList<Subscription>(subs.values());
            }
            // Subscriptions are written before folios. A SQLException from any write skips every
            // write after it.
            for (Subscription sub : subList) {
                sub.persist();
            }

            Map<String, Folio> folios = _getFolios();
            List<Folio> folioList;
            synchronized (this) {
                folioList = new ArrayList<Folio>(folios.values());
            }
            for (Folio folio : folioList) {
                folio.persist();
            }
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }
}
