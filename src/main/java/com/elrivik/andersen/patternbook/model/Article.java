/*
 * Holds one article of a folio as an ORMLite row: display metadata, page counts and layouts,
 * viewer and format versions, thumbnails, reading state and assorted flags. New instances are
 * built from an ArticleDescriptor, while rows loaded by ORMLite use the no-argument constructor.
 * Both then go through postConstruct, which rebuilds the tags, intents, other metadata and
 * viewed-pages set from the Base64 text in collectionData; persist writes them back in the same
 * order. updateWith merges a later descriptor under the write lock, records each difference as a
 * PropertyChange, clears the persisted flag and broadcasts the changes after unlocking. The
 * getters read under the read lock, and scroll-position and named-anchor changes go out through
 * their own signals.
 */
package com.elrivik.andersen.patternbook.model;

import android.net.Uri;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.foliomodel.Tile;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.model.vo.ArticleInstallationDescriptor;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.signal.ChangeSignalMessage;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;
import com.elrivik.andersen.patternbook.utils.ModificationKey;
import com.elrivik.andersen.patternbook.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

@DatabaseTable
public class Article extends FolioPart<Article> {

    /**
     * Shared by all Article instances. It is created the first time getDao is called and then
     * reused for every later call.
     */
    static Dao<Article, String> _dao = null;
    /**
     * Static and injected. It must be set before the first getDao call, because getDao
     * dereferences it to build the DAO.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    @Inject FolioFactory _folioFactory;
    @Inject OperationFactory _operationFactory;

    /**
     * Lazily asks the persistence manager for the Article DAO on the first call and caches it in
     * the static field. Every later call returns that cached object.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class);
        }
        return _dao;
    }

    // unpersisted data
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
    /**
     * Both signals are created in postConstruct, so the two signal getters return null until
     * postConstruct has run.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

    /**
     * Position of the article inside its folio. compareTo uses it to order two articles whose
     * superclass comparison is a tie.
     */
    @DatabaseField(columnName =   "index")
    private int _index = 0;

    /**
     * Stored as a serialized object and starts at BEGINNING. setScrollPosition calls equals on
     * this field, so it must never be set to null.
     */
    @DatabaseField(columnName = "articleScrollPosition", dataType=DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    // Display data
    @DatabaseField(columnName = "orientations")
    private SupportedOrientations _orientations = null;
    @DatabaseField(columnName = "title")
    private String _title = null;
    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description = null;
    @DatabaseField(columnName = "author")
    private String _author = null;
    @DatabaseField(columnName = "kicker")
    private String _kicker = null;
    @DatabaseField(columnName = "hasPhoto")
    private boolean _hasPhoto = false;
    @DatabaseField(columnName = "hasVideo")
    private boolean _hasVideo = false;
    @DatabaseField(columnName = "hasAudio")
    private boolean _hasAudio = false;
    @DatabaseField(columnName = "hasSlideshow")
    private boolean _hasSlideshow = false;
    @DatabaseField(columnName = "isAdvertisement")
    private boolean _isAdvertisement = false;
    @DatabaseField(columnName = "hideFromToc")
    private boolean _hideFromToc = false;

    // Pages data
    @DatabaseField(columnName = "portraitPages")
    private int _portraitPages = -1;
    /**
     * Like portraitPages, this stays -1 until a descriptor supplies a value.
     */
    @DatabaseField(columnName = "landscapePages")
    private int _landscapePages = -1;
    /**
     * Not a column and not part of collectionData. After a row is reloaded it is null until
     * updateWith receives tiles, and while both tile lists are null isArticleManifestLoaded
     * reports false.
     */
    private List<Tile> _portraitTiles = null;
    /**
     * Not a column either, so it is lost on reload in the same way as the tiles.
     */
    private LayoutType _portraitLayoutPolicy = null;
    @DatabaseField(columnName = "portraitSmoothScrolling")
    private boolean _isPortraitSmoothscrolling = false;
    private List<Tile> _landscapeTiles = null;
    private LayoutType _landscapeLayoutPolicy = null;
    @DatabaseField(columnName = "landscapeSmoothScrolling")
    private boolean _isLandscapeSmoothscrolling = false;

    // Viewer stuffs
    @DatabaseField(columnName = "targetDimensions", dataType=DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions = null;
    @DatabaseField(columnName = "formatVersion", dataType=DataType.SERIALIZABLE)
    private Version _formatVersion = null;
    @DatabaseField(columnName = "targetViewerVersion", dataType=DataType.SERIALIZABLE)
    private Version _targetViewerVersion = null;

    // Thumbnails
    @DatabaseField(columnName = "portraitThumbnail")
    private String _portraitThumbnail = null;
    @DatabaseField(columnName = "landscapeThumbnail")
    private String _landscapeThumbnail = null;
    @DatabaseField(columnName = "tocThumbnail")
    private String _tocThumbnail = null;

    // Misc
    @DatabaseField(columnName = "lastUpdated")
    private Date _lastUpdated = null;
    @DatabaseField(columnName = "alwaysDisplayOverlays")
    private boolean _alwaysDisplayOverlays = true;
    @DatabaseField(columnName = "enableZooming")
    private boolean _enableZooming = false;
    @DatabaseField(columnName = "isTrustedContent")
    private boolean _isTrustedContent = false;

    // Collections
    @DatabaseField(columnName = "collectionData", dataType=DataType.LONG_STRING)
    private String _collectionData = "";
    /**
     * These four fields live in memory and are saved only by being packed into collectionData
     * during persist.
     */
    private ArrayList<String> _tags = null;
    private ArrayList<String> _intents = null;
    private HashMap<String, String> _otherMetadata = null;
    /**
     * One bit per page, set by callers that mark pages as viewed. It is created in postConstruct
     * when nothing is stored or when the stored stream lacks it.
     */
    private BitSet _pagesViewed = null;

    //Stuff not persisted
    private final AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    // This is required for ORMLite to work correctly
    Article() {
        super();
    }

    /**
     * Builds a brand-new article from a descriptor and throws if no folio is given. Nullable
     * descriptor values go through safeAssign before landing in primitive fields. At the end the
     * article is attached to the section named in the descriptor, or to the section keyed by the
     * empty string when the descriptor names none.
     */
    public Article(ArticleDescriptor descriptor, Folio folio) {
        super(NEW_INSTANCE);
        _folio = folio;

        // Checked before any other field is copied. The section lookup at the end of the
        // constructor goes through the folio, so it needs the folio to be present.
        if (_folio == null) {
            throw new IllegalArgumentException("A valid Folio must be provided for all new Articles"); //$NON-NLS-1$
        }

        _id = descriptor.id;
        _serverId = descriptor.serverId;
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _downloadSize = safeAssign(descriptor.downloadSize);
        _uncompressedSize = safeAssign(descriptor.uncompressedSize);
        _md5 = descriptor.md5;
        // A null priority in the descriptor keeps the value inherited from the superclass.
        _downloadPriority = descriptor.downloadPriority != null ? descriptor.downloadPriority : _downloadPriority;

        // pages
        _portraitPages = safeAssign(descriptor.portraitPages);
        _landscapePages = safeAssign(descriptor.landscapePages);

        _orientations = descriptor.orientations;
        _portraitTiles = descriptor.portraitTiles;
        _portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
        _isPortraitSmoothscrolling = safeAssign(descriptor.isPortraitSmoothscrolling);
        _landscapeTiles = descriptor.landscapeTiles;
        _landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
        _isLandscapeSmoothscrolling = safeAssign(descriptor.isLandscapeSmoothscrolling);

        _title = descriptor.title;
        _description = descriptor.description;
        _author = descriptor.author;
        _kicker = descriptor.kicker;
        _hasPhoto = safeAssign(descriptor.hasPhoto);
        _hasVideo = safeAssign(descriptor.hasVideo);
        _hasAudio = safeAssign(descriptor.hasAudio);
        _hasSlideshow = safeAssign(descriptor.hasSlideshow);
        _isAdvertisement = safeAssign(descriptor.isAdvertisement);
        _hideFromToc = safeAssign(descriptor.hideFromToc);

        _targetDimensions = descriptor.targetDimensions;
        _formatVersion = descriptor.formatVersion;
        _targetViewerVersion = descriptor.targetViewerVersion;
        _portraitThumbnail = descriptor.portraitThumbnail;
        _landscapeThumbnail = descriptor.landscapeThumbnail;
        _tocThumbnail = descriptor.tocThumbnail;
        _lastUpdated = descriptor.lastUpdated;

        _alwaysDisplayOverlays = safeAssign(descriptor.alwaysDisplayOverlays);
        _enableZooming = safeAssign(descriptor.enableZooming);
        _tags = descriptor.tags;
        _intents = descriptor.intents;
        _otherMetadata = descriptor.otherMetadata;
        _index = safeAssign(descriptor.index);
        _isTrustedContent = safeAssign(descriptor.isTrustedContent);

        // The true flag passed here differs from the false that updateWith passes when it
        // re-attaches an article to a new section.
        if (descriptor.section != null) {
            associateSection(_getFolio().getSections().get(descriptor.section), true);
        } else {
            associateSection(_getFolio().getSections().get(""), true);
        }

        // An explicit root replaces the field only when one is given; otherwise getRoot derives
        // the folder lazily later.
        if (descriptor.root != null) {
            _root = descriptor.root;
        }
    }

    /**
     * Registers the article in the cache and runs the superclass setup, then creates both signals.
     * Last, it decodes collectionData into the four collection fields.
     */
    @Override
    public void postConstruct() {
        addToCache(Article.class);

        super.postConstruct();

        _scrollPositionChangedSignal = _signalFactory.createSignal();
        _namedAnchorChangedSignal= _signalFactory.createSignal();

        // The reads must stay in the same order as the writes in persist. For example, if a stored
        // stream holds only tags, intents and metadata, the fourth readObject hits the end of the
        // stream and the inner catch takes over. It gives a fresh empty BitSet and clears the
        // persisted flag, so the next persist writes all four objects.
        if (_collectionData.length() > 0) {
            ObjectInputStream input = null;
            try {
                byte raw_data[] = Base64.decode(_collectionData, Base64.DEFAULT);
                input = new ObjectInputStream(new ByteArrayInputStream(raw_data));
                _tags = (ArrayList<String>) input.readObject();
                _intents = (ArrayList<String>) input.readObject();
                _otherMetadata = (HashMap<String, String>) input.readObject();
                try {
                    _pagesViewed = (BitSet) input.readObject();
                } catch (Exception e) {
                    _pagesViewed = new BitSet();
                    pagesViewedWasModified();
                }
            } catch (StreamCorruptedException e) {
                // This catch must come before the IOException one, because
                // StreamCorruptedException is a subclass of it. On this path and the two below,
                // the collections keep whatever values they had, and _pagesViewed remains null.
                DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted"); //$NON-NLS-1$
            } catch (IOException e) {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read"); //$NON-NLS-1$
            } catch (ClassNotFoundException e) {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field contained unknown classes"); //$NON-NLS-1$
            } finally {
                // The stream is closed only if it was actually created; a failure inside
                // Base64.decode leaves input null.
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException e) {
                        DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData ObjectInputStream could not be closed"); //$NON-NLS-1$
                    }
            }
        } else {
            // The usual path for an article built by the constructor, since collectionData starts
            // as the empty string. Clearing the persisted flag makes the first persist write the
            // empty BitSet.
            _pagesViewed = new BitSet();
            pagesViewedWasModified();
        }
    }

    /**
     * Merges a descriptor into this article. The caller must hold a key that passes validateKey,
     * and the descriptor must carry the same ID, or an IllegalArgumentException is thrown. A null
     * descriptor field always means "leave unchanged". Each non-null value that differs is stored
     * and recorded with its old and new value. Returns true only when at least one property
     * changed.
     */
    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); //$NON-NLS-1$
        }
        //-- Begin Modification Of Temporaries
        // Basic properties
        Section section = _getSection();
        // With no section the current name is taken as the empty string. A descriptor whose
        // section is "" therefore causes no section change.
        String currentSection = section == null ? "" : section.getName(); //$NON-NLS-1$
        SignalingMap<String, Section> availableSections = _getFolio().getSections();
        // the previous section, set only when the section changes
        Section oldSection = null;
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        boolean marked = false;

        //-- Begin Critical Section
        _writeLock.lock();
        try {
            // Snapshot of the derived values, taken before any field is touched, so
            // getCalculatedChanges can compare it against the state after the merge.
            Queue<Object> oldValues = getCalculatedPropertyValues();

            // Runs inside the try, so the lock is still released. Because changes is still empty
            // at this point, no signal is sent.
            if (!_id.equals(descriptor.id))
                throw new IllegalArgumentException(
                        "An Article cannot be updated with an ArticleDescriptor that has a different ID"); //$NON-NLS-1$

            if (descriptor.index != null && _index != descriptor.index) {
                changes.add(new PropertyChange(this, "index", _index, descriptor.index));
                _index = descriptor.index;
            }

            if (descriptor.serverId != null
                    && (_serverId == null || !_serverId.equals(descriptor.serverId))) {
                changes.add(new PropertyChange(this, "serverId", _serverId, descriptor.serverId)); //$NON-NLS-1$
                _serverId = descriptor.serverId;
            }

            // The old and new server versions are recorded in the change list before the field is
            // overwritten, as with every property below.
            if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion) {
                changes.add(new PropertyChange(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion)); //$NON-NLS-1$
                _currentServerVersion = descriptor.serverVersion;
            }

            // The change entry boxes the old size as a Long so that both of its values have the
            // same type as the descriptor's size.
            if (descriptor.downloadSize != null
                    && _downloadSize != descriptor.downloadSize) {
                changes.add(new PropertyChange(this, "downloadSize", Long.valueOf(_downloadSize), descriptor.downloadSize)); //$NON-NLS-1$
                _downloadSize = descriptor.downloadSize.intValue();
            }

            if (descriptor.uncompressedSize != null
                    && _uncompressedSize != descriptor.uncompressedSize) {
                changes.add(new PropertyChange(this, "uncompressedSize", Long.valueOf(_uncompressedSize), descriptor.uncompressedSize)); //$NON-NLS-1$
                _uncompressedSize = descriptor.uncompressedSize.intValue();
            }

            if (descriptor.md5 != null && (_md5 == null || !_md5.equals(descriptor.md5))) {
                changes.add(new PropertyChange(this, "md5", _md5, descriptor.md5)); //$NON-NLS-1$
                _md5 = descriptor.md5;
            }

            if (descriptor.orientations != null
                    && (_orientations == null || !_orientations.equals(descriptor.orientations))) {
                changes.add(new PropertyChange(this, "orientations", _orientations, descriptor.orientations)); //$NON-NLS-1$
                _orientations = descriptor.orientations;
            }

            if (descriptor.title != null && (_title == null || !_title.equals(descriptor.title))) {
                changes.add(new PropertyChange(this, "title", _title, descriptor.title)); //$NON-NLS-1$
                _title = descriptor.title;
            }

            if (descriptor.description != null
                    && (_description == null || !_description.equals(descriptor.description))) {
                changes.add(new PropertyChange(this, "description", _description, descriptor.description)); //$NON-NLS-1$
                _description = descriptor.description;
            }

            if (descriptor.author != null && (_author == null || !_author.equals(descriptor.author))) {
                changes.add(new PropertyChange(this, "author", _author, descriptor.author)); //$NON-NLS-1$
                _author = descriptor.author;
            }

            if (descriptor.kicker != null && (_kicker == null || !_kicker.equals(descriptor.kicker))) {
                changes.add(new PropertyChange(this, "kicker", _kicker, descriptor.kicker)); //$NON-NLS-1$
                _kicker = descriptor.kicker;
            }

            if (descriptor.hasPhoto != null && _hasPhoto != descriptor.hasPhoto.booleanValue()) {
                changes.add(new PropertyChange(this, "hasPhoto", _hasPhoto, descriptor.hasPhoto)); //$NON-NLS-1$
                _hasPhoto = descriptor.hasPhoto;
            }

            if (descriptor.hasAudio != null && _hasAudio != descriptor.hasAudio) {
                changes.add(new PropertyChange(this, "hasAudio", _hasAudio, descriptor.hasAudio)); //$NON-NLS-1$
                _hasAudio = descriptor.hasAudio;
            }

            if (descriptor.hasSlideshow != null
                    && _hasSlideshow != descriptor.hasSlideshow.booleanValue()) {
                changes.add(new PropertyChange(this, "hasSlideshow", _hasSlideshow, descriptor.hasSlideshow)); //$NON-NLS-1$
                _hasSlideshow = descriptor.hasSlideshow;
            }

            if (descriptor.hasVideo != null && _hasVideo != descriptor.hasVideo) {
                changes.add(new PropertyChange(this, "hasVideo", _hasVideo, descriptor.hasVideo)); //$NON-NLS-1$
                _hasVideo = descriptor.hasVideo;
            }

            if (descriptor.isAdvertisement != null && _isAdvertisement != descriptor.isAdvertisement) {
                changes.add(new PropertyChange(this, "isAdvertisement", _isAdvertisement, descriptor.isAdvertisement)); //$NON-NLS-1$
                _isAdvertisement = descriptor.isAdvertisement;
            }

            if (descriptor.hideFromToc != null && _hideFromToc != descriptor.hideFromToc) {
                changes.add(new PropertyChange(this, "hideFromToc", _hideFromToc, descriptor.hideFromToc));
                _hideFromToc = descriptor.hideFromToc;
            }

            if (descriptor.downloadPriority != null
                    && (_downloadPriority == null || !_downloadPriority.equals(descriptor.downloadPriority))) {
                changes.add(new PropertyChange(this, "downloadPriority", _downloadPriority,
                        descriptor.downloadPriority)); //$NON-NLS-1$
                _downloadPriority = descriptor.downloadPriority;
            }

            if (descriptor.portraitPages != null && _portraitPages != descriptor.portraitPages) {
                changes.add(new PropertyChange(this, "portraitPages", _portraitPages, descriptor.portraitPages)); //$NON-NLS-1$
                _portraitPages = descriptor.portraitPages;
            }

            if (descriptor.landscapePages != null && _landscapePages != descriptor.landscapePages) {
                changes.add(new PropertyChange(this, "landscapePages", _landscapePages, descriptor.landscapePages)); //$NON-NLS-1$
                _landscapePages = descriptor.landscapePages;
            }

            // For example, moving from section "Sports" to "News" looks up "News" in the folio's
            // section map and attaches the article to it without the constructor's flag. The
            // change is recorded with Section objects rather than names, and the old section is
            // kept so its parts can be updated after the lock is released.
            if (descriptor.section != null && !currentSection.equals(descriptor.section)) {
                oldSection = section;
                Section newSection = availableSections.get(descriptor.section);
                associateSection(newSection, false);
                changes.add(new PropertyChange(this, "section", section, newSection));
            }

            // Tile lists are compared with List.equals, so a new list with equal elements in the
            // same order counts as no change.
            if (descriptor.portraitTiles != null
                    && (_portraitTiles == null || !_portraitTiles.equals(descriptor.portraitTiles))) {
                changes.add(new PropertyChange(this, "portraitTiles", _portraitTiles, descriptor.portraitTiles)); //$NON-NLS-1$
                _portraitTiles = descriptor.portraitTiles;
            }

            if (descriptor.portraitLayoutPolicy != null
                    && (_portraitLayoutPolicy == null || !_portraitLayoutPolicy
                            .equals(descriptor.portraitLayoutPolicy))) {
                changes.add(new PropertyChange(this, "portraitLayoutPolicy", _portraitLayoutPolicy,
                        descriptor.portraitLayoutPolicy)); //$NON-NLS-1$
                _portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
            }

            if (descriptor.isPortraitSmoothscrolling != null
                    && _isPortraitSmoothscrolling != descriptor.isPortraitSmoothscrolling) {
                changes.add(new PropertyChange(this, "portraitSmoothScrolling", _isPortraitSmoothscrolling,
                        descriptor.isPortraitSmoothscrolling)); //$NON-NLS-1$
                _isPortraitSmoothscrolling = descriptor.isPortraitSmoothscrolling;
            }

            if (descriptor.landscapeTiles != null
                    && (_landscapeTiles == null || !_landscapeTiles.equals(descriptor.landscapeTiles))) {
                changes.add(new PropertyChange(this, "landscapeTiles", _landscapeTiles, descriptor.landscapeTiles)); //$NON-NLS-1$
                _landscapeTiles = descriptor.landscapeTiles;
            }

            if (descriptor.landscapeLayoutPolicy != null
                    && (_landscapeLayoutPolicy == null || !_landscapeLayoutPolicy
                            .equals(descriptor.landscapeLayoutPolicy))) {
                changes.add(new PropertyChange(this, "landscapeLayoutPolicy", _landscapeLayoutPolicy,
                        descriptor.landscapeLayoutPolicy)); //$NON-NLS-1$
                _landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
            }

            if (descriptor.isLandscapeSmoothscrolling != null
                    && _isLandscapeSmoothscrolling != descriptor.isLandscapeSmoothscrolling) {
                changes.add(new PropertyChange(this, "landscapeSmoothScrolling", _isLandscapeSmoothscrolling,
                        descriptor.isLandscapeSmoothscrolling)); //$NON-NLS-1$
                _isLandscapeSmoothscrolling = descriptor.isLandscapeSmoothscrolling;
            }

            if (descriptor.targetDimensions != null
                    && (_targetDimensions == null || !_targetDimensions.equals(descriptor.targetDimensions))) {
                changes.add(new PropertyChange(this, "targetDimensions", _targetDimensions,
                        descriptor.targetDimensions)); //$NON-NLS-1$
                _targetDimensions = descriptor.targetDimensions;
            }

            if (descriptor.formatVersion != null
                    && (_formatVersion == null || !_formatVersion.equals(descriptor.formatVersion))) {
                changes.add(new PropertyChange(this, "formatVersion", _formatVersion, descriptor.formatVersion)); //$NON-NLS-1$
                _formatVersion = descriptor.formatVersion;
            }

            if (descriptor.targetViewerVersion != null
                    && (_targetViewerVersion == null || !_targetViewerVersion.equals(descriptor.targetViewerVersion))) {
                changes.add(new PropertyChange(this, "targetViewerVersion", _targetViewerVersion,
                        descriptor.targetViewerVersion)); //$NON-NLS-1$
                _targetViewerVersion = descriptor.targetViewerVersion;
            }

            if (descriptor.portraitThumbnail != null
                    && (_portraitThumbnail == null || !_portraitThumbnail.equals(descriptor.portraitThumbnail))) {
                changes.add(new PropertyChange(this, "portraitThumbnail", _portraitThumbnail,
                        descriptor.portraitThumbnail)); //$NON-NLS-1$
                _portraitThumbnail = descriptor.portraitThumbnail;
            }

            if (descriptor.landscapeThumbnail != null
                    && (_landscapeThumbnail == null || !_landscapeThumbnail.equals(descriptor.landscapeThumbnail))) {
                changes.add(new PropertyChange(this, "landscapeThumbnail", _landscapeThumbnail,
                        descriptor.landscapeThumbnail)); //$NON-NLS-1$
                _landscapeThumbnail = descriptor.landscapeThumbnail;
            }

            if (descriptor.tocThumbnail != null
                    && (_tocThumbnail == null || !_tocThumbnail.equals(descriptor.tocThumbnail))) {
                changes.add(new PropertyChange(this, "tocThumbnail", _tocThumbnail, descriptor.tocThumbnail)); //$NON-NLS-1$
                _tocThumbnail = descriptor.tocThumbnail;
            }

            if (descriptor.lastUpdated != null
                    && (_lastUpdated == null || !_lastUpdated.equals(descriptor.lastUpdated))) {
                changes.add(new PropertyChange(this, "lastUpdated", _lastUpdated, descriptor.lastUpdated)); //$NON-NLS-1$
                _lastUpdated = descriptor.lastUpdated;
            }

            if (descriptor.alwaysDisplayOverlays != null
                    && _alwaysDisplayOverlays != descriptor.alwaysDisplayOverlays) {
                changes.add(new PropertyChange(this, "alwaysDisplayOverlays", _alwaysDisplayOverlays,
                        descriptor.alwaysDisplayOverlays)); //$NON-NLS-1$
                _alwaysDisplayOverlays = descriptor.alwaysDisplayOverlays;
            }

            if (descriptor.enableZooming != null
                    && _enableZooming != descriptor.enableZooming) {
                changes.add(new PropertyChange(this, "enableZooming", _enableZooming, descriptor.enableZooming)); //$NON-NLS-1$
                _enableZooming = descriptor.enableZooming;
            }

            if (descriptor.tags != null
                    && (_tags == null || !_tags.equals(descriptor.tags))) {
                changes.add(new PropertyChange(this, "tags", _tags, descriptor.tags)); //$NON-NLS-1$
                _tags = descriptor.tags;
            }

            if (descriptor.intents != null
                    && (_intents == null || !_intents.equals(descriptor.intents))) {
                changes.add(new PropertyChange(this, "intents", _intents, descriptor.intents)); //$NON-NLS-1$
                _intents = descriptor.intents;
            }

            if (descriptor.otherMetadata != null
                    && (_otherMetadata == null || !_otherMetadata.equals(descriptor.otherMetadata))) {
                changes.add(new PropertyChange(this, "otherMetadata", _otherMetadata, descriptor.otherMetadata)); //$NON-NLS-1$
                _otherMetadata = descriptor.otherMetadata;
            }

            if (descriptor.isTrustedContent != null && _isTrustedContent != descriptor.isTrustedContent.booleanValue()) {
                changes.add(new PropertyChange(this, "isTrustedContent", _isTrustedContent, descriptor.isTrustedContent));
                _isTrustedContent = descriptor.isTrustedContent;
            }

            // Derived changes are collected only when a direct change happened.
            // isArticleManifestLoaded depends only on the two tile lists, which change only
            // through this method. Clearing the persisted flag makes the next persist write the
            // row.
            if (!changes.isEmpty()) {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
                marked = true;
            }
        } finally {
            // The lock is released before the old section is refreshed and before listeners are
            // notified. Listeners that read this article through its getters can therefore take
            // the read lock without waiting on this update.
            _writeLock.unlock();
            if (oldSection != null) {
                updateSectionParts(oldSection);
            }

            if (!changes.isEmpty())
                _changedSignal.dispatch(changes);
        }
        //-- End Critical Section

        return marked;
    }

    /**
     * Exports the article's state into a new installation descriptor under the read lock and
     * throws if the ID is null. With full set to false it returns only the descriptive fields.
     * With true it adds the root folder, page counts, thumbnails, display flags and local install
     * state. Tiles, target dimensions, versions, the table-of-contents thumbnail, intents and
     * other metadata are not set by this method.
     */
    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean full) {
        // The section is read before the read lock is taken, the same way updateWith reads it
        // before taking the write lock.
        Section mySection = _getSection();
        String sectionName = mySection != null ? mySection.getName() : null;

//-- Begin Critical Section
        _readLock.lock();
        try {
            ArticleInstallationDescriptor descriptor;

            if (_id != null) {
                descriptor = new ArticleInstallationDescriptor();

                descriptor.id = _id;
                descriptor.serverId = _serverId;
                descriptor.serverVersion = _currentServerVersion;
                descriptor.downloadSize = _downloadSize;
                descriptor.uncompressedSize = _uncompressedSize;
                descriptor.md5 = _md5;
                descriptor.downloadPriority = _downloadPriority;
                descriptor.orientations = _orientations;
                descriptor.portraitLayoutPolicy = _portraitLayoutPolicy;
                descriptor.isPortraitSmoothscrolling = _isPortraitSmoothscrolling;
                descriptor.landscapeLayoutPolicy = _landscapeLayoutPolicy;
                descriptor.isLandscapeSmoothscrolling = _isLandscapeSmoothscrolling;
                descriptor.title = _title;
                descriptor.author = _author;
                descriptor.hasPhoto = _hasPhoto;
                descriptor.hasVideo = _hasVideo;
                descriptor.hasAudio = _hasAudio;
                descriptor.hasSlideshow = _hasSlideshow;
                descriptor.isAdvertisement = _isAdvertisement;
                descriptor.hideFromToc = _hideFromToc;
                descriptor.lastUpdated = _lastUpdated;
                descriptor.section = sectionName;
                descriptor.index = _index;
                descriptor.kicker = _kicker;
                descriptor.description = _description;
                descriptor.tags = _tags;
                descriptor.isTrustedContent = _isTrustedContent;

                if (full) {
                    descriptor.root = _root;
                    descriptor.portraitPages = _portraitPages;
                    descriptor.landscapePages = _landscapePages;
                    descriptor.portraitThumbnail = _portraitThumbnail;
                    descriptor.landscapeThumbnail = _landscapeThumbnail;
                    descriptor.enableZooming = _enableZooming;
                    descriptor.alwaysDisplayOverlays = _alwaysDisplayOverlays;
                    descriptor.installedVersion = _installedVersion;
                    descriptor.isInstalled = _isInstalled;
                    descriptor.localStorageId = _localStorageId;
                }
            } else {
                throw new IllegalArgumentException("Invalid article because its ID is null"); //$NON-NLS-1$
            }

            return descriptor;
        } finally {
            _readLock.unlock();
        }
        //-- End Critical Section
    }

    /**
     * Adds the manifest-loaded flag after the superclass's values. getCalculatedChanges relies on
     * this order: the superclass consumes its own entries first, and then this one is removed.
     */
    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> oldValues = super.getCalculatedPropertyValues();

        oldValues.add(isArticleManifestLoaded());

        return oldValues;
    }

    @Override
    protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<Article>> changes = super.getCalculatedChanges(oldValues);

        // A null head means the queue was exhausted before reaching this class's entry, for
        // example when the queue came from somewhere other than getCalculatedPropertyValues.
        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed"); //$NON-NLS-1$
        }

        Object value = oldValues.remove();
        // For example, if no tiles existed before and updateWith just stored portrait tiles, the
        // old value is false and the new one is true, so an isArticleManifestLoaded change is
        // added.
        if (((Boolean) value).booleanValue() != isArticleManifestLoaded()) {
            changes.add(new PropertyChange(this, "isArticleManifestLoaded", value, isArticleManifestLoaded()));
        }

        return changes;
    }

    /**
     * When no root was given, it is built on first use as a file named by the local storage ID
     * inside the folio's root, and that file is then kept. No lock is taken here.
     */
    @Override
    public File getRoot() {
        if (_root == null) {
            _root = _fileUtils.createFile(_getFolio().getRoot(), getLocalStorageId());
        }

        return _root;
    }

    @Override
    public String getVolumeId() {
        // Articles have no volume ID of their own; they report their folio's.
        return getFolio().getVolumeId();
    }

    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getOrientations() {
        _readLock.lock();
        try {
            return _orientations;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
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

    public String getAuthor() {
        _readLock.lock();
        try {
            return _author;
        } finally {
            _readLock.unlock();
        }
    }

    public String getKicker() {
        _readLock.lock();
        try {
            return _kicker;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isAdvertisement() {
        _readLock.lock();
        try {
            return _isAdvertisement;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean hideFromToc() {
        _readLock.lock();
        try {
            return _hideFromToc;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns -1 when no descriptor has set the count.
     */
    public int getPortraitPages() {
        _readLock.lock();
        try {
            return _portraitPages;
        } finally {
            _readLock.unlock();
        }
    }

    public int getLandscapePages() {
        _readLock.lock();
        try {
            return _landscapePages;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The stored list itself is returned. It is null when the manifest has not been loaded.
     */
    public List<Tile> getPortraitTiles() {
        _readLock.lock();
        try {
            return _portraitTiles;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getPortraitLayoutPolicy() {
        _readLock.lock();
        try {
            return _portraitLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isPortraitSmoothscrolling() {
        _readLock.lock();
        try {
            return _isPortraitSmoothscrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public List<Tile> getLandscapeTiles() {
        _readLock.lock();
        try {
            return _landscapeTiles;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getLandscapeLayoutPolicy() {
        _readLock.lock();
        try {
            return _landscapeLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLandscapeSmoothscrolling() {
        _readLock.lock();
        try {
            return _isLandscapeSmoothscrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public TargetDimension getTargetDimensions() {
        _readLock.lock();
        try {
            return _targetDimensions;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Stored as text and parsed into a Uri on each call. Returns null when no thumbnail is set.
     */
    public Uri getTocThumbnail() {
        _readLock.lock();
        try {
            return _tocThumbnail == null ? null : Uri.parse(_tocThumbnail);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return true if portrait or landscape tiles are present.
     */
    public boolean isArticleManifestLoaded() {
        _readLock.lock();
        try {
            // True when either list exists. For example, portrait tiles alone with landscape tiles
            // null gives true.
            return !(_portraitTiles == null && _landscapeTiles == null);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the live BitSet that persist serializes. A caller that sets bits must then call
     * pagesViewedWasModified, otherwise persist may skip the write because the row still counts as
     * persisted.
     */
    public BitSet getPagesViewed() {
        _readLock.lock();
        try {
            return _pagesViewed;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Only clears the persisted flag, so that the next persist serializes the collections again.
     */
    public void pagesViewedWasModified() {
        _writeLock.lock();
        _persisted.set(false);
        _writeLock.unlock();
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Stores a new position and clears the persisted flag when the value differs. A signal is sent
     * only if the change leaves the current interval-index window or force is true. For example, a
     * move that stays within the same window updates the field without notifying anyone, while
     * force sends a signal even when nothing changed. The old value is captured before the update
     * so the message carries both positions, and the signal goes out after the lock is released.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object dispatcher, boolean force) {
        boolean dispatch = force;
        _writeLock.lock();
        ScrollPosition oldScrollPosition = _scrollPosition;
        try {
            if (_scrollPosition.equals(scrollPosition) == false) {
                _persisted.set(false);
                dispatch = dispatch || _scrollPosition.equalsIntervalIndexWindow(scrollPosition) == false;
                _scrollPosition = scrollPosition;
            }
        } finally {
            _writeLock.unlock();
        }

        if (dispatch) {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldScrollPosition, scrollPosition, dispatcher));
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    /**
     * Fired by setNamedAnchor with this article as the dispatcher.
     */
    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
        return _namedAnchorChangedSignal;
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        // Hands the shared static DAO to the superclass persistence code.
        return getDao();
    }

    /**
     * Does nothing while the persisted flag is set. Otherwise it serializes the four collections,
     * in the order postConstruct reads them, into collectionData and then lets the superclass
     * write the row. If serialization throws, the error is logged and the row is still written
     * with the previous collectionData text.
     */
    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        //--------- CRITICAL REGION ------------
        try {
            if (_persisted.get() == false) {
                try {
                    ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(byteOutStream);
                    out.writeObject(_tags);
                    out.writeObject(_intents);
                    out.writeObject(_otherMetadata);
                    out.writeObject(_pagesViewed);
                    out.close();
                    _collectionData = Base64.encodeToString(byteOutStream.toByteArray(), Base64.DEFAULT);
                    byteOutStream.close();
                } catch (IOException e) {
                    DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections"); //$NON-NLS-1$
                }

                super.persist();
            }
        } finally {
            _readLock.unlock();
        }
        // ----------- END CRITICAL REGION ---
    }

    @Override
    public int compareTo(FolioPart<?> another) {
        // The superclass ordering takes precedence. Index only breaks ties, and only when the
        // other part is not null.
        int retVal = super.compareTo(another);

        if (retVal == 0 && another != null) {
            if (another instanceof Article) {
                int otherIndex = ((Article) another)._index;
                // For example, an index of 2 against 5 gives -1, so this article sorts first.
                // Equal indexes give 0.
                retVal = _index < otherIndex ? -1 : (_index == otherIndex ? 0 : 1);
            } else if (another instanceof OtherFolioPart) {
                // On a tie with an OtherFolioPart, the article sorts after it.
                retVal = 1;
            }
        }

        return retVal;
    }

    @Override
    public String toString() {
        // Prints only the ID, for example "[Article abc]", and takes no lock.
        StringBuilder builder = new StringBuilder();
        builder.append("[Article "); //$NON-NLS-1$
        builder.append(getId());
        builder.append(']');
        return builder.toString();
    }

    public boolean isTrustedContent() {
        _readLock.lock();
        try {
            return _isTrustedContent;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Swaps the anchor atomically and always dispatches, even when the new value equals the old
     * one. The message carries the previous anchor and names this article as the dispatcher.
     */
    public void setNamedAnchor(String namedAnchor) {
        String old = _namedAnchor.getAndSet(namedAnchor);
        _namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(old, namedAnchor, this));
    }

    /**
     * Consumes the pending anchor: the first call returns it, and later calls return null until
     * setNamedAnchor runs again.
     */
    public String getAndResetNamedAnchor() {
        return _namedAnchor.getAndSet(null);
    }
}
