/*
 * Keeps preview bitmaps in memory, grouped by folio id, with each one stored under its
 * orientation, width, height and the folio's preview version when it was cached. A lookup must
 * match all four exactly, so a preview stops being found once the folio's version for that
 * orientation changes. The cache takes its own retain on each bitmap it stores. It releases that
 * retain when a newer version replaces the entry or when trimCache drops the folio. Every public
 * method synchronizes on the instance, and calls between them re-enter the same lock.
 */
package com.elrivik.andersen.patternbook.library.preview;

import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * In-memory implementation of a preview bitmap cache.
 *
 */
class MemoryPreviewCache implements PreviewCache {

    /**
     * Maps each folio id to its entries. A list is created on the first cachePreview for that id
     * and leaves the map only through trimming, so one list can hold several sizes for each
     * orientation.
     */
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries;

    public MemoryPreviewCache() {
        _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();
    }

    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor desired) {

        Folio folio = desired.folio;
        Orientation orientation = desired.orientation;
        int desiredWidth = desired.dimensions.width;
        int desiredHeight = desired.dimensions.height;
        int desiredVersion;

        // The version is read from the folio at call time. Any orientation other than PORTRAIT
        // reads the landscape counter.
        if (desired.orientation == Orientation.PORTRAIT) {
            desiredVersion = desired.folio.getPortraitPreviewVersion();
        } else {
            desiredVersion = desired.folio.getLandscapePreviewVersion();
        }

        List<CacheEntry> folioCache = _folioIdToCacheEntries.get(folio.getId());
        RefCountedBitmap bitmapRefCounter = null;

        if (folioCache != null) {

            for (CacheEntry cacheEntry : folioCache) {

                // An entry must match size, orientation and version exactly. Its bitmap is
                // returned without an extra retain, and null means a miss.
                if (cacheEntry.width == desiredWidth && cacheEntry.height == desiredHeight && cacheEntry.orientation == orientation &&
                        cacheEntry.version == desiredVersion)
                {
                    bitmapRefCounter = cacheEntry.bitmapRefCounter;
                    break;
                }
            }
        }

        return bitmapRefCounter;
    }

    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor desired) {

        Folio folio = desired.folio;
        Orientation orientation = desired.orientation;
        int desiredWidth = desired.dimensions.width;
        int desiredHeight = desired.dimensions.height;
        int desiredVersion;

        if (desired.orientation == Orientation.PORTRAIT) {
            desiredVersion = desired.folio.getPortraitPreviewVersion();
        } else {
            desiredVersion = desired.folio.getLandscapePreviewVersion();
        }

        String folioId = folio.getId();
        List<CacheEntry> folioCache = _folioIdToCacheEntries.get(folioId);
        boolean bitmapAlreadyCached;

        if (folioCache != null) {

            bitmapAlreadyCached = false;

            for (CacheEntry cacheEntry : folioCache) {

                // If an entry with the same size, orientation and version is already stored, the
                // call changes nothing: the new bitmap is neither retained nor stored, and true is
                // still returned.
                if (desiredHeight == cacheEntry.height && desiredWidth == cacheEntry.width && orientation == cacheEntry.orientation &&
                        desiredVersion == cacheEntry.version)
                {
                    bitmapAlreadyCached = true;
                    break;
                }
            }
        }
        else
        {
            // Starts with room for two entries; the ArrayList grows if more sizes are cached.
            folioCache = new ArrayList<CacheEntry>(2);
            _folioIdToCacheEntries.put(folioId, folioCache);

            bitmapAlreadyCached = false;
        }

        if (!bitmapAlreadyCached) {
            // Before the new entry is added, entries of the same orientation with a different
            // version are evicted and their retains released, while other sizes at the current
            // version stay. Example: with portrait v1 at 400x600 and landscape v1 cached, caching
            // portrait v2 drops only the portrait v1 entry.
            for (Iterator<CacheEntry> it = folioCache.iterator(); it.hasNext(); ) {
                CacheEntry cacheEntry = it.next();
                if (cacheEntry.orientation == orientation && cacheEntry.version != desiredVersion) {
                    it.remove();
                    cacheEntry.bitmapRefCounter.release();
                }
            }
            // This is the cache's own reference, balanced by the release on eviction or trimming.
            bitmap.retain();
            folioCache.add(new CacheEntry(bitmap, orientation, desiredWidth, desiredHeight, desiredVersion));
        }

        return true;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor desired) {
        return getPreview(desired) != null;
    }

    public synchronized void trimCache(Collection<Folio> retainList) {

        Set<String> retainSet = new HashSet<String>(retainList.size());
        for (Folio folio : retainList) {
            retainSet.add(folio.getId());
        }

        // The ids are collected first because removing from the map while iterating its key set
        // would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<String>();
        for (String folioId : _folioIdToCacheEntries.keySet()) {
            if (!retainSet.contains(folioId)) {
                toRemove.add(folioId);
            }
        }

        for (String folioId : toRemove) {
            uncachePreviewsByFolioId(folioId);
        }
    }

    /**
     * Removes the folio's list and releases the cache's retain on every entry in it. An id that is
     * not in the map is ignored.
     */
    private synchronized void uncachePreviewsByFolioId(String folioId)
    {
        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.remove(folioId);
        if (cacheEntries != null) {
            for (CacheEntry cacheEntry : cacheEntries) {
                cacheEntry.bitmapRefCounter.release();
            }
        }
    }

    private static class CacheEntry {

        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version;

        CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version) {
            this.bitmapRefCounter = bitmapRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }
}
