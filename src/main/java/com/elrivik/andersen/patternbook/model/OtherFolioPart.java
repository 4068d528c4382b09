/*
 * Persisted folio part for the folio's non-article content, stored through an ORMLite DAO shared
 * by all instances. New instances are built from an ArticleDescriptor and a required Folio;
 * updateWith later merges descriptor values under the write lock and dispatches the resulting
 * PropertyChange list after unlocking, while createArticleInstallationDescriptor turns the state
 * back into a descriptor under the read lock. The mutators updateWith and setRoot check the
 * ModificationKey first and mark the object unpersisted when something changed. The root directory
 * is derived from the folio's root and the part's id unless a root was given.
 */
package com.elrivik.andersen.patternbook.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.model.vo.ArticleInstallationDescriptor;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * A folio part that is not an article: the folio's shared "HTMLResources". It has only the
 * columns of FolioPart and lives in the folio's directory under its id.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

    /**
     * Created on the first getDao call and then reused by every instance; the statically injected
     * _persistenceManager must be set before that call.
     */
    static Dao<OtherFolioPart, String> _dao = null;
    @Inject
    static PersistenceManager _persistenceManager;

    public static Dao<OtherFolioPart, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }
        return _dao;
    }

    // This is required for ORMLite to work correctly
    OtherFolioPart() {
        super();
    }

    /**
     * Throws IllegalArgumentException without a folio, since the section lookup below and root
     * derivation read it. Sizes and the server version go through safeAssign, a null priority
     * keeps the field's current value, and a null section name is looked up as the empty string.
     */
    public OtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
        super(NEW_INSTANCE);
        _folio = folio;

        if (_folio == null) {
            throw new IllegalArgumentException("A valid Folio must be provided for all new OtherFolioParts"); //$NON-NLS-1$
        }

        _id = descriptor.id;
        _serverId = descriptor.serverId;
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _downloadSize = safeAssign(descriptor.downloadSize);
        _uncompressedSize = safeAssign(descriptor.uncompressedSize);
        _md5 = descriptor.md5;
        _downloadPriority = descriptor.downloadPriority != null ? descriptor.downloadPriority : _downloadPriority;

        associateSection(_getFolio().getSections().get(descriptor.section != null ? descriptor.section : ""), true);

        // Without a root in the descriptor, getRoot derives one on first use.
        if (descriptor.root != null) {
            _root = descriptor.root;
        }
    }

    @Override
    public void postConstruct() {
        // The instance is registered in the OtherFolioPart cache before the superclass's
        // post-construction runs.
        addToCache(OtherFolioPart.class);
        super.postConstruct();
    }

    /**
     * Merges a descriptor for the same id: each non-null field that differs from the current one
     * is assigned and recorded as a PropertyChange, while null fields leave values unchanged.
     * Example: a descriptor carrying only a new md5 yields one md5 change plus whatever calculated
     * properties changed with it. Returns whether anything changed.
     */
    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); //$NON-NLS-1$
        }
        Section section = _getSection();
        String currentSection = section == null ? "" : section.getName(); //$NON-NLS-1$
        Section oldSection = null;
        List<PropertyChange<OtherFolioPart>> changes = new ArrayList<PropertyChange<OtherFolioPart>>();

        _writeLock.lock();
        try {
            // Calculated property values are captured before any assignment so
            // getCalculatedChanges can compare against them afterwards.
            Queue<Object> oldValues = getCalculatedPropertyValues();

            // A mismatched id throws inside the try, so the finally block unlocks with no changes
            // and dispatches nothing.
            if (!_id.equals(descriptor.id)) {
                throw new IllegalArgumentException("An OtherFolioPart cannot be updated with an ArticleDescriptor that has a different ID"); //$NON-NLS-1$
            }
            if (descriptor.serverId != null && !descriptor.serverId.equals(_serverId)) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "serverId", _serverId, descriptor.serverId)); //$NON-NLS-1$
                _serverId = descriptor.serverId;
            }
            if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion)); //$NON-NLS-1$
                _currentServerVersion = descriptor.serverVersion;
            }
            if (descriptor.downloadSize != null && _downloadSize != descriptor.downloadSize) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "downloadSize", _downloadSize, descriptor.downloadSize)); //$NON-NLS-1$
                _downloadSize = descriptor.downloadSize;
            }
            if (descriptor.uncompressedSize != null && _uncompressedSize != descriptor.uncompressedSize) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize)); //$NON-NLS-1$
                _uncompressedSize = descriptor.uncompressedSize;
            }
            if (descriptor.md5 != null && !descriptor.md5.equals(_md5)) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "md5", _md5, descriptor.md5)); //$NON-NLS-1$
                _md5 = descriptor.md5;
            }
            if (descriptor.downloadPriority != null && descriptor.downloadPriority != _downloadPriority) {
                changes.add(new PropertyChange<OtherFolioPart>(this, "downloadPriority", _downloadPriority, descriptor.downloadPriority)); //$NON-NLS-1$
                _downloadPriority = descriptor.downloadPriority;
            }
            // Only a named section that differs from the current one (the empty string when there
            // is none) moves the part; the old section is remembered so updateSectionParts can be
            // called for it.
            if (descriptor.section != null && !currentSection.equals(descriptor.section)) {
                oldSection = section;
                Section newSection = _getFolio().getSections().get(descriptor.section);
                associateSection(newSection, false);
                changes.add(new PropertyChange<OtherFolioPart>(this, "section", section, newSection)); //$NON-NLS-1$
            }

            // The object is marked unpersisted, and calculated changes appended, only when a
            // direct field changed.
            if (!changes.isEmpty()) {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            // Unlocking comes first, so updateSectionParts and the signal handlers run after this
            // call has released the write lock.
            _writeLock.unlock();
            if (oldSection != null) {
                updateSectionParts(oldSection);
            }
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
        return !changes.isEmpty();
    }

    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean full) {
        // With full false only the server-side values and the section name are filled; full true
        // adds the local root, installed version, installed flag and storage id.
        Section section = _getSection();
        _readLock.lock();
        try {
            if (_id == null) {
                throw new IllegalArgumentException("Invalid folio part because its ID is null"); //$NON-NLS-1$
            }
            ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
            descriptor.id = _id;
            descriptor.serverId = _serverId;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.downloadSize = _downloadSize;
            descriptor.uncompressedSize = _uncompressedSize;
            descriptor.md5 = _md5;
            descriptor.downloadPriority = _downloadPriority;
            descriptor.section = section != null ? section.getName() : null;
            if (full) {
                descriptor.root = _root;
                descriptor.installedVersion = _installedVersion;
                descriptor.isInstalled = _isInstalled;
                descriptor.localStorageId = _localStorageId;
            }
            return descriptor;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The part's directory inside the folio's, named by its id (e.g. folio/HTMLResources), unless
     * setRoot moved it.
     */
    @Override
    public File getRoot() {
        // Derived on the first call and cached in _root, so a later change of the folio's root
        // does not move an already derived root.
        if (_root == null) {
            _root = _fileUtils.createFile(_getFolio().getRoot(), getId());
        }
        return _root;
    }

    /**
     * Requires the modification key; setting a root marks the part unpersisted, and a null root
     * makes getRoot derive it again.
     */
    public void setRoot(ModificationKey key, File root) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); //$NON-NLS-1$
        }
        _writeLock.lock();
        try {
            _root = root;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String getVolumeId() {
        return getFolio().getVolumeId();
    }

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    public int compareTo(FolioPart<?> another) {
        int retVal = super.compareTo(another);
        // On a tie with an Article this part sorts first; ties with other parts keep the
        // superclass result.
        return (retVal == 0 && another instanceof Article) ? -1 : retVal;
    }

    @Override
    public String toString() {
        return "[OtherFolioPart " + getId() + "]"; //$NON-NLS-1$
    }
}
