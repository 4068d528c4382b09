/*
 * Serves preview bitmap requests by merging all requests for one PreviewDescriptor onto a single
 * RequestFulfiller kept in a concurrent map. Callers create a RequestFuture with getPreviewFuture
 * and hand it to submit, and the fulfiller completes it through setFinalResult. When a fulfiller
 * finishes, its bitmap is written to the memory or disk cache on a background thread, but only if
 * its folio is in that cache's list and its width matches the configured width for its
 * orientation. The configuration setters are synchronized on the provider and rebuild the memory
 * and disk prefetchers. Each prefetcher starts only with a priority orientation, a non-empty folio
 * list and a positive width.
 */
package com.elrivik.andersen.patternbook.library.preview;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles requests for previews. Prioritizes and suppresses requests. Interacts with a memory cache, disk cache, remote retriever,
 * and a memory precacher and disk precacher.
 */
@Singleton
public class FolioPreviewProvider {

	private PreviewPrefetcher _memoryCachePrefetcher;
	private PreviewPrefetcher _diskCachePrefetcher;
	SignalFactory _signalFactory;
	
	private List<Folio> _foliosToCacheInMemory = null;
	private List<Folio> _foliosToCacheOnDisk = null;
	
	/**
	 * Zero means no width is configured; a descriptor only matches an orientation whose width
	 * equals its own.
	 */
	private int _portraitWidth = 0;
	private int _landscapeWidth = 0;
	
	private Orientation _highPriorityOrientation = null;
	
	BackgroundExecutor _executor;

	// Data structures for managing requests.
	
	private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
		@Override
		public void onDispatch(RequestFulfiller.Result result) {
			// The two-argument remove drops the map entry only if it still points to this
			// fulfiller, so a newer fulfiller for the same descriptor is kept.
			RequestFulfiller fulfiller = result.fulfiller;
			RefCountedBitmap previewBitmap = result.previewBitmap;
			PreviewDescriptor descriptor = fulfiller.getDescriptor();
			fulfiller.getDoneSignal().remove(this);
			_descriptorToFulfillerMap.remove(descriptor, fulfiller);
			if (previewBitmap != null) {
				// Cache the result in memory and/or on disk if we need to cache that folio.
				previewBitmap.retain();
				synchronized (FolioPreviewProvider.this) {
					// Widths may have changed since the request began; results that no longer
					// match the current configuration are not cached.
					if (descriptorMatchesCurrentConfiguration(descriptor)) {
						if ((_foliosToCacheInMemory != null) && _foliosToCacheInMemory.contains(descriptor.folio)) {
							cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
						}
						
						if ((_foliosToCacheOnDisk != null) && _foliosToCacheOnDisk.contains(descriptor.folio)) {
							cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
						}
					}
				}
				previewBitmap.release();
			}
		}
	};
	
	private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
		@Override
		public void onDispatch(RequestFuture requestFuture) {
			// The done signal fires on both completion and cancellation; only cancelled futures
			// are detached, and the fulfiller may already be gone from the map.
			if (requestFuture.isCancelled()) {
				RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(requestFuture.getDescriptor());
				if (fulfiller != null) {
					fulfiller.removeRequestFuture(requestFuture);
				}
			}
		}
	};

	/**
	 * Holds at most one fulfiller per descriptor; the done handler removes an entry when its
	 * fulfiller finishes.
	 */
	private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = 
			new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();
	
	/**
	 * Holds a value and returns it when the FutureTask runs it; it computes nothing itself.
	 */
	static class RequestCallable implements Callable<RefCountedBitmap> {

		/**
		 * Volatile so that a value set on one thread is visible to whichever thread runs call.
		 */
		private volatile RefCountedBitmap _refCountedBitmap = null;

		@Override
		public RefCountedBitmap call() throws Exception {
			// Returns the result set through setFinalResult().
			return _refCountedBitmap;
		}
		
		public void setFinalResult(RefCountedBitmap refCountedBitmap) {
			_refCountedBitmap = refCountedBitmap;
		}
	}
	
	/**
	 * A FutureTask that is completed from outside rather than by running work: setFinalResult
	 * stores the bitmap, then run() makes the task finish with it.
	 */
	public static class RequestFuture extends FutureTask<RefCountedBitmap> {
		private volatile RequestCallable _callable;
		private final PreviewDescriptor _descriptor;
		private final PreviewLoadPriority _priority;
		private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

		RequestFuture(RequestCallable callable, PreviewDescriptor descriptor, 
				PreviewLoadPriority priority, SignalFactory signalFactory) {
			super(callable);
			_callable = callable;
			_descriptor = descriptor;
			_priority = priority;
			_doneSignal = signalFactory.createSignal();
		}
		
		public void setFinalResult(RefCountedBitmap refCountedBitmap) {
			_callable.setFinalResult(refCountedBitmap);
			// If the future was already cancelled, FutureTask.run does nothing and the bitmap is
			// not delivered.
			run();
			// Dropping the callable makes this a one-shot method; a second call would hit a null
			// _callable.
			_callable = null;
		}
		
		public PreviewLoadPriority getPriority() {
			return _priority;
		}
		
		public PreviewDescriptor getDescriptor() {
			return _descriptor;
		}
		
		public Signal<RequestFuture> getDoneSignal() {
			return _doneSignal;
		}
		
		@Override
		protected void done() {
			super.done();
			// Runs once when the task completes or is cancelled, notifying listeners such as the
			// provider's cleanup handler.
			_doneSignal.dispatch(this);
		}
	}
	
	// Scheduler management.
	
	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;
	FolioPreviewProviderDependencyFactory _dependencyFactory;
	
	private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
	
	/**
	 * Applies to each scheduler separately, so up to two disk loads and two remote loads can run
	 * at once.
	 */
	private static final int MAX_CONCURRENT_LOADS = 2; 
	
	@Inject
	FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory,
							SignalFactory signalFactory, BackgroundExecutor executor) {
		_dependencyFactory = dependencyFactory;
		_signalFactory = signalFactory;
		_executor = executor;
		
		// The caches and remote provider are created once here and shared by every
		// RequestFulfiller made in submit.
		_memoryCache = _dependencyFactory.createMemoryCache();
		
		_diskCache = _dependencyFactory.createDiskCache();
		
		_remoteProvider = _dependencyFactory.createRemotePreviewProvider();
		_remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, MAX_CONCURRENT_LOADS, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
		_diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, MAX_CONCURRENT_LOADS, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
	}
	
	/**
	 * The returned future is not started; it does nothing until passed to submit. Each call makes
	 * a distinct future, even for the same descriptor.
	 */
	public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority) {
		
		RequestFuture future = new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
		return future;
	}
	
	
	public void submit(RequestFuture requestFuture) {
		// The cleanup handler is attached before the future joins a fulfiller, so a cancellation
		// at any later point is handled.
		requestFuture.getDoneSignal().add(_requestFutureCleanupHandler);

		PreviewDescriptor descriptor = requestFuture.getDescriptor();
		RequestFulfiller fulfiller = null;
		boolean futureSubmitted = false;
		
		// Retries until the future joins a live fulfiller, guarding against two races: another
		// thread registering a fulfiller first, and a fulfiller finishing before the add.
		while (!futureSubmitted) {
			while (fulfiller == null) {
				// Reuse the fulfiller registered for this descriptor, or register a new one.
				// If another thread registers one first, start over.
				
				fulfiller = _descriptorToFulfillerMap.get(descriptor);
				if (fulfiller == null) {
					fulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache, 
							_remoteProvider, _diskLoadScheduler, _remoteLoadScheduler, _signalFactory);
					
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].", 
							android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
					
					fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
					
					// If threads A and B both see no entry, A's putIfAbsent wins and B gets A's
					// fulfiller back; B unhooks its own and loops, and its next get returns A's.
					RequestFulfiller existingFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);
					if (existingFulfiller != null) {
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.", 
								android.os.Process.myTid(), descriptor, System.identityHashCode(existingFulfiller));
						
						fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
						fulfiller = null;
					}
				} else {
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.", 
							android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
				}
			}
			
			// This may fail if the fulfiller has already finished. If it does fail, we
			// drop it and try adding our future again.
			
			futureSubmitted = fulfiller.addRequestFuture(requestFuture);
			if (!futureSubmitted) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.", 
						android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
				// The finished fulfiller is detached and the outer loop starts over, reading the
				// map again.
				fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
				fulfiller = null;
			} else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].", 
						android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
			}
		}
	}
	
	// Configuration and prefetching.
	
	public synchronized void setHighPriorityPrefetchingOrientation(Orientation highPriorityOrientation) {
		_highPriorityOrientation = highPriorityOrientation;
		// Both prefetchers are rebuilt because each takes the orientation at creation.
		resetBothPrefetchers();
	}
	
	public synchronized void setPortraitWidthToCache(int portraitWidth) {
		// A stored width of 0 always forces a reset, even if 0 is passed again; for example, 768
		// then 768 skips the reset, while 768 then 1024 resets.
		if ( (_portraitWidth == 0) || (_portraitWidth != portraitWidth) ) {
			_portraitWidth = portraitWidth;
			resetBothPrefetchers();
		}
	}
	
	public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {
		// The wrapper is a view over the caller's list, not a copy, so later changes the caller
		// makes are seen by the done handler and the prefetcher.
		_foliosToCacheInMemory = Collections.synchronizedList(folios);
		resetMemoryPrefetcher();
	}
	
	public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {
		_foliosToCacheOnDisk = Collections.synchronizedList(folios);
		resetDiskPrefetcher();
	}
	
	public synchronized void stopCachingAndClearMemoryCache() {
		// An empty memory list stops new results from being cached in memory, while the disk list
		// is left as it is.
		_foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
		
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}
		if (_diskCachePrefetcher != null) {
			// The disk prefetcher is cancelled too, though its folio list is kept.
			_diskCachePrefetcher.cancel();
		}
		
		try {
			// Trimming against an empty list removes cached previews for folios not in the list;
			// an InterruptedException ends the trim without being rethrown.
			_memoryCache.trimCache(_foliosToCacheInMemory);
		} catch (InterruptedException e) {
			
		}
	}
	
	private synchronized void resetMemoryPrefetcher() {
		// The old prefetcher is always cancelled, even when the conditions below stop a new one
		// from starting.
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}
		
		if ((_highPriorityOrientation != null) && 
				(_foliosToCacheInMemory != null) && 
				!_foliosToCacheInMemory.isEmpty() && 
				((_portraitWidth > 0) || (_landscapeWidth > 0))) {
			// The prefetcher gets this provider and a MEMORY_PRE_CACHE priority generator, along
			// with a snapshot of the current widths and orientation.
			_memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
					_memoryCache, 
					this, 
					new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE), 
					_portraitWidth, 
					_landscapeWidth, 
					_foliosToCacheInMemory, 
					_highPriorityOrientation);
			_memoryCachePrefetcher.start();
		}
	}
	
	private synchronized void resetDiskPrefetcher() {
		if (_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}
		
		if ((_highPriorityOrientation != null) && 
				(_foliosToCacheOnDisk != null) && 
				!_foliosToCacheOnDisk.isEmpty() && 
				((_portraitWidth > 0) || (_landscapeWidth > 0))) {
			// Same as the memory reset, but uses the disk cache and list with DISK_PRE_CACHE
			// priority.
			_diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
					_diskCache, 
					this, 
					new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE), 
					_portraitWidth, 
					_landscapeWidth, 
					_foliosToCacheOnDisk, 
					_highPriorityOrientation);
			_diskCachePrefetcher.start();
		}
	}
	
	private synchronized void resetBothPrefetchers() {
		resetMemoryPrefetcher();
		resetDiskPrefetcher();
	}
	
	private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
		// Example: with a portrait width of 768, a PORTRAIT descriptor 768 wide matches; a
		// LANDSCAPE descriptor fails while the landscape width is 0, unless its own width is 0.
		if (((descriptor.orientation == Orientation.PORTRAIT) && (descriptor.dimensions.width == _portraitWidth)) ||
				((descriptor.orientation == Orientation.LANDSCAPE) && (descriptor.dimensions.width == _landscapeWidth))) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Caches a bitmap in a cache. Fires a task off to another thread to do this, doesn't wait for it to finish.
	 */
	private synchronized void cacheInBackgroundThread(final RefCountedBitmap refCountedBitmap, 
			final PreviewDescriptor descriptor, final PreviewCache cache) {
		final RefCountedBitmap bitmap = refCountedBitmap;
		// The task holds its own reference; done runs on success, exception or cancellation and
		// releases it, keeping the count balanced.
		bitmap.retain();
		FutureTask<Void> futureTask = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				cache.cachePreview(bitmap, descriptor);
				return null;
			}
		}) {
			@Override
			protected void done() {
				bitmap.release();
			}
			
		};
		_executor.execute(futureTask);
	}
}
