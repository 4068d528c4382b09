/*
 * Persisted model of a named group of folio parts, made up of articles and other parts, that
 * belongs to one folio and is stored with ORMLite, where name and folio form a unique pair. The
 * parts map and the full folio are loaded from the database on first access, and again after a
 * failed load. Each lazy load
 * is guarded by its own AtomicBoolean monitor, while the inherited read and write locks guard the
 * fields. Descriptor updates need a key accepted by the section or its folio, and they mark the
 * row unpersisted. Persisting writes the section row before its parts, and sections sort by the
 * lowest article index they hold.
 */
package com.elrivik.andersen.patternbook.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.model.vo.SectionDescriptor;
import com.elrivik.andersen.patternbook.model.vo.SectionInstallationDescriptor;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.signal.collection.SignalingHashMap;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;
import com.elrivik.andersen.patternbook.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section> {

	// ---------------------------------------------------------------------
	//
	// Static Variables
	//
	// ---------------------------------------------------------------------

	@Inject
	static PersistenceManager _persistenceManager;
	/**
	 * Shared by every Section and created on the first getDao call.
	 */
	static Dao<Section, String> _dao = null;

	// ---------------------------------------------------------------------
	//
	// Static Methods
	//
	// ---------------------------------------------------------------------

	public static Dao<Section, String> getDao() throws SQLException {
		// Requires the static _persistenceManager to be injected before the first call, otherwise
		// createDao is invoked on null.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Section.class);
		}
		return _dao;
	}

	// ---------------------------------------------------------------------
	//
	// Instance Variables
	//
	// ---------------------------------------------------------------------

	private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	/**
	 * Parts keyed by part id; filled from the database by _getPartsMap and added to by addPart.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
	/**
	 * -1 means the parts hold no article; otherwise it holds the smallest Article index among
	 * them. compareTo reads it without loading the parts, so a database-loaded section counts as
	 * article-less until its parts are loaded.
	 */
	private int _lowestArticleIndex = -1;
	/**
	 * Together with the folio column this forms the unique combination of the row.
	 */
	@DatabaseField(columnName = "name", uniqueCombo = true)
	private String _name = null;
	@DatabaseField(columnName = "landscapePreview")
	private String _landscapePreview = null;
	@DatabaseField(columnName = "portraitPreview")
	private String _portraitPreview = null;
	/**
	 * Stays false for rows read from the database, so the first _getFolio replaces the folio
	 * reference with a full query by its id.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	@DatabaseField(columnName = "folioId", uniqueCombo = true, foreign = true)
	private Folio _folio = null;

	// ---------------------------------------------------------------------
	//
	// Constructors
	//
	// ---------------------------------------------------------------------

	Section() {
	}

	/**
	 * Used for sections that come from a server descriptor; both load flags start true so no
	 * database query runs for a section that has not been stored yet.
	 */
	Section(SectionDescriptor descriptor, Folio folio) {
		super(NEW_INSTANCE);
		_folio = folio;
		_name = descriptor.name;
		_currentServerVersion = descriptor.serverVersion;
		_haveLoadedParts.set(true);
		_haveLoadedFolio.set(true);
	}

	// ---------------------------------------------------------------------
	//
	// Overridden Methods
	//
	// ---------------------------------------------------------------------

	@Override
	public void postConstruct() {
		addToCache(Section.class);
		super.postConstruct();
	}

	// ---------------------------------------------------------------------
	//
	// Package Methods
	//
	// ---------------------------------------------------------------------

	void addPart(FolioPart<?> part) {
		// _getPartsMap runs the lazy load before the put, so once that load has succeeded a
		// database row with the same id cannot later overwrite the part added here.
		SignalingHashMap<String, FolioPart<?>> partsMap = _getPartsMap();
		_writeLock.lock();
		try {
			partsMap.put(part.getId(), part);
			if (part instanceof Article) {
				int index = ((Article) part).getIndex();
				// For example, adding articles with index 5 and then 2 leaves 5 and then 2, and
				// adding 8 afterwards keeps 2.
				if ((_lowestArticleIndex == -1) || (index < _lowestArticleIndex)) {
					_lowestArticleIndex = index;
				}
			}

		} finally {
			_writeLock.unlock();
		}
	}

	boolean removePart(FolioPart<?> part) {
		SignalingHashMap<String, FolioPart<?>> partsMap = _getPartsMap();
		_writeLock.lock();
		try {
			// Parts are matched by id rather than by identity, so true means some part with that
			// id was present.
			FolioPart<?> removed = partsMap.remove(part.getId());
			if ((removed instanceof Article) && (((Article) removed).getIndex() == _lowestArticleIndex)) {
				_lowestArticleIndex = -1;
				for (FolioPart<?> remaining : partsMap.values()) {
					if (remaining instanceof Article) {
						int index = ((Article) remaining).getIndex();
						if ((_lowestArticleIndex == -1) || (index < _lowestArticleIndex)) {
							_lowestArticleIndex = index;
						}
					}
				}
			}
			return (removed != null);
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Only the server version can change; a null version in the descriptor leaves it as it is, and
	 * a descriptor with a different name is rejected.
	 */
	public boolean updateWith(ModificationKey key, SectionDescriptor section) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		boolean changed = false;
		_writeLock.lock();
		List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
		// Snapshot taken before any edit, so getCalculatedChanges can report the derived
		// properties whose values differ after the update.
		Queue<Object> originalValues = getCalculatedPropertyValues();
		try {
			if (!_name.equals(section.name)) {
				throw new IllegalArgumentException(
						"A Section cannot be updated with an SectionDescriptor that has a different name");
			}
			if (section.serverVersion != null) {
				if (_currentServerVersion != section.serverVersion) {
					changes.add(new PropertyChange<Section>(this,
							"currentServerVersion", _currentServerVersion,
							section.serverVersion));
					_currentServerVersion = section.serverVersion;
				}
			}
			if (!changes.isEmpty()) {
				changed = true;
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(originalValues));
			}
			// The return value is computed before finally runs, and finally releases the lock and
			// only then signals.
			return changed;
		} finally {
			_writeLock.unlock();
			// Listeners get the list only when something changed, and they run with no lock held.
			if (!changes.isEmpty()) {
				// Dispatched after the write lock has been released
				_changedSignal.dispatch(changes);
			}
		}
	}

	/**
	 * Server-version changes are signalled through updateWith, but the installation fields below
	 * only set the unpersisted flag and send no change signal. A null field in the descriptor
	 * leaves the current value as it is.
	 */
	public boolean updateInstallationWith(ModificationKey key, SectionInstallationDescriptor installationInfo) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		if (installationInfo == null) {
			throw new IllegalArgumentException("Input parameter can not be null");
		}

		boolean changed = false;
		// Passes the installation descriptor as a SectionDescriptor, which validates the key again
		// and dispatches its own changes before the lock here is taken.
		changed |= updateWith(key, installationInfo);
		_writeLock.lock();
		try {
			if (installationInfo.installedVersion != null && _installedVersion != installationInfo.installedVersion) {
				_installedVersion = installationInfo.installedVersion;
				_persisted.set(false);
				changed = true;
			}

			if (installationInfo.localStorageId != null && _localStorageId != installationInfo.localStorageId) {
				_localStorageId = installationInfo.localStorageId;
				_persisted.set(false);
				changed = true;
			}

			if (installationInfo.isInstalled != null && _isInstalled != installationInfo.isInstalled) {
				_isInstalled = installationInfo.isInstalled;
				_persisted.set(false);
				changed = true;
			}

			return changed;
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Copies the current server and installation state under the read lock, and rejects a section
	 * that has no name.
	 */
	public SectionInstallationDescriptor createSectionInstallationDescriptor() {
		_readLock.lock();
		try {

			if (_name == null) {
				throw new IllegalArgumentException("Invalid section becasue it's name is null");
			}

			SectionInstallationDescriptor section = new SectionInstallationDescriptor();
			section.name = _name;
			section.serverVersion = _currentServerVersion;
			section.installedVersion = _installedVersion;
			section.isInstalled = _isInstalled;
			section.localStorageId = _localStorageId;
			return section;
		} finally {
			_readLock.unlock();
		}
	}

	// ---------------------------------------------------------------------
	//
	// Public Methods
	//
	// ---------------------------------------------------------------------

	public String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}
	}

	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		return _getPartsMap();
	}

	/**
	 * The first caller queries articles and then other parts that match this section and its
	 * folio, and it tracks the lowest article index as it goes. Later callers get the same live
	 * map.
	 */
	private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
		// Parts are lazily loaded from the database on first access
		synchronized (_haveLoadedParts) {
			// The flag turns true before the queries run; a failed load is logged, the map is
			// emptied and the flag reset, so the next access loads again.
			if (!_haveLoadedParts.getAndSet(true)) {
				try {
					// The folio filter calls _getFolio, which may itself trigger the folio load
					// while this monitor is held.
					List<Article> articles = Article.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", _getFolio()).query();
					for (Article article : articles) {
						_partsMap.put(article.getId(), article);
						if ((_lowestArticleIndex == -1) || (article.getIndex() < _lowestArticleIndex)) {
							_lowestArticleIndex = article.getIndex();
						}
					}
					List<OtherFolioPart> otherFolioParts = OtherFolioPart.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", _getFolio()).query();
					for (OtherFolioPart otherFolioPart : otherFolioParts) {
						_partsMap.put(otherFolioPart.getId(), otherFolioPart);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
					_partsMap.clear();
					_lowestArticleIndex = -1;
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

	/**
	 * Sums the download sizes of all parts, so a section with no parts reports 0.
	 */
	@Override
	public long getDownloadSize() {
		long totalDownloadSize = 0;
		Collection<FolioPart<?>> parts = _getPartsMap().values();
		_readLock.lock();
		try {
			for (FolioPart<?> part : parts) {
				totalDownloadSize += part.getDownloadSize();
			}
		} finally {
			_readLock.unlock();
		}
		return totalDownloadSize;
	}

	/**
	 * Swaps the folio reference read from the row for the full folio queried by its local storage
	 * id, once. If the query fails, the error is logged, the original reference is kept and the
	 * next call queries again.
	 */
	protected Folio _getFolio() {
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true)) {
				try {
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
					_haveLoadedFolio.set(false);
				}
			}
		}
		_readLock.lock();
		try {
			return _folio;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Sets the folio of this section without loading it from the database.
	 */
	public void associateFolio(Folio folio) {
		// Leaves _haveLoadedFolio as it is, so if the folio has not been loaded yet, the next
		// _getFolio replaces this folio with the one queried by its local storage id.
		_folio = folio;
	}

	public Folio getFolio() {
		return _getFolio();
	}

	/**
	 * Returns false when no new state-changing operation is allowed. Otherwise it returns true as
	 * soon as any part can update, and false when there are no parts.
	 */
	@Override
	public boolean canUpdate() {
		_readLock.lock();
		try {
			if (!isNewStateChangingOperationAllowed()) {
				return false;
			}
			for (FolioPart<?> folioPart : _getPartsMap().values()) {
				if (folioPart.canUpdate()) {
					return true;
				}
			}
			return false;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Sections holding articles come before sections without any. For example, 3 against 7 gives
	 * -1, 3 against -1 gives -1, and -1 against -1 gives 0.
	 */
	@Override
	public int compareTo(Section o) {
		if ((_lowestArticleIndex > -1) && (o._lowestArticleIndex > -1)) {
			if (_lowestArticleIndex < o._lowestArticleIndex) {
				return -1;
			} else if (_lowestArticleIndex > o._lowestArticleIndex) {
				return 1;
			} else {
				return 0;
			}
		} else if (_lowestArticleIndex > -1) {
			return -1;
		} else if (o._lowestArticleIndex > -1) {
			return 1;
		}
		return 0;
	}

	/**
	 * A key belonging either to this section or to its folio is accepted, and checking the folio
	 * may trigger its lazy load.
	 */
	@Override
	public boolean validateKey(ModificationKey key) {
		_readLock.lock();
		try {
			return (super.validateKey(key) || _getFolio().validateKey(key));
		} finally {
			_readLock.unlock();
		}
	}

	// ---------------------------------------------------------------------
	//
	// Protected Methods
	//
	// ---------------------------------------------------------------------

	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException {
		return getDao();
	}

	/* (non-Javadoc)
	 * @see com.elrivik.andersen.patternbook.model.ContentImpl#persist()
	 */
	@Override
	public void persist() throws SQLException {
		ArrayList<FolioPart<?>> parts;
		_readLock.lock();
		
		try{
			super.persist();
			// The parts are copied under the read lock so that the loop below, which runs after
			// unlocking, is not affected by concurrent addPart or removePart calls.
			parts = new ArrayList<FolioPart<?>>(_getPartsMap().size());
			parts.addAll(_getPartsMap().values());
		}finally{
			_readLock.unlock();
		}
		
		// Each part is persisted outside the section lock and only after the section row itself
		// has been written.
		for (FolioPart<?> part : parts) {
			part.persist();
		}
	}

	@Override
	public String toString() {
		return "[Section " + getName() + "]";
	}

}
