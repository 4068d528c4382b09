/*
 * Base for downloadable content rows stored through ORMLite. It keeps version, install, storage
 * and operation state behind a read-write lock and publishes each visible change through a signal
 * as a list of PropertyChange. At most one state-changing operation is held at a time, and that
 * operation receives the ModificationKey the setters demand. Each mutation snapshots the derived
 * canDownload, canArchive and canUpdate flags first and diffs them afterwards, so listeners also
 * learn when a flag flips. Changes clear _persisted, and persist writes through the subclass DAO
 * only while that flag is clear.
 */
package com.elrivik.andersen.patternbook.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.persistence.ModelObjectCache;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.persistence.PostConstruct;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.signal.collection.SignalingHashMap;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.ModificationKey;
import com.elrivik.andersen.patternbook.utils.StorageLocation;
import com.elrivik.andersen.patternbook.utils.StorageUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * postConstruct must run before any method that dispatches, since _changedSignal is created there;
 * subclasses supply the DAO.
 */
public abstract class ContentImpl<T> implements Content<T>, PostConstruct {	
	/**
	 * Passing this token selects the constructor for brand-new content, while the no-argument
	 * constructor marks the object as already stored.
	 */
	public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();
	
	@Inject
	PersistenceManager _persistenceManager;
	
	@Inject
	SignalFactory _signalFactory;
	
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	FileUtils _fileUtils;
	
	@Inject
	StorageUtils _storageUtils;
	
	/**
	 * validateKey compares by reference, so only holders of this exact instance may mutate;
	 * operationComplete swaps in a new key, so a finished operation's key stops working.
	 */
	protected ModificationKey modificationKey = new ModificationKey();
	/**
	 * Being reentrant, this lock lets a thread holding the write lock also take the read lock,
	 * which mutators rely on when they call the can* getters.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * Every registered operation keyed by its id, including the state-changing one.
	 */
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
	
	@DatabaseField(columnName = "volumeId")
	protected String _volumeId;

	/**
	 * -1 means no server version; markForDeletion resets it to -1, which makes canUpdate false.
	 */
	@DatabaseField(columnName = "currentServerVersion")
	protected int _currentServerVersion = -1;
	
	/**
	 * -1 means nothing installed, which canDownload requires.
	 */
	@DatabaseField(columnName = "installedVersion")
	protected int _installedVersion = -1;
	
	@DatabaseField(columnName = "isInstalled")
	protected boolean _isInstalled = false;
	
	@DatabaseField(columnName = "shouldPersist")
	protected boolean _shouldPersist = true;
	
	/**
	 * False only for rows read from the database, where the foreign field holds an operation with
	 * just its id; _getCurrentStateChangingOperation swaps it once for the full operation.
	 */
	private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
	
	@DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
	protected Operation<?> _currentStateChangingOperation = null;
	
	@DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
	protected File _tempFile = null;
	
	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;
	
	/**
	 * _persisted true means the stored row is current; _unpersisted true means the row was deleted
	 * and blocks any later write.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	private boolean _hasPostConstructed = false;

	ContentImpl() {
		_persisted.set(true);
	}
	
	public ContentImpl(NewInstanceKey key) {
		// A random UUID becomes the primary key; no foreign operation needs loading and nothing is
		// stored yet.
		_localStorageId = UUID.randomUUID().toString();
		_haveLoadedCurrentStateChangingOperation.set(true);
		_persisted.set(false);
	}
	
	public void postConstruct() {
		_hasPostConstructed = true;
		// Listeners can only be reached after this runs, because every dispatch goes through this
		// signal.
		_changedSignal = _signalFactory.createSignal();
	}
	
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}
	
	/**
	 * Puts this object into the DAO's object cache under its id via silentPut; an SQLException is
	 * logged and not thrown.
	 */
	protected void addToCache(Class<T> klass) {
		try {
			final ModelObjectCache currentApplicationCache = (ModelObjectCache)getInternalDao().getObjectCache();
			currentApplicationCache.silentPut(klass, _localStorageId, getTyped());
		} 
		catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
		}		
	}

	@DatabaseField(columnName = "localStorageId", id = true)
	protected String _localStorageId;
	
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		_readLock.lock();
		try {
			return _currentOperations;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	public Operation<?> getCurrentStateChangingOperation() {
		return _getCurrentStateChangingOperation();
	}
	
	/**
	 * The synchronized block and getAndSet make the lookup happen at most once per object. If the
	 * lookup returns null the field becomes null; on an SQLException the id-only operation stays
	 * in place.
	 */
	protected Operation<?> _getCurrentStateChangingOperation() {
		synchronized(_haveLoadedCurrentStateChangingOperation) {
			boolean alreadyReplacedValue = _haveLoadedCurrentStateChangingOperation.getAndSet(true);
			if(!alreadyReplacedValue && _currentStateChangingOperation != null) {
				try {
					_currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
					if(_currentStateChangingOperation != null) {
						_currentStateChangingOperation.setOwner(this);
						_currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
					}
				} 
				catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
				}
			}
		}
		_readLock.lock();
		try {
			return _currentStateChangingOperation;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Accepts a state-changing operation when none is held, when the held one is equal, or when
	 * its id is null or matches. For example, with operation A of id "x" held, registering B of id
	 * "y" throws, while B of id "x" replaces A. The operation always receives the key, and
	 * non-state-changing operations are only added to the map.
	 */
	public void registerOperation(Operation<?> operation) {
		Queue<Object> oldValues = null;
		List<PropertyChange<T>> changes = null;
		_writeLock.lock();
		try {
			oldValues = getCalculatedPropertyValues();
			if(operation.isStateChanging()) {
				final Operation<?> currentOperation = _getCurrentStateChangingOperation();
				if(currentOperation == null ||
						currentOperation.equals(operation) ||
						currentOperation.getId() == null ||
						currentOperation.getId().equals(operation.getId())) {
					// Compared by reference, so an equal but distinct instance still replaces the
					// stored one and triggers a persist.
					if(_getCurrentStateChangingOperation() != operation) {
						_currentStateChangingOperation = operation;
						_persisted.set(false);
						
						changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _getCurrentStateChangingOperation());
					}
					operation.provideKey(modificationKey);
					
					if(changes != null) {
						//If the state changing operation changed, we've got to persist it.
						backgroundPersist();
					}
				}
				else {
					throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
				}
			}
			
			// Keyed by id, so registering again with the same id replaces the earlier entry.
			_currentOperations.put(operation.getId(), operation);
		}
		finally {
			_writeLock.unlock();
			// Dispatching after the unlock means listeners run without the write lock held.
			if(changes != null) {
				changes.addAll(getCalculatedChanges(oldValues));
				_changedSignal.dispatch(changes);
			}
		}
	}
	
	/**
	 * Runs persist on the background executor; failures are logged and the task's result is never
	 * awaited.
	 */
	private void backgroundPersist() {
		FutureTask<Void> persistTask = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				try {
					persist();
				}
				catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
				}
			}
		}, null);
		_executor.execute(persistTask);
	}

	/**
	 * Removes the operation, and when it is the held state-changing one by reference, clears it
	 * and issues a new key, revoking that operation's right to mutate. Persist then runs on the
	 * calling thread and writes only if something was marked dirty.
	 */
	public void operationComplete(Operation<?> operation) {
		Queue<Object> oldValues = null;
		List<PropertyChange<T>> changes = null;
		_writeLock.lock();
		try {
			oldValues = getCalculatedPropertyValues();
			_currentOperations.remove(operation.getId());
			if(_getCurrentStateChangingOperation() == operation) {
				_currentStateChangingOperation = null;
				_persisted.set(false);
				modificationKey = new ModificationKey();
				changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
			}
		}
		finally {
			_writeLock.unlock();
			if(changes != null) {
				changes.addAll(getCalculatedChanges(oldValues));
				_changedSignal.dispatch(changes);
			}
		}
		
		try {
			persist();
		} 
		catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
		} 
	}
	
	public int getCurrentServerVersion() {
		_readLock.lock();
		try {
			return _currentServerVersion;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Requires the current key. Resets the server version to -1 and always dispatches a
	 * currentServerVersion change, even when the value was already -1, and marks the row as
	 * changed.
	 */
	public void markForDeletion(ModificationKey key) {
		if(validateKey(key)) {
			_writeLock.lock();
			int oldVersion = _currentServerVersion;
			Queue<Object> oldValues = null;
			try {
				oldValues = getCalculatedPropertyValues();
				_currentServerVersion = -1;
				_persisted.set(false);
			}
			finally {
				_writeLock.unlock();
				List<PropertyChange<T>> changes = PropertyChange.createList(this, "currentServerVersion", oldVersion, _currentServerVersion);
				changes.addAll(getCalculatedChanges(oldValues));
				
				_changedSignal.dispatch(changes);
			}
		}
		else {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
	}

	public int getInstalledVersion() {
		_readLock.lock();
		try {
			return _installedVersion;
		}
		finally {
			_readLock.unlock();
		}
	}

	public boolean isInstalled() {
		_readLock.lock();
		try {
			return _isInstalled;
		}
		finally {
			_readLock.unlock();
		}
	}

	public boolean shouldPersist() {
		_readLock.lock();
		try {
			return _shouldPersist;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * True only with no state-changing operation held, not installed and an installed version of
	 * -1.
	 */
	public boolean canDownload() {
		boolean calculatedResult = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			calculatedResult = 
					calculatedResult &&
					(!_isInstalled && _installedVersion == -1);
		}
		finally {
			_readLock.unlock();
		}
		return calculatedResult;
	}
	
	/**
	 * True when no state-changing operation is held and the content is installed.
	 */
	public boolean canArchive() {
		boolean calculatedResult = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			calculatedResult = calculatedResult && _isInstalled;
		}
		finally {
			_readLock.unlock();
		}
		return calculatedResult;
	}

	/**
	 * True when an install exists and the server reports a different known version; for example,
	 * installed 3 and server 5 gives true, while server -1 gives false.
	 */
	public boolean canUpdate() {
		boolean calculatedResult = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			calculatedResult = 
					calculatedResult &&
					(_installedVersion > -1 && 
					_currentServerVersion != -1 && 
					_installedVersion != _currentServerVersion);
		}
		finally {
			_readLock.unlock();
		}
		return calculatedResult;
	}
	
	/**
	 * Equal versions produce no change and no dispatch; a change only marks the row dirty and
	 * never persists it here.
	 */
	public void setInstalledVersion(ModificationKey key, int installedVersion) {
		if(validateKey(key)) {
			List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
			_writeLock.lock();
			try {
				if(_installedVersion != installedVersion) {
					Queue<Object> oldValues = getCalculatedPropertyValues();
					changes.add(new PropertyChange<T>( this, "installedVersion", _installedVersion, installedVersion));
					_installedVersion = installedVersion;
					_persisted.set(false);
					
					changes.addAll(getCalculatedChanges(oldValues));
				}
			}
			finally {
				_writeLock.unlock();
				if(changes.size() > 0) {
					_changedSignal.dispatch(changes);
				}
			}
		}
		else {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
	}
	
	/**
	 * Requires the current key; an unchanged value returns without dispatching.
	 */
	public void setInstalled(ModificationKey key, boolean isInstalled) {
		if(validateKey(key)) {
			List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
			_writeLock.lock();
			try {
				if(_isInstalled != isInstalled) {
					Queue<Object> oldValues = getCalculatedPropertyValues();
					changes.add(new PropertyChange<T>( this, "isInstalled", _isInstalled, isInstalled));
					_isInstalled = isInstalled;
					_persisted.set(false);
					changes.addAll(getCalculatedChanges(oldValues));
				}
			}
			finally {
				_writeLock.unlock();
				if(changes.size() > 0) {
					_changedSignal.dispatch(changes);
				}
			}
		}
		else {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
	}
	
	/**
	 * Marks the row dirty but dispatches no signal.
	 */
	public void setShouldPersist(ModificationKey key, boolean shouldPersist) {
		if(validateKey(key)) {
			if(_shouldPersist != shouldPersist) {
				_writeLock.lock();
				try {
					_shouldPersist = shouldPersist;
					_persisted.set(false);
				}
				finally {
					_writeLock.unlock();
				}
			}
		}
		else {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
	}
	
	/**
	 * Requires the current key. Creates a new file in the application cache directory when none is
	 * recorded or the recorded one was deleted, using the storage id as prefix; I/O failures
	 * surface as IOException.
	 */
	public File getTempFile(ModificationKey key) throws IOException {
		_writeLock.lock();
		try {
			if(validateKey(key)) {
				if(_tempFile == null || !_tempFile.exists()) {
					File foldersDir = MainApplication.getAppContext().getCacheDir();
					_tempFile = File.createTempFile(_localStorageId, "temp_folio", foldersDir);
					_persisted.set(false);
				}
				return _tempFile;
			}
			else {
				throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
			}
		}
		finally {
			_writeLock.unlock();
		}
	}
	
	/**
	 * With a volume id, the root is built under that volume's location, stored in _root and marked
	 * dirty. Without one, it is built under the selected location and returned without being
	 * stored, so each call recomputes it. A missing location or location file yields null.
	 */
	public File getRoot() {
		File result = null;
		_writeLock.lock();
		try {
			if(_root == null) {
				if(_volumeId == null) {
					StorageLocation location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
					if(location == null) {return result;}
					File rootFile = location.getFile();
					if(rootFile == null) {return result;}
					return _fileUtils.createFile(rootFile, getLocalStorageId());
				}
				else {
					StorageLocation location = _storageUtils.getLocation(_volumeId);
					if(location == null) {return result;}
					File rootFile = location.getFile();
					if(rootFile == null) {return result;}
					_root = _fileUtils.createFile(rootFile, getLocalStorageId());
					
					_persisted.set(false);
				}
			}
			return _root;
		}
		finally {
			_writeLock.unlock();
		}
	}
	
	public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	public void setVolumeId(ModificationKey key, String volumeId) {
		if(validateKey(key)) {
			_writeLock.lock();
			try {
				// Objects.equal compares null-safely, so setting null over null is not a change.
				if(!Objects.equal(volumeId, _volumeId)) {
					_volumeId = volumeId;
					_persisted.set(false);
				}
			}
			finally {
				_writeLock.unlock();
			}
		}
		else {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
	}
	
	public String getVolumeId() {
		_readLock.lock();
		try {
			return _volumeId;
		}
		finally {
			_readLock.unlock();
		}
	}

	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		return _changedSignal;
	}

	/**
	 * True exactly when no state-changing operation is held, loading it first if needed.
	 */
	public boolean isNewStateChangingOperationAllowed(){
		return _getCurrentStateChangingOperation() == null;
	}
	
	/**
	 * The order download, archive, update must match the order getCalculatedChanges removes them
	 * in.
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		Queue<Object> result = new LinkedList<Object>();
		result.add(canDownload());
		result.add(canArchive());
		result.add(canUpdate());
		
		return result;
	}
	
	/**
	 * Compares each snapshot value with the current flag and reports only the ones that differ;
	 * for example, an old canDownload of true with a current false adds one canDownload change
	 * from true to false. A queue with fewer than three values throws IllegalArgumentException.
	 */
	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> values) {
		List<PropertyChange<T>> result = new ArrayList<PropertyChange<T>>();
		Boolean oldCanDownload = null;
		Boolean oldCanArchive = null;
		Boolean oldCanUpdate = null;
		
		if(values.peek() == null) {throw new IllegalArgumentException("The provided oldValues appears to be malformed");}
		oldCanDownload = (Boolean)values.remove();
		if(oldCanDownload != canDownload()) {
			result.add(new PropertyChange<T>(getTyped(), "canDownload", oldCanDownload, canDownload()));
		}
		
		if(values.peek() == null) {throw new IllegalArgumentException("The provided oldValues appears to be malformed");}
		oldCanArchive = (Boolean)values.remove();
		if(oldCanArchive != canArchive()) {
			result.add(new PropertyChange<T>(getTyped(), "canArchive", oldCanArchive, canArchive()));
		}
		
		if(values.peek() == null) {throw new IllegalArgumentException("The provided oldValues appears to be malformed");}
		oldCanUpdate = (Boolean)values.remove();
		if(oldCanUpdate != canUpdate()) {
			result.add(new PropertyChange<T>(getTyped(), "canUpdate", oldCanUpdate, canUpdate()));
		}
		
		return result;
	}
	
	/**
	 * Null maps to false; the overloads below map null to -1.
	 */
	protected boolean safeAssign(Boolean newValue) {
		boolean result = false;
		if(newValue != null) {
			result = newValue;
		}
		return result;
	}
	
	protected int safeAssign(Integer newValue) {
		int result = -1;
		if(newValue != null) {
			result = newValue;
		}
		return result;
	}
	
	protected long safeAssign(Long newValue) {
		long result = -1;
		if(newValue != null) {
			result = newValue;
		}
		return result;
	}
	
	public boolean validateKey(ModificationKey key) {
		_readLock.lock();
		try {
			return key == modificationKey;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	@SuppressWarnings("unchecked")
	private T getTyped() {
		return (T)this;
	}
	
	/**
	 * getAndSet lets only one caller write after a change. The flag is set even when the row was
	 * deleted, so nothing is written then.
	 */
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			if(!_persisted.getAndSet(true)) {
				if(!_unpersisted.get()) {
					try {
						getInternalDao().createOrUpdate(getTyped());
					}
					catch (SQLException e) {
						_persisted.set(false);
						throw e;
					}
				}
			}
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Deletes at most once and sets _persisted, so a later persist writes nothing.
	 */
	public void unpersist() throws SQLException {
		_writeLock.lock();
		try {
			if(!_unpersisted.getAndSet(true)) {
				getInternalDao().delete(getTyped());
				_persisted.set(true);
			}
		}
		finally {
			_writeLock.unlock();
		}
	}
	
	/**
	 * Supplies the DAO that persist, unpersist and addToCache all go through.
	 */
	protected abstract Dao<T, String> getInternalDao() throws SQLException;
	
	protected static class NewInstanceKey {};
}
