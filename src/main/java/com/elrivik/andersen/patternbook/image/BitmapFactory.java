/*
 * Decodes image files and byte arrays into reference-counted bitmaps held by a BitmapPool,
 * downsampling by a power of two so that neither side exceeds MAX_BITMAP_SIZE. Each decode first
 * reads only the image bounds and picks a sample size. At full size it then tries to decode into a
 * pooled ARGB_8888 bitmap through inBitmap, and releases that bitmap if the decoder did not write
 * into it. When downsampled, it decodes into a new bitmap and hands it to the pool for counting.
 * Scaling, PDF bitmap copies and resource release also go through the pool.
 */
package com.elrivik.andersen.patternbook.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory {
	
	@Inject FileUtils _fileUtils;
	@Inject SettingsService _settingService;
	@Inject BitmapUtils _bitmapUtils;
	@Inject BitmapPool _bitmapPool;  
	@Inject MemoryManager _memoryManager;
	@Inject FolioViewModel _model;
	
	@Inject static DeviceUtils _deviceUtils;

	/**
	 * Computed once at class load from the system display, so it is either 2048 or 4096 for the
	 * life of the process.
	 */
	public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();
	
	@Inject
	public BitmapFactory() {
		MainApplication app = MainApplication.getApplication();
		// Self-injection means the instance fields are filled even when the object is created with
		// new rather than through the graph.
		app.getApplicationGraph().inject(this);
	}
	
	/**
	 * Returns the options with inBitmap set to the decoded bitmap, or to null when the decode
	 * failed. A caller can pass the same options back so that the next asset decodes into that
	 * bitmap.
	 */
	public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article
																			  ,Overlay overlay
																			  ,IContentLifecycle.LifecycleState state
																			  ,Asset asset
																			  ,android.graphics.BitmapFactory.Options options
																			  ) {
		if (options == null) {
			options = new android.graphics.BitmapFactory.Options();
			// With no options supplied, decoding yields a mutable bitmap, which is required for it
			// to be reused later as inBitmap.
			options.inMutable = true;
			options.inSampleSize = getMinimumInSampleSize(asset.size);
		}
		else {
			if (options.inBitmap != null) {
				// The old bitmap is reused only at sample size 1 with exactly the asset's width
				// and height. Otherwise it is recycled and the sample size is recomputed for this
				// asset. If options arrive with no inBitmap, their sample size is kept as given.
				if (options.inSampleSize != 1 || asset.size.width != options.inBitmap.getWidth() || asset.size.height != options.inBitmap.getHeight()) {
					options.inBitmap.recycle();
					options.inBitmap = null;
					options.inSampleSize = getMinimumInSampleSize(asset.size);
				}
			}
		}
		
		Bitmap bitmap = null;
		String path = asset.uri.getPath();
		try {
			bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			// After an OutOfMemoryError the bitmap stays null, and the memory manager is told
			// which overlay and lifecycle state hit it.
			_memoryManager.onOutOfMemory(overlay, state);
		}

		options.inBitmap = bitmap;
		
		return options;
	}
	
	public RefCountedBitmap decodeFile(String pathName){
		Bitmap bitmap = null;
		String normalizedPath = _fileUtils.normalizeUnicodeInFilePath(pathName);
		Dimension size = getDimensions(normalizedPath);
		int inSampleSize = getMinimumInSampleSize(size);
		Dimension scaledSize = getScaledDimensions(size, inSampleSize);
		RefCountedBitmap refCountedBitmap;
		// Pool reuse is tried only for full-size decodes. If the pool returns null here, the
		// method logs and returns null without decoding.
		if (inSampleSize == 1)
		{
			refCountedBitmap = _bitmapPool.getBitmap(scaledSize, Bitmap.Config.ARGB_8888, false);
			if (refCountedBitmap !=null)
			{
				android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), inSampleSize);
				bitmap = android.graphics.BitmapFactory.decodeFile(normalizedPath, options);
				// The decoder writes into inBitmap only when it can reuse it. A null or different
				// result means the pooled bitmap was not filled, so its reference is released and
				// null is returned.
				if (bitmap != null && bitmap == refCountedBitmap.getBitmap()) {
					refCountedBitmap.setOptions(options);
				} else {
					refCountedBitmap.release();
					refCountedBitmap = null;
				}
			}
		}
		else
		{
			// Downsampled images decode into a new bitmap, which the pool then wraps with a
			// reference count.
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
			bitmap = android.graphics.BitmapFactory.decodeFile(normalizedPath, options);
			refCountedBitmap = _bitmapPool.refCountBitmap(bitmap, options);
		}
		
		if (refCountedBitmap == null)
		{
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
		}
		return refCountedBitmap;
	}
	
	/**
	 * Same flow as decodeFile, reading the bounds and the pixels from data[offset, offset+length).
	 */
	public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length)
	{
		RefCountedBitmap refCountedBitmap;
		
		Dimension size = getDimensions(data, offset, length);
		int inSampleSize = getMinimumInSampleSize(size);
		Dimension scaledSize = getScaledDimensions(size, inSampleSize);

		if (inSampleSize == 1) {
			refCountedBitmap = _bitmapPool.getBitmap(scaledSize, Bitmap.Config.ARGB_8888, false);

			if (refCountedBitmap != null) {
				android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), 1);

				Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

				if (bitmap != null && bitmap == refCountedBitmap.getBitmap()) {
					refCountedBitmap.setOptions(options);
				}
				else {
					DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
					refCountedBitmap.release();
					refCountedBitmap = null;
				}
			}
		} else {
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);

			Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
			refCountedBitmap = _bitmapPool.refCountBitmap(bitmap, options);
		}

		if (refCountedBitmap == null) {
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
		}
		
		return refCountedBitmap;
	}

	// Smallest power of two that brings the larger side within MAX_BITMAP_SIZE.
	public int getMinimumInSampleSize(Dimension size) {
		int inSampleSize;
		
		// Example with MAX_BITMAP_SIZE 2048 and a 5000x3000 image: ratio = ceil(5000/2048) = 3,
		// idealPower = ceil(log2 3) = 2, so inSampleSize = 4. A side of exactly 2048 gives 1.
		if (size.width > MAX_BITMAP_SIZE || size.height > MAX_BITMAP_SIZE) {
			double samplePower;
			double ratio;
			double idealFactor;
			double idealPower;

			// Only the longer side sets the ratio, and a square image takes the height branch with
			// the same result.
			if (size.width > size.height) {
				ratio = Math.ceil((double)size.width / (double)MAX_BITMAP_SIZE);
			} else {
				ratio = Math.ceil((double)size.height / (double)MAX_BITMAP_SIZE);
			}

			idealFactor = (int)ratio;
			idealPower = Math.ceil(Math.log(idealFactor) / Math.log(2.0));

			samplePower = idealPower;
			inSampleSize = (int)Math.pow(2.0, samplePower);
		} else {
			inSampleSize = 1;
		}

		return inSampleSize;
	}

	public Dimension getScaledDimensions(Dimension size, int inSampleSize) {
		Dimension resultSize;
		
		if (inSampleSize < 1) {
			throw new IllegalArgumentException("inSample size must be greater than 0");
		}

		if (inSampleSize == 1) {
			resultSize = size;
		} else {
			// Integer division truncates: 5000x3001 at sample size 4 gives 1250x750. At size 1 the
			// same Dimension object is returned.
			resultSize = new Dimension(size.width / inSampleSize, size.height / inSampleSize);
		}

		return resultSize;
	}

	public RefCountedBitmap createScaledBitmap(RefCountedBitmap src, int dstWidth, int dstHeight) {
		RefCountedBitmap resultBitmap;
		
		Bitmap sourceBitmap = src.getBitmap();
		
		int width = sourceBitmap.getWidth();
		int height = sourceBitmap.getHeight();

		// When the size already matches, src itself is returned, and no extra reference is taken
		// on it here.
		if (dstWidth != width || dstHeight != height) {
			// Returns null when the pool cannot supply a bitmap of the target size.
			resultBitmap = _bitmapPool.getBitmap(new Dimension(dstWidth, dstHeight),  Bitmap.Config.ARGB_8888, false);

			if (resultBitmap != null) {
				Canvas canvas = new Canvas();
				Paint paint = new Paint();
				// Bitmap filtering smooths the result when the source is stretched or shrunk into
				// the destination rectangle.
				paint.setFilterBitmap(true);
				canvas.setBitmap(resultBitmap.getBitmap());
				canvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, dstWidth, dstHeight), paint);
				
				// The bitmap was drawn rather than decoded, so no decode options are attached to
				// it.
				resultBitmap.setOptions(null); 
			}
		} else {
			resultBitmap = src;
		}

		return resultBitmap;
	}

	public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap) {
		RefCountedPdfBitmap refCountedBitmap = null;
		
		if (bitmap != null) {
			// When the pool reports that a bitmap of this size and config cannot be created, it is
			// drained first to free memory before the copy. A null bitmap yields null.
			if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
				_bitmapPool.drain();
			}
			
			// The copy keeps the source's config and mutability, so the caller still owns and may
			// recycle the original.
			Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
			android.graphics.BitmapFactory.Options newOptions = _bitmapUtils.createOptionsToRecycle(newBitmap, 1);
			
			refCountedBitmap = _bitmapPool.refCountPdfBitmap(newBitmap, newOptions);
		}
		
		return refCountedBitmap;
	}
	
	public void releaseResources(boolean forceReleaseAll){
		_bitmapPool.releaseResources(forceReleaseAll);
	}
	
	private Dimension getDimensions(String pathName) {
	    android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
	    // Only the header is read, so outWidth and outHeight are set without allocating pixels.
	    // For unreadable input, Android leaves them at -1, which yields a sample size of 1.
	    options.inJustDecodeBounds = true;
	    android.graphics.BitmapFactory.decodeFile(pathName, options);

	    Dimension size = new Dimension(options.outWidth, options.outHeight);
	    
	    return size;
	}
	
	private Dimension getDimensions(byte[] data, int offset, int length) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

	    Dimension size = new Dimension(options.outWidth, options.outHeight);
	    
	    return size;
	}
	
	private static int getMaxBitmapSize() {
		int maxBitmapSize = 2048;
		
		// Resources.getSystem is used because this runs in a static initializer, before any
		// context is available.
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int maxScreenDimension = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		if (maxScreenDimension > maxBitmapSize) {
			// Screens longer than 2048 but at most 4096 pixels raise the limit to 4096. Larger
			// screens also get 4096 but are logged as unsupported.
			if (maxScreenDimension > maxBitmapSize && maxScreenDimension <= 4096) {
				maxBitmapSize = 4096;
			} else {
				maxBitmapSize = 4096;
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxScreenDimension);
			}
		}

		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);
		return maxBitmapSize;
	}

}
