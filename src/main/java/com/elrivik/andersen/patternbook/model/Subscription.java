/*
 * Persisted record of a subscription purchase built from a subscription receipt, identified by
 * product id and start date, where only the end date may change. postConstruct must run before
 * use: it registers rows that already have an id in the DAO object cache, builds the hash key and
 * creates the change signal. updateWith checks the key against the library model and dispatches an
 * endDate change. persist writes only when the object is marked unpersisted.
 */
package com.elrivik.andersen.patternbook.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.persistence.ModelObjectCache;
import com.elrivik.andersen.patternbook.persistence.Persistable;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.persistence.PostConstruct;
import com.elrivik.andersen.patternbook.purchasing.Product;
import com.elrivik.andersen.patternbook.purchasing.Receipt;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Subscription implements Persistable, PostConstruct {

	// ---------------------------------------------------------------------
	//
	// Static Variables
	//
	// ---------------------------------------------------------------------
	@Inject
	static PersistenceManager _persistenceManager;
	static Dao<Subscription, Integer> _dao = null;
	private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;
	/**
	 * Built from product id and start date only, so it stays the same when updateWith changes the
	 * end date. It is null until postConstruct runs.
	 */
	private SubscriptionHashKey _hashKey;

	// ---------------------------------------------------------------------
	//
	// Static Methods
	//
	// ---------------------------------------------------------------------

	public static Dao<Subscription, Integer> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Subscription.class, Integer.class);
		}
		return _dao;
	}

	// ---------------------------------------------------------------------
	//
	// Instance Variables
	//
	// ---------------------------------------------------------------------

	@DatabaseField(generatedId = true)
	private int _id = -1;

	/**
	 * Serialises createOrUpdate and delete for this instance.
	 */
	private final Object _persistenceLock = new Object();

	/**
	 * The no-argument constructor, used for database loading and injection, starts this as true;
	 * the receipt constructor starts it as false.
	 */
	protected AtomicBoolean _persisted = new AtomicBoolean(false);

	@Inject
	LibraryModel _libraryModel;

	@Inject
	SignalFactory _signalFactory;

	/**
	 * Read by shouldPostConstruct so that postConstruct runs only once.
	 */
	private boolean _hasPostConstructed = false;

	// ---------------------------------------------------------------------
	//
	// Constructors
	//
	// ---------------------------------------------------------------------

	Subscription() {
		_persisted.set(true);
	}

	Subscription(Receipt receipt) {
		if (receipt.type != Product.Type.SUBSCRIPTION) {
			throw new IllegalArgumentException("Subscription receipt needed.");
		}

		_productId = receipt.productId;
		_startDate = receipt.subscriptionStartDate;
		_endDate = receipt.subscriptionEndDate;

		_persisted.set(false);
	}

	// ---------------------------------------------------------------------
	//
	// Overridden Methods
	//
	// ---------------------------------------------------------------------

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;

		// -1 is the unsaved default, so only rows that already have a generated id are put into
		// the cache.
		if (_id != -1) {
			try {
				((ModelObjectCache) getDao().getObjectCache()).silentPut(Subscription.class, _id, this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a Subscription to the database cache");
			}
		}
		_hashKey = new SubscriptionHashKey(_productId, _startDate);
		// updateWith dispatches on this signal, so it must not be called before postConstruct.
		_changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	// ---------------------------------------------------------------------
	//
	// Package Methods
	//
	// ---------------------------------------------------------------------
	public boolean updateWith(ModificationKey key, Receipt receipt) {
		// For example, a receipt with the same product id and start date but a different non-null
		// end date gives one endDate change; a null end date changes nothing and returns false.
		boolean changed = false;

		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");
		}

		List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();

		// Product id and start date are the identity of the row, so a receipt that differs in
		// either one is rejected.
		if (!receipt.productId.equals(_productId) || !receipt.subscriptionStartDate.equals(_startDate)) {
			throw new IllegalArgumentException("A subscription's productId and startDate cannot change!");

		} else if (receipt.subscriptionEndDate != null && !receipt.subscriptionEndDate.equals(_endDate)) {
			changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
			_endDate = receipt.subscriptionEndDate;
		}

		if (changes.size() > 0) {
			_changedSignal.dispatch(changes);
			changed = true;
		}

		return changed;
	}

	// ---------------------------------------------------------------------
	//
	// Public Methods
	//
	// ---------------------------------------------------------------------

	public Date getEndDate() {
		return _endDate;
	}

	public SubscriptionHashKey getHashKey() {
		return _hashKey;
	}

	public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
		return _changedSignal;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("productId", _productId).add("startDate", _startDate).add("endDate", _endDate).toString();
	}

	/**
	 * Includes the end date, so the hash changes after updateWith; use getHashKey for keys that
	 * must survive updates.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(_productId, _startDate, _endDate);
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		if (obj instanceof Subscription) {
			Subscription other = (Subscription) obj;
			equals = Objects.equal(_productId, other._productId);
			equals &= Objects.equal(_startDate, other._startDate);
			equals &= Objects.equal(_endDate, other._endDate);
		}
		return equals;
	}

	// ---------------------------------------------------------------------
	//
	// Subclass Variables
	//
	// ---------------------------------------------------------------------

	@DatabaseField(columnName = "productId", uniqueCombo = true)
	protected String _productId;

	@DatabaseField(columnName = "startDate", uniqueCombo = true)
	protected Date _startDate;

	@DatabaseField(columnName = "endDate")
	protected Date _endDate;

	public void persist() throws SQLException {
		// The flag is set before the write, so a second call does nothing until something marks
		// the object unpersisted again.
		if (_persisted.getAndSet(true) == false) {
			synchronized (_persistenceLock) {
				getDao().createOrUpdate(this);
			}
		}
	}

	@Override
	public void unpersist() throws SQLException {
		synchronized (_persistenceLock) {
			getDao().delete(this);
		}

	}

	public boolean validateKey(ModificationKey key) {
		return _libraryModel.validateKey(key);
	}

	/**
	 * Null-safe key comparing product id and start date, for lookups that ignore the end date.
	 */
	public static class SubscriptionHashKey {

		protected final String _productId;
		protected final Date _startDate;

		public SubscriptionHashKey(String productId, Date startDate) {
			_productId = productId;
			_startDate = startDate;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(_productId, _startDate);
		}

		@Override
		public boolean equals(Object obj) {
			boolean equals = false;
			if (obj instanceof SubscriptionHashKey) {
				SubscriptionHashKey other = (SubscriptionHashKey) obj;
				equals = Objects.equal(_productId, other._productId);
				equals &= Objects.equal(_startDate, other._startDate);
			}
			return equals;
		}
	}
}
