/*
 * Keeps rendered preview bitmaps as PNG files in one directory and tracks each file with a
 * database row keyed by folio id, orientation, width and height. A row only counts when its
 * version equals the folio's current preview version for that orientation, so raising that version
 * makes older files miss. An in-memory map of request strings answers repeat isCached checks
 * without touching the database. Before the first getPreview or cachePreview completes, a one-time
 * background task deletes every file in the directory that no row points to, and both methods
 * block until it finishes. RecordManager wraps lazy creation of the DAO and table.
 */
package com.elrivik.andersen.patternbook.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

class DiskPreviewCache implements PreviewCache {

    private final File _cacheDirectory;
    /**
     * Keys come from getRequestHash and only true is ever stored; a missing key means unknown
     * rather than absent, so isCached then falls back to the database and disk.
     */
    private final Map<String, Boolean> _hashesForCachedFolios = new ConcurrentHashMap<>();
    /**
     * Lets only the first caller of ensureCacheIsInitialized submit the init task; later callers
     * just wait on it.
     */
    private final AtomicBoolean _initTaskStarted = new AtomicBoolean(false);
    private final RecordManager _recordManager;
    FileUtils _fileUtils;
    StreamFactory _streamFactory;
    BitmapFactory _bitmapFactory;
    BackgroundExecutor _executor;
    /**
     * Runs the orphan-file purge once; callers wait on it through get() in
     * ensureCacheIsInitialized.
     */
    private final FutureTask<Void> _initTask = new FutureTask<>(new Callable<Void>() {
        @Override
        public Void call() throws SQLException {
            purgeStaleCacheFiles();
            return null;
        }
    });

    /* package */ DiskPreviewCache(File cacheDirectory, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory, BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        // Each check throws before any field is assigned, so a constructed cache always has a
        // readable, writable directory.
        if (!cacheDirectory.exists()) {
            throw new IllegalArgumentException("Attempted to create cache from file that doesn't exist!");
        }

        if (!cacheDirectory.isDirectory()) {
            throw new IllegalArgumentException("Attempted to create cache from file that isn't a directory!");
        }

        if (!cacheDirectory.canRead() || !cacheDirectory.canWrite()) {
            throw new IllegalArgumentException("Attempted to create cache in directory without read/write permissions!");
        }

        _cacheDirectory = cacheDirectory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor previewDescriptor) throws InterruptedException {
        // Waiting here keeps the purge from running alongside reads and writes; a temp file
        // created in cachePreview before its row is saved would otherwise match the purge filter
        // and be deleted.
        ensureCacheIsInitialized();
        RefCountedBitmap result = null;
        FolioPreviewRecord previewRecord = null;
        Folio folio = previewDescriptor.folio;
        Orientation orientation = previewDescriptor.orientation;
        final int width = previewDescriptor.dimensions.width;
        final int height = previewDescriptor.dimensions.height;

        int previewVersion = getPreviewVersion(folio, orientation);

        previewRecord = getImageRecord(folio, orientation, width, height);
        if (previewRecord == null) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] failed to load because there was no database entry.", previewDescriptor);
        } else if (previewRecord.version != previewVersion) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] failed to load because the cached image was out of date.", previewDescriptor);
        }
        // A row with an old version is logged but left in place; cachePreview later reuses that
        // same row and replaces its file.
        if (previewRecord != null && previewRecord.version == previewVersion) {
            File imageFile = previewRecord.cachedImageFile;
            if (imageFile.exists()) {
                String imageFilePath = imageFile.getAbsolutePath();
                result = _bitmapFactory.decodeFile(imageFilePath);
            } else {
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] failed to load because the database referenced a missing file.", previewDescriptor);
            }
            // A missing file or a failed decode drops both file and row, so the next isCached
            // reports false and the preview gets rebuilt. If the file can't be deleted, the row
            // stays.
            if (result == null) {
                uncacheFileAndRecord(previewRecord);
            }
        }

        if (result != null) {
            // Built from the row's values, which equal the descriptor's because the version
            // matched, so this key is the same one isCached computes.
            String hash = getRequestHash(
                    previewRecord.folioId,
                    previewRecord.orientation,
                    previewRecord.width,
                    previewRecord.height,
                    previewRecord.version);
            _hashesForCachedFolios.put(hash, true);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Successfully loaded.", previewDescriptor);
        }

        return result;
    }

    @Override
    public boolean isCached(PreviewDescriptor previewDescriptor) {
        Boolean isCached = null;
        Folio folio = previewDescriptor.folio;
        Orientation orientation = previewDescriptor.orientation;
        final int width = previewDescriptor.dimensions.width;
        final int height = previewDescriptor.dimensions.height;
        String hash = getRequestHash(folio, orientation, width, height);
        // A map hit returns true without checking the disk; the key goes away only through
        // uncacheFileAndRecord.
        isCached = _hashesForCachedFolios.get(hash);
        if (isCached == null) {
            FolioPreviewRecord record = getImageRecord(folio, orientation, width, height);
            // Fallback result is not written back to the map. A zero-length file counts as not
            // cached, which rejects a row saved before its PNG was written.
            isCached = record != null && record.version == getPreviewVersion(folio, orientation) &&
                    record.cachedImageFile.exists() &&
                    record.cachedImageFile.length() > 0;
        }
        return isCached;
    }

    @Override
    public boolean cachePreview(RefCountedBitmap refBitmap, PreviewDescriptor previewDescriptor) {
        try {
            ensureCacheIsInitialized();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        boolean wasCached = false;
        // When the preview is already cached nothing is written and false is returned, so false
        // does not always mean an error.
        if (!isCached(previewDescriptor)) {
            Folio folio = previewDescriptor.folio;
            Orientation orientation = previewDescriptor.orientation;
            final int width = previewDescriptor.dimensions.width;
            final int height = previewDescriptor.dimensions.height;
            int previewVersion = getPreviewVersion(folio, orientation);
            FolioPreviewRecord previewRecord = getImageRecord(folio, orientation, width, height);

            // Reusing the existing row keeps a single row per folio, orientation and size. If the
            // old file can't be deleted the method gives up and leaves the row unchanged.
            if (previewRecord != null) {
                if (previewRecord.cachedImageFile.exists() &&
                        !previewRecord.cachedImageFile.delete()) {
                    return false;
                }
            } else {
                previewRecord = new FolioPreviewRecord();
                previewRecord.folioId = folio.getId();
                previewRecord.orientation = orientation;
                previewRecord.width = width;
                previewRecord.height = height;
            }
            // Stamped with the current version so getPreview and isCached accept the row once the
            // file is written.
            previewRecord.version = previewVersion;

            try {
                // A fresh uniquely named file each time rather than overwriting the previous one,
                // which was already deleted above.
                File tempFile = _fileUtils.createTempFile("CachedImage", ".png", _cacheDirectory);
                previewRecord.cachedImageFile = tempFile;
                // The row is saved before any bytes exist; isCached's length check rejects it
                // until the PNG has content.
                _recordManager.createOrUpdate(previewRecord);
                {
                    OutputStream outputStream = null;
                    // stays true unless the write fails or the stream can't be closed
                    wasCached = true;
                    try {
                        outputStream = _streamFactory.createFileOutputStream(tempFile, false);
                        // compress returns false on failure; the quality argument has no effect
                        // for lossless PNG.
                        wasCached = refBitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                    } catch (IOException e) {
                        wasCached = false;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                wasCached = false;
                            }
                        }

                        // On failure the row is removed only once the file is gone; if deletion
                        // fails, the row keeps pointing at a possibly partial file that isCached
                        // judges by its length.
                        if (!wasCached) {
                            if (!tempFile.exists() || tempFile.delete()) {
                                _recordManager.delete(previewRecord);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Covers temp-file creation and database errors, including ones thrown by the
                // delete inside the finally block.
                wasCached = false;
                DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] [%s] Failed to cache!", previewDescriptor);
            }
            if (wasCached) {
                String hash = getRequestHash(
                        previewRecord.folioId,
                        previewRecord.orientation,
                        previewRecord.width,
                        previewRecord.height,
                        previewRecord.version);
                // Only a fully written and closed file is recorded in the map.
                _hashesForCachedFolios.put(hash, true);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Successfully cached!", previewDescriptor);
            }
        }

        return wasCached;
    }

    @Override
    public synchronized void trimCache(Collection<Folio> dontRemovePreviewsForTheseFolios) {
        Set<String> folioIds = new HashSet<>();
        for (Folio folio : dontRemovePreviewsForTheseFolios) {
            folioIds.add(folio.getId());
        }
        try {
            List<FolioPreviewRecord> allRecords = _recordManager.getAllPreviewRecords();
            if (allRecords == null) return;
            for (FolioPreviewRecord record : allRecords) {
                // Thread.interrupted() also clears the flag; stopping early leaves the remaining
                // rows and files in place.
                if (Thread.interrupted()) {
                    return;
                }
                if (!folioIds.contains(record.folioId)) {
                    uncacheFileAndRecord(record);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "SQLException while trimming cache.");
        }
    }

    /**
     * Order is file, then map key, then row. If the file can't be deleted nothing else changes. If
     * the row delete throws, file and key are already gone and false is still returned.
     */
    private boolean uncacheFileAndRecord(FolioPreviewRecord previewRecord) {
        try {
            File file = previewRecord.cachedImageFile;
            if (file.exists()) {
                if (!file.delete()) {
                    return false;
                }
            }

            String hash = getRequestHash(
                    previewRecord.folioId,
                    previewRecord.orientation,
                    previewRecord.width,
                    previewRecord.height,
                    previewRecord.version);
            _hashesForCachedFolios.remove(hash);

            _recordManager.delete(previewRecord);
            return true;
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * Collects every file a row references and deletes everything else under the cache directory,
     * keeping the directory itself. File.equals compares pathnames, so stored paths must match the
     * ones the walk produces. If the query fails nothing is deleted.
     */
    void purgeStaleCacheFiles() {
        final Set<File> filesInCache = new HashSet<>();
        try {
            List<FolioPreviewRecord> allRecords = _recordManager.getAllPreviewRecords();
            for (FolioPreviewRecord record : allRecords) {
                filesInCache.add(record.cachedImageFile);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "SQLException while purging stale cache files.");
            return;
        }

        _fileUtils.recursiveDelete(_cacheDirectory, new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return !pathname.equals(_cacheDirectory) && !filesInCache.contains(pathname);
            }
        });
    }

    /**
     * Every call blocks on the same task; a failed purge is logged on each call and the caller
     * proceeds anyway.
     */
    private void ensureCacheIsInitialized() throws InterruptedException {
        if (_initTaskStarted.compareAndSet(false, true)) {
            _executor.execute(_initTask);
        }
        try {
            _initTask.get();
        } catch (ExecutionException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Cache] Failed to initialize cache.");
        }
    }

    /**
     * SQL errors are swallowed and treated the same as having no row.
     */
    private FolioPreviewRecord getImageRecord(Folio folio, Orientation orientation, int width, int height) {
        FolioPreviewRecord result = null;
        try {
            result = _recordManager.getRecordForRequest(folio, orientation, width, height);
        } catch (SQLException e) {
        }
        return result;
    }

    /**
     * Example: width 300, height 400, orientation text P, version 2, folio id abc gives
     * "300x400-P-2-abc". The version is part of the key, so a new version never matches an older
     * entry.
     */
    private static String getRequestHash(String folioId, Orientation orientation, int width, int height, int previewVersion) {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(width));
        sb.append("x");
        sb.append(String.valueOf(height));
        sb.append("-");
        sb.append(orientation.toString());
        sb.append("-");
        sb.append(String.valueOf(previewVersion));
        sb.append("-");
        sb.append(folioId);

        return sb.toString();
    }

    /**
     * Uses the folio's current version, so it can only match map entries written for that version.
     */
    private static String getRequestHash(Folio folio, Orientation orientation, int width, int height) {
        return getRequestHash(folio.getId(), orientation, width, height, getPreviewVersion(folio, orientation));
    }

    private static int getPreviewVersion(Folio folio, Orientation orientation) {
        // Any orientation other than PORTRAIT takes the landscape version.
        int result = orientation == Orientation.PORTRAIT ? folio.getPortraitPreviewVersion() : folio.getLandscapePreviewVersion();
        return result;
    }

    static class RecordManager {

        /**
         * Created on first use by getDao, under that method's lock.
         */
        private Dao<FolioPreviewRecord, Integer> _dao = null;
        private final ApplicationOpenHelper _helper;

        /* package */ RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        List<FolioPreviewRecord> getAllPreviewRecords() throws SQLException {
            return getDao().queryForAll();
        }

        FolioPreviewRecord getRecordForRequest(Folio folio, Orientation orientation, int width, int height) throws SQLException {
            // Column names must match FolioPreviewRecord's columns; queryForFirst returns one
            // match or null when there is none.
            Where<FolioPreviewRecord, Integer> query = getDao().queryBuilder().where()
                .eq("folioId", folio.getId())
                .and().eq("orientation", orientation)
                .and().eq("width", width)
                .and().eq("height", height);
            FolioPreviewRecord result = getDao().queryForFirst(query.prepare());
            return result;
        }

        void createOrUpdate(FolioPreviewRecord record) throws SQLException {
            getDao().createOrUpdate(record);
        }

        void delete(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }

        /**
         * synchronized so the table and DAO are set up once; if setup throws, _dao stays null and
         * the next call tries again.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                ConnectionSource source = _helper.getConnectionSource();

                try {
                    TableUtils.createTableIfNotExists(source, FolioPreviewRecord.class);
                    _dao = DaoManager.createDao(source, FolioPreviewRecord.class);
                } catch (SQLException e) {
                    DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, "Unable to use the database!");
                    throw e;
                }
            }
            return _dao;
        }
    }

}
