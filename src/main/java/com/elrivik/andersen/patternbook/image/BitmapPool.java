package com.elrivik.andersen.patternbook.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import com.adobe.reader.ARUtils;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapPool {

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    public BitmapPool() {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _maxMemoryBeforeBitmapPoolDrain = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8f);

        _maxMemoryUsage = _deviceUtils.getMaxMemory() * 1024 * 1024 / 2;
    }

    /**
     * Get a RefCountedBitmap when size and config are specified.  RefCountedBitmap are retained where possible,
     * i.e. in a BitmapPoolList.
     *
     * @param dimension     - dimensions of the Bitmap.
     * @param config        - config of the Bitmap.
     * @param trimIfNeeded  - when the pool had to be drained, whether a new Bitmap is only created if memory
     *                        allows it afterwards.
     *
     * @return  a RefCountedBitmap of the requested size and config.
     */
    public synchronized RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config config, boolean trimIfNeeded) {
        RefCountedBitmap result = null;
        final BitmapPoolKey bitmapPoolKey = new BitmapPoolKey(dimension, config);
        final BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(bitmapPoolKey);
        Bitmap bitmap = bitmapPoolList != null ? bitmapPoolList.getBitmap() : null;
        if (bitmap != null) {
            // There is an existing Bitmap of this size and config to return.
            _curMemoryRetained -= bitmap.getByteCount();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap",
                    dimension.width, dimension.height, trimIfNeeded, config);
            result = createRefCountedBitmap(bitmap, null, false);
        } else if (canCreateBitmap(dimension, config)) {
            // A new Bitmap will need to be created.
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
                    dimension.width, dimension.height, trimIfNeeded, config);
            result = createBitmap(dimension, config);
        } else {
            // No existing Bitmaps at this size and config nor is it safe to allocate a new Bitmap.  Drain all Bitmaps from the pool.
            drain();

            if (trimIfNeeded) {
                if (canCreateBitmap(dimension, config)) {
                    // It is now safe to allocate a new Bitmap because we drained the pool.
                    DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
                            dimension.width, dimension.height, trimIfNeeded, config);
                    result = createBitmap(dimension, config);
                }
                else {
                    // result will be null at this point.
                }
            } else {
                // Return a newly allocated Bitmap regardless of the current memory usage.
                result = createBitmap(dimension, config);
            }
        }
        return result;
    }

    /**
     * Determine if there is already a Bitmap with the requested dimension and config in the BitmapPool.
     *
     * @param dimension - dimensions of the desired Bitmap.
     * @param config    - Bitmap config of the Bitmap.
     *
     * @return - whether calling #getBitmap with the same dimension and config would return an existing Bitmap.
     */
    public synchronized boolean canGetBitmap(Dimension dimension, Bitmap.Config config) {
        BitmapPoolKey bitmapPoolKey = new BitmapPoolKey(dimension, config);
        final BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(bitmapPoolKey);
        return bitmapPoolList != null && !bitmapPoolList.isEmpty();
    }

    /**
     * Make sure that a call to #getBitmap will not take up too much memory on the device.
     *
     * @param dimension     - dimensions of Bitmap.
     * @param config        - config of Bitmap.
     *
     * @return  - whether or not a Bitmap with these parameters can be created.
     */
    public synchronized boolean canCreateBitmap(Dimension dimension, Bitmap.Config config) {
        final int curMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
        int bytesNeeded = _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config);
        boolean canCreateBitmap = curMemoryUsage + bytesNeeded <= _maxMemoryBeforeBitmapPoolDrain;
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d",
                canCreateBitmap, curMemoryUsage, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(), getRetainedBitmapByteCount());
        return canCreateBitmap;
    }

    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        return canCreateBitmap(new Dimension(width, height), config);
    }

    /**
     * Get a RefCountedBitmap from a Bitmap and its BitmapFactory.Options.  This ensures the Bitmap
     * is properly added to the BitmapPool and properly recycled rather than having to create a RefCountedBitmap
     * directly with the Bitmap and its BitmapFactory.Options.
     *
     * @param bitmap    - Bitmap to return RefCountedBitmap from.
     * @param options   - Bitmap.Options used to create the Bitmap.
     *
     * @return  a RefCountedBitmap of bitmap.
     */
    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, Options options) {
        if (bitmap != null && options.inSampleSize != 1) {
            return createRefCountedBitmap(bitmap, options, false);
        } else {
            return null;
        }
    }

    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, Options options) {
        if (bitmap != null && options.inSampleSize == 1) {
            return (RefCountedPdfBitmap)createRefCountedBitmap(bitmap, options, true);
        }
        else {
            return null;
        }
    }

    /**
     * Return a Bitmap to be re-used.  This is called by RefCountedBitmap when its ref count reaches 0.
     *
     * @param bitmap    - Bitmap that is no longer in use.
     * @param options   - Options used to create bitmap.
     *
     * @return - whether or not the Bitmap was successfully returned to the pool.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap, Options options) {
        if (bitmap == null || !bitmap.isMutable()) {
            throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
        }
        boolean result = false;
        Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());
        if (!removeWeakReferencedBitmap(bitmap)) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool",
                    dimension.width, dimension.height, bitmap.getConfig());
        }

        if (options != null && options.inSampleSize == 1) {
            BitmapPoolKey bitmapPoolKey = new BitmapPoolKey(dimension, bitmap.getConfig());
            BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(bitmapPoolKey);
            if (bitmapPoolList == null) {
                bitmapPoolList = new BitmapPoolList();
                _retainedBitmapMap.put(bitmapPoolKey, bitmapPoolList);
            }
            bitmapPoolList.returnBitmap(bitmap);
            _curMemoryRetained += bitmap.getByteCount();
            trim();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)",
                    dimension.width, dimension.height, bitmap.getConfig());
            result = true;
        } else {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Drain the BitmapPool of all Bitmaps
     *
     * @return  number of bytes of Bitmaps drained from BitmapPool.
     */
    public synchronized int drain() {
        int byteDrained = 0;
        for (Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet()) {
            BitmapPoolKey bitmapPoolKey = entry.getKey();
            BitmapPoolList bitmapPoolList = entry.getValue();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)",
                    bitmapPoolKey.getDimension().width, bitmapPoolKey.getDimension().height, bitmapPoolKey.getConfig());
            byteDrained += bitmapPoolList.drain();
        }

        if (byteDrained > 0) {
            // Inform the VM that now is a good time to try to free up any memory no longer being used
            // by the above Bitmaps.
            System.gc();
        }

        _retainedBitmapMap.clear();
        _curMemoryRetained = 0;
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", byteDrained);
        return byteDrained;
    }

    /**
     * Get the number of bytes used by Bitmaps in this BitmapPool.
     *
     * @return number of bytes.
     */
    public synchronized int getRetainedBitmapByteCount() {
        int bitmapByteCount = 0;
        for (BitmapPoolList bitmapPoolList : _retainedBitmapMap.values()) {
            bitmapByteCount += bitmapPoolList.getByteCount();
        }
        return bitmapByteCount;
    }

    /**
     * Drain all of the Bitmaps from the BitmapPool.
     *
     * @param dumpBitmaps   - whether or not to dump all in-use Bitmaps to the SD card.
     */
    public synchronized void releaseResources(boolean dumpBitmaps) {
        int drained = drain();
        if (drained == 0) {
            // Inform the VM that now is a good time to try to free up any memory no longer being used
            // by the above Bitmaps.
            System.gc();
        }
        int weakReferencedBytes = 0;
        for (Bitmap bitmap : _weakReferencedBitmapSet) {
            weakReferencedBytes += bitmap.getByteCount();
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d",
                drained, weakReferencedBytes);

        if (dumpBitmaps) {
            dumpWeakReferencedBitmaps();
        }
    }

    // PRIVATE

    private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap, Options options, boolean isPdfBitmap) {
        RefCountedBitmap newRefCountedBitmap = isPdfBitmap ?
                new RefCountedPdfBitmap(bitmap, options != null ? options : _bitmapUtils.createOptionsToRecycle(bitmap, 1), this) :
                new RefCountedBitmap(bitmap, options != null ? options : _bitmapUtils.createOptionsToRecycle(bitmap, 1), this);

        _weakReferencedBitmapSet.add(bitmap);
        return newRefCountedBitmap;
    }

    private synchronized boolean removeWeakReferencedBitmap(Bitmap bitmap) {
        return _weakReferencedBitmapSet.remove(bitmap);
    }

    private synchronized RefCountedBitmap createBitmap(Dimension dimension, Bitmap.Config config) {
        RefCountedBitmap refCountedBitmap = null;
        if (!dimension.isValid()) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null",
                    dimension.width, dimension.height, config);
        }
        else {
            Bitmap bitmap = Bitmap.createBitmap(dimension.width, dimension.height, config);
            if (bitmap != null) {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap",
                        dimension.width, dimension.height, config);
                refCountedBitmap = createRefCountedBitmap(bitmap, null, false);
            }
            else {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null",
                        dimension.width, dimension.height, config);
            }
        }
        return refCountedBitmap;
    }

    private synchronized void trim() {
        if (_curMemoryRetained < _maxMemoryUsage) {
            // No need to trim
            return;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage);

        // trim until _curMemoryRetained is <= _maxMemoryUsage.
        do {
            BitmapPoolList candidate = getBitmapListToBeTrimmed();
            if (candidate != null) {
                int bytesRequested = _curMemoryRetained - _maxMemoryUsage;
                int bytesTrimmed = candidate.trim(bytesRequested);
                _curMemoryRetained -= bytesTrimmed;
            }
            else {
                break;
            }
        } while (_curMemoryRetained > _maxMemoryUsage);
        _curMemoryRetained = getRetainedBitmapByteCount();
    }

    private synchronized BitmapPoolList getBitmapListToBeTrimmed() {
        BitmapPoolList ret = null;
        // Pick the non-empty list that was accessed least recently.
        for (BitmapPoolList bitmapPoolList : _retainedBitmapMap.values()) {
            if (ret == null && !bitmapPoolList.isEmpty()) {
                ret = bitmapPoolList;
            }
            else if (!bitmapPoolList.isEmpty() &&
                    bitmapPoolList.getLastAccessTime().before(ret.getLastAccessTime())) {
                ret = bitmapPoolList;
            }
        }
        return ret;
    }

    private synchronized int getInUseBitmapByteCount() {
        int bitmapByteCount = 0;
        for (Bitmap bitmap : _weakReferencedBitmapSet) {
            bitmapByteCount += bitmap.getByteCount();
        }
        return bitmapByteCount;
    }

    private synchronized void dumpWeakReferencedBitmaps() {
        int bitmapNum = 0;
        for (Bitmap bitmap : _weakReferencedBitmapSet) {
            ARUtils.saveBitmapToSdCard(bitmapNum++, bitmap);
        }
    }

    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();

    // Keep track of the Bitmaps handed out by this pool.  WeakHashMap will remove the mapping when the
    // object is garbage collected.
    private final Set<Bitmap> _weakReferencedBitmapSet =
            Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

    private int _maxMemoryUsage = 0;

    private int _curMemoryRetained = 0;

    private final int _maxMemoryBeforeBitmapPoolDrain;
}
