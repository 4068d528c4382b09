/*
 * Builds the collaborators of FolioPreviewProvider: a memory cache, a disk cache, a remote
 * provider and prefetchers. Each create method makes a new instance, and the prefetchers reuse the
 * factory's signal factory and executor. The disk cache reads the injected _helper, so it may only
 * be created after member injection has run.
 */
package com.elrivik.andersen.patternbook.library.preview;

import android.content.Context;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the dependencies of {@link FolioPreviewProvider}.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory {

	/**
	 * Injected after the constructor; code that reads it, such as createDiskCache, must not run
	 * before injection.
	 */
	@Inject ApplicationOpenHelper _helper;
	
	private final SignalFactory _signalFactory;
	private final BackgroundExecutor _executor;
	private final FileUtils _fileUtils; 
	private final BitmapFactory _bitmapFactory;
	private final StreamFactory _streamFactory;
	private final DistributionService _distributionService;
	
	@Inject
	public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory,
			BackgroundExecutor executor, FileUtils fileUtils,
			BitmapFactory bitmapFactory, StreamFactory streamFactory,
			DistributionService distributionService) {
		_signalFactory = signalFactory;
		_executor = executor;
		_fileUtils = fileUtils;
		_bitmapFactory = bitmapFactory;
		_streamFactory = streamFactory;
		_distributionService = distributionService;
	}
	
	private static File getCacheDirectory() {
		Context appContext = MainApplication.getAppContext();
		// Context.getDir creates the named directory if it is missing; MODE_PRIVATE keeps it
		// private to the application.
		return appContext.getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
	}
	
	public PreviewCache createDiskCache() {
		// Each call builds a new disk cache and record manager over the same directory.
		return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), 
				_fileUtils, _streamFactory, _bitmapFactory, _executor);
	}
	
	public PreviewCache createMemoryCache() {
		// Returns a new, separate cache on each call; FolioPreviewProvider keeps the one it gets
		// at construction.
		return new MemoryPreviewCache();
	}
	
	public PreviewProvider createRemotePreviewProvider() {
		return new RemotePreviewProvider(_distributionService, _bitmapFactory);
	}
	
	public PreviewPrefetcher createPreviewPrefetcher(PreviewCache previewCache, FolioPreviewProvider folioPreviewProvider, 
			PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, int portraitWidth, int landscapeWidth, 
			List<Folio> foliosToCache, Orientation initialOrientation) {
		// The caller's arguments are combined with the factory's own signal factory and executor.
		return new PreviewPrefetcher(previewCache, folioPreviewProvider, priorityGenerator, portraitWidth, landscapeWidth, foliosToCache, initialOrientation, 
				_signalFactory, _executor);
	}
}
