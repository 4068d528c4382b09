/*
 * Runs the follow-up work when a folio is archived and keeps the operation in the database while
 * it is pending. doWork persists the operation, tells the download and media managers about the
 * archive and resets the folio, and under one settings and auth condition it also drops the folio
 * from the library model. triggerCompletion deletes the row unless the operation failed in a
 * non-terminal way. The static _persistenceManager must be injected before getDao is first called.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.operation.exceptions.OperationException;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.persistence.Persistable;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Operation that provides the logic for cleaning up after archiving a folio
 */
@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {

    @Inject
    LibraryModel  _libraryModel;
    @Inject
    FileUtils    _fileUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    DownloadManager  _downloadManager;
    @Inject
    MediaPlaybackManager    _mediaPlaybackManager;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    AuthenticationProvider _authenticationProvider;
    /**
     * Static; set by the static injection helper and used by getDao to create the table access
     * object.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Stored as a foreign column named folioId, so a row read back from the database may hold only
     * the folio's id until _getFolio loads the full record.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;

    /**
     * Set by setFolio; _getFolio checks it to decide whether a reload is needed.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    private final Object _persistenceLock = new Object();
    /**
     * Set once by unpersist and never cleared; after that, persist does nothing, so a deleted row
     * is not written back.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private static Dao<FolioArchive, String> _dao = null;
    public static Dao<FolioArchive, String> getDao() throws SQLException {
        // Created lazily on the first call and cached in the static field for all instances.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioArchive.class);
        }
        return _dao;
    }

    protected FolioArchive() {
    	super(true);
    }

    @Override
    public void postConstruct() {
    	super.postConstruct();
    	// An instance that is paused at this point is resumed straight away.
    	if(getState().equals(OperationState.PAUSED)) {
    		resume();
    	}
    }

    /**
     * Sets the folio this operation archives and marks it as loaded.
     * @param folio
     */
    public void setFolio(Folio folio) {
        _folio = folio;
        _haveLoadedFolio.set(true);
		setOwner(folio);
    }

    /*
     * (non-Javadoc)
     * @see com.elrivik.andersen.patternbook.persistence.Persistable#persist()
     */
    public void persist() throws SQLException {
        if (!_unpersisted.get()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
            synchronized (_persistenceLock) {
                getDao().createOrUpdate(this);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.elrivik.andersen.patternbook.persistence.Persistable#unpersist()
     */
    public void unpersist() throws SQLException {
        if(!_unpersisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                getDao().delete(this);
            }
        }
    }

    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    // getAndSet claims the load under the lock, so only the first caller queries
                    // by the folio's local storage id; setFolio then replaces the stub and marks
                    // it loaded.
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    // On failure the flag stays true, so there is no retry and the existing _folio
                    // is returned.
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    @Override
    protected void doWork() throws Throwable {
        // The operation is saved before any side effects, so the pending archive is on record
        // while the later steps run.
        persist();

        _downloadManager.informOfArchive(_folio);
        _mediaPlaybackManager.informOfArchive(_folio);
        _folio.reset(_key);

        // If we're using the Adobe Content Viewer and are not authenticated,
        // remove the folio from the library model and the database,
        // then persist the library model.
        if(_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated()) {
            List<Folio> folios = new ArrayList<Folio>();
            folios.add(_folio);
            _libraryModel.removeFolios(_key, folios);
            _folio.unpersist();
            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(boolean success) throws OperationException {
        super.triggerCompletion(success);
        // The row is kept only when the state is FAILED and the failure is not terminal; for
        // example, success=false with a terminal failure still deletes it.
        if(success || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                // Errors from the delete are logged and not rethrown, so completion still
                // finishes.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }
}
