/*
 * Base class for the pieces of a folio stored through ORMLite. It holds id, size, checksum and
 * download-priority columns, plus foreign references to the owning Folio and Section. A row read
 * from the database holds only partly filled parent objects; the first _getFolio or _getSection
 * call uses their local storage id to query the full record. Newly created parts are marked as
 * already loaded. Reads take the read lock, and changes take the write lock and clear _persisted
 * so the part is saved again. The associate and orphan methods keep the parents' part lists in
 * step with these references.
 */
package com.elrivik.andersen.patternbook.model;

import com.j256.ormlite.field.DatabaseField;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.model.vo.ArticleInstallationDescriptor;
import com.elrivik.andersen.patternbook.model.vo.DownloadPriority;
import com.elrivik.andersen.patternbook.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>>
{
    @DatabaseField(columnName = "id")
    protected String _id = null;
    /**
     * Has no DatabaseField annotation, so it is not stored with the row.
     */
    protected String _serverId = null;

    /**
     * Set once the folio reference has been resolved; also serves as the monitor that lets only
     * one thread load it.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio = null;

    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    @DatabaseField(columnName = "section", foreign = true)
    protected Section _section = null;

    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize = -1;

    @DatabaseField(columnName = "uncompressedSize")
    protected long _uncompressedSize = -1;

    @DatabaseField(columnName = "md5")
    protected String _md5 = null;

    @DatabaseField(columnName = "downloadPriority")
    protected DownloadPriority _downloadPriority = DownloadPriority.LOW;

    /**
     * Looks the id up among the articles first, then among the other folio parts.
     */
    public static FolioPart<?> queryForId(String id) throws SQLException
    {
        FolioPart<?> ret = null;
        // Tries the Article table first and falls back to OtherFolioPart. Returns null if neither
        // table holds the id; an SQLException from either query propagates to the caller.
        ret = null != (ret = (FolioPart<?>) Article.getDao().queryForId(id))
              ? ret
              : (null != (ret = (FolioPart<?>) OtherFolioPart.getDao().queryForId(id)) ? ret : null);

        return ret;
    }


    /**
     * Used when the part is loaded from the database.
     */
    FolioPart()
    {
        // Leaves both loaded flags false, so the first access to the folio or section fetches the
        // full record.
        super();
    }
  
    public FolioPart(ContentImpl.NewInstanceKey key)
    {
        super(key);

        // A new part holds real parent objects rather than partial database ones, so lazy loading
        // is switched off.
        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
    }

    /**
     * Associates the provided section to this Part 
     * @param section
     * @param updateParts
     */
    public void associateSection(Section section, boolean updateParts)
    {
        if (section != null)
        {
            Section oldSection = null;
            boolean needToUpdate = false;
            
            // A null reference always counts as a change. Otherwise sections are compared by
            // identity, so an equal but distinct Section object still triggers an update.
            if (_section == null)
            {
                needToUpdate = true;
            }
            else if (_getSection() != section)
            {
                // The old section is remembered only when updateParts is true, because only then
                // does updateSectionParts use it to drop this part from its list.
                oldSection = _getSection() != null && updateParts ? _getSection() : null;
                needToUpdate = true;
            }
            
            if(needToUpdate)
            {
                // Clears _persisted so the new foreign key is written on the next save.
                try {_writeLock.lock(); _section = section; _persisted.set(false);} finally { _writeLock.unlock(); } 
            }
            if (updateParts)
            {
                // Runs even when the section is unchanged, which re-adds this part if it is
                // missing from the section's parts map.
                updateSectionParts(oldSection);
            }
        }
    }
    
    /**
     * Associates the provided folio to this part
     * @param folio
     */
    public void associateFolio(Folio folio)
    {
        if (folio !=  null)
        {
            boolean needToUpdate = false;
            if (_folio != null)
            {
                // When the part switches folios, it is removed from the previous folio before the
                // reference changes.
                if (_getFolio() != folio)
                {
                    needToUpdate = true;
                    if (_getFolio() != null)
                    {
                        _getFolio().removePart(this);
                    }
                }
            }
            else
            {
                needToUpdate = true;
            }
            if (needToUpdate)
            {
                try { _writeLock.lock(); _folio = folio; _persisted.set(false);} finally { _writeLock.unlock(); }
            }
            
            // Runs on every call, not only on a change, so the part ends up registered with its
            // folio; containsValue skips addPart when the part is already there.
            if (!_getFolio().getPartsMap().containsValue(this)) {_getFolio().addPart(this);}
        }
    }
    
    /**
     * @return boolean: Returns true if updatable. False otherwise
     */
    @Override
    public boolean canUpdate()
    {
        // Checked before the read lock is taken; only the version comparison runs under the lock.
        boolean isNewStateChangingOperationAllowed = this.isNewStateChangingOperationAllowed();
        boolean ret = false;

        _readLock.lock();
        try
        {
            // Updatable only when a state-changing operation is allowed and the installed version
            // differs from the current server version.
            ret = isNewStateChangingOperationAllowed && _installedVersion != _currentServerVersion;
        }
        finally
        {
            _readLock.unlock();
        }
        return ret;
    }
    
    /**
     * Removes all references to folio and section.
     * SideEffect: Removes references from folio and section
     */
    public void orphan()
    {
        // Remove associations with parent section and folio
        if (_getSection() != null)
        {
            // Each parent is told to drop the part before the reference is cleared, while the
            // getter can still return it; the getter may load the parent from the database first.
            _getSection().removePart(this);
            
            try
            {
                _writeLock.lock();
                _section = null;
                _persisted.set(false);
            }
            finally
            {
                _writeLock.unlock();
            }
        }

        // Same steps for the folio. A part with neither parent is left unchanged and keeps its
        // persisted flag.
        if (_getFolio() != null)
        {
            _getFolio().removePart(this);
            
            try
            {
                _writeLock.lock();
                _folio = null;
                _persisted.set(false);
            }
            finally
            {
                _writeLock.unlock();
            }
        }
    }
    
    public abstract ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean deep);
    
    // ///////////////////////////////////////////////////////////////////////////
    // Public methods for manipulating the instance from the outside.
    // ///////////////////////////////////////////////////////////////////////////

    public abstract boolean updateWith(ModificationKey modificationKey,
                                       ArticleDescriptor articleDescriptor);

    public boolean updateInstallationWith(ModificationKey modificationKey,
                                          ArticleInstallationDescriptor articleInstallationDescriptor)
    {
        boolean ret = false;
        // The key is checked before the descriptor's null check, so a bad key fails first even
        // when the descriptor is null.
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        if (articleInstallationDescriptor == null)
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }
        
        try
        {
            _writeLock.lock();
            // The general descriptor fields are applied first through updateWith, under the same
            // write lock. The installation fields below can only turn ret to true, never back to
            // false.
            ret = updateWith(modificationKey, articleInstallationDescriptor);

            // Update installedVersion when its changed and nonnull
            if (articleInstallationDescriptor.installedVersion != null
                && _installedVersion != articleInstallationDescriptor.installedVersion)
            {
                ret = true;
                _installedVersion = articleInstallationDescriptor.installedVersion;
                _persisted.set(false);
            }

            // Update localStorageId when its changed and nonnull
            if (articleInstallationDescriptor.localStorageId != null
                && _localStorageId != articleInstallationDescriptor.localStorageId)
            {
                ret = true;
                _localStorageId = articleInstallationDescriptor.localStorageId;
                _persisted.set(false);
            }

            // Update isInstalled when its changed and nonnull
            if (articleInstallationDescriptor.isInstalled != null
                && _isInstalled != articleInstallationDescriptor.isInstalled)
            {
                ret = true;
                _isInstalled = articleInstallationDescriptor.isInstalled;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        return ret;
    }


    // ///////////////////////////////////////////////////////////////////////////
    // Read functions (getters) for all internal fields.
    // ///////////////////////////////////////////////////////////////////////////

    public String getId()
    {
        // The read lock makes the read wait until any update holding the write lock has finished.
        try { _readLock.lock(); return _id; } finally { _readLock.unlock(); }
    }

    public String getServerId()
    {
        try { _readLock.lock(); return _serverId; } finally { _readLock.unlock(); }
    }

    @Override
    public long getDownloadSize()
    {
        try { _readLock.lock(); return _downloadSize; } finally { _readLock.unlock(); }
    }

    public String getMd5()
    {
        try { _readLock.lock(); return _md5; } finally { _readLock.unlock(); }
    }

    public Folio getFolio()
    {
        // Goes through the lazy loader, so the first call may query the database.
        return _getFolio();
    }
    
    protected Folio _getFolio()
    {
        synchronized(_haveLoadedFolio)
        {
            // getAndSet marks the folio as loaded before the query runs; a null reference needs no
            // load. A failed query resets the flag so a later call retries.
            if(!_haveLoadedFolio.getAndSet(true) && _folio != null)
            {
                try
                {
                    // Replaces the partial object with the full Folio. If no row matches,
                    // queryForId returns null and the reference becomes null.
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                }
                catch (SQLException e)
                {
                    // database error encountered
                    _haveLoadedFolio.set(false);
                    DpsLog.e(DpsLogCategory.DOWNLOAD,
                        e,
                        "Database exception when getting folio, folioId = %s",
                        _folio.getLocalStorageId());
                }
            }
        }

        try { _readLock.lock(); return _folio; } finally { _readLock.unlock(); }
    }

    public Section getSection()
    {
        return _getSection();
    }
    
    protected Section _getSection()
    {
        // The same lazy load as _getFolio, but against the Section table and with its own flag and
        // monitor.
        synchronized(_haveLoadedSection)
        {
            if(!_haveLoadedSection.getAndSet(true) && _section != null)
            {
                try
                {
                    _section = Section.getDao().queryForId(_section.getLocalStorageId());
                }
                catch (SQLException e)
                {
                    // database error encountered
                    _haveLoadedSection.set(false);
                    DpsLog.e(DpsLogCategory.DOWNLOAD,
                        e,
                        "Database exception when getting section, folioId = %s",
                        _folio.getLocalStorageId());
                }
            }
        }

        try { _readLock.lock(); return _section; } finally { _readLock.unlock(); }
    }

    public DownloadPriority getDownloadPriority()
    {
        try { _readLock.lock(); return _downloadPriority; } finally { _readLock.unlock(); }
    }

    public void delete() throws SQLException
    {
        // Collect the files while holding the lock and delete them after releasing it.
        ArrayList<File> fileThings = new ArrayList<File>(2);

        // Only files that exist at this moment are collected. The database row is removed while
        // the write lock is held.
        try {_writeLock.lock();
            if (_tempFile != null && _tempFile.exists())
            { fileThings.add(_tempFile); }

            if (_root != null && _root.exists())
            { fileThings.add(_root); }

            try
            {
                // A database failure is logged rather than thrown, so the files below are still
                // deleted.
                this.unpersist();
            }
            catch(SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
            }
            
        } finally { _writeLock.unlock(); }

        // Runs after the write lock is released, so slow recursive removal does not block other
        // readers or writers.
        for (File file : fileThings)
        {
            _fileUtils.recursiveDelete(file, null);
        }
    }


    @Override
    public int compareTo(FolioPart<?> another)
    {
        // Parts with no priority sort first. When the other part or its priority is null, the
        // result is 0 if this part's priority is also null, otherwise 1.
        if (another == null || another.getDownloadPriority() == null)
        {
            return (_downloadPriority == null) ? 0 : 1;
        }

        // The comparison is reversed, so a part whose priority comes later in DownloadPriority's
        // declaration sorts before one whose priority comes earlier.
        return (_downloadPriority == null) ? -1
                                         : another.getDownloadPriority().compareTo(_downloadPriority);
    }

    @Override
    public boolean validateKey(ModificationKey modificationKey)
    {
        // A key that is valid for the owning section also unlocks this part. The section may be
        // loaded from the database while the read lock is held.
        try { _readLock.lock(); return super.validateKey(modificationKey) ||
            (_getSection() != null && _getSection().validateKey(modificationKey)); } finally { _readLock.unlock(); }
    }
    
    protected void updateSectionParts(Section oldSection)
    {
        // The part leaves the old section's list only if it really moved. It then joins the
        // current section's parts map if absent, so calling this with null just re-registers the
        // part.
        if (oldSection != null && oldSection != _getSection())
        {
            oldSection.removePart(this);
        }
        if (_getSection() != null && !_getSection().getPartsMap().containsValue(this))
        {
            _getSection().addPart(this);
        }
    }
    
}
