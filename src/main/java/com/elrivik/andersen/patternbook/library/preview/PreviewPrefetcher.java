/*
 * Prefetches previews for a list of folios into a cache as a chain of asynchronous steps. It trims
 * the cache to the list, searches for the next descriptor that is not cached, submits its load to
 * the FolioPreviewProvider, stores the result, and then searches again. Each step schedules the
 * next from its completion callback. The folios are walked first in the starting orientation and
 * then once in the other, and an orientation whose width is not positive is skipped. The done
 * signal fires when the search finds nothing left, fails, or when a step's future is cancelled.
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

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class PreviewPrefetcher {

    private final FolioPreviewProvider _previewProvider;

    /**
     * cancel() writes this without the lock; volatile lets the scheduling methods see the change
     * on other threads.
     */
    private volatile boolean _cancelled;

    /**
     * Stays true until the walk switches to the second orientation, so that switch happens at most
     * once.
     */
    private boolean _shouldCacheOtherOrientation;

    private final int _portraitWidth;

    private final int _landscapeWidth;

    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    private final PreviewCache _cache;

    /**
     * The folios to prefetch. The same collection is passed to trimCache as the folios to keep.
     */
    private final Collection<Folio> _foliosToCache;

    /**
     * Walks _foliosToCache for the current orientation and is replaced by a fresh iterator when
     * the orientation switches.
     */
    private Iterator<Folio> _folioIterator;

    private Orientation _currentOrientationToFetch;

    private final SignalFactory.SignalImpl<Void> _doneSignal;

    BackgroundExecutor _executor;

    PreviewPrefetcher(PreviewCache cache, FolioPreviewProvider provider, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
            int portraitWidth, int landscapeWidth, List<Folio> foliosToCache, Orientation orientationToStartWith, SignalFactory signalFactory,
            BackgroundExecutor executor)
    {
        _cancelled = false;
        _cache = cache;
        _previewProvider = provider;
        _loadPriorityGenerator = loadPriorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _foliosToCache = foliosToCache;
        _currentOrientationToFetch = orientationToStartWith;
        _doneSignal = signalFactory.createSignal();
        _executor = executor;
        _shouldCacheOtherOrientation = true;
        _folioIterator = foliosToCache.iterator();
    }

    /**
     * Throws once cancel() has been called. Otherwise the chain begins with a trim on the
     * executor, and the trim's completion schedules the first descriptor search.
     */
    public synchronized void start() {
        if (!_cancelled) {

            Callable<Void> trimTaskCallable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _cache.trimCache(_foliosToCache);
                    return null;
                }
            };

            FutureTask<Void> trimTask = new FutureTask<Void>(trimTaskCallable) {
                @Override
                protected void done() {
                    super.done();

                    // A trim that threw still continues the chain; only cancellation of this
                    // future ends it here.
                    if (!this.isCancelled()) {
                        scheduleGetNextPreviewTask();
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            };

            /*
             * Trims the cache. Could potentially be slow.
             */
            _executor.execute(trimTask);

        } else {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }
    }

    public void cancel() {
        _cancelled = true;
    }

    private synchronized boolean hasNextDescriptor() {

        // Example: with portrait width 200 and landscape width 0, starting in PORTRAIT visits
        // every folio in portrait, then the second clause fails on the zero width and the walk
        // ends. Starting in LANDSCAPE with the same widths, the first clause fails at once and the
        // second allows the switch to portrait.
        return _folioIterator.hasNext() && getCurrentWidth() > 0 ||
                (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0);
    }

    private synchronized PreviewDescriptor getNextDescriptor() {

        PreviewDescriptor descriptor;

        if (_folioIterator.hasNext() && getCurrentWidth() > 0) {

            Folio folioToPrefetchPreviewFor = _folioIterator.next();
            descriptor = new PreviewDescriptor(folioToPrefetchPreviewFor, _currentOrientationToFetch, getCurrentWidth());

        } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
            // After the switch the flag is false, the list is not empty and the new current width
            // is positive. The recursive call therefore takes the first branch and recurses at
            // most once.
            switchToOtherOrientation();
            descriptor = getNextDescriptor();

        } else {
            // Null when nothing is left; the search loop calls hasNextDescriptor first.
            descriptor = null;
        }

        return descriptor;
    }

    private synchronized void scheduleGetNextPreviewTask() {

        if (!_cancelled) {

            /*
             * Callable that will return the next preview descriptor that hasn't been cached yet, so that this search
             * is done not on the main thread.
             */
            Callable<PreviewDescriptor> taskCallable = new Callable<PreviewDescriptor>() {
                @Override
                public PreviewDescriptor call() throws Exception {
                    PreviewDescriptor toReturn = null;
                    // Thread.interrupted() also clears the interrupt flag. An interrupt ends the
                    // search with null, which done() treats as finished.
                    while (hasNextDescriptor() && !Thread.interrupted()) {
                        PreviewDescriptor nextDescriptor = getNextDescriptor();
                        // Descriptors already cached are skipped, and the loop keeps advancing the
                        // iterator until it finds one that is not cached.
                        if (!_cache.isCached(nextDescriptor)) {
                            toReturn = nextDescriptor;
                            break;
                        }
                    }

                    return toReturn;
                }
            };

            FutureTask<PreviewDescriptor> previewFuture = new FutureTask<PreviewDescriptor>(taskCallable) {

                /**
                 * If we found a descriptor that should be cached, schedule the load, otherwise, be finished.
                 */
                @Override
                protected void done() {
                    super.done();
                    // Runs under the prefetcher's lock, the same one held by the scheduling
                    // methods and the descriptor walk.
                    synchronized (PreviewPrefetcher.this) {
                        if (!isCancelled()) {
                            PreviewDescriptor descriptor;
                            try {
                                // The task has already completed, so get() returns at once. An
                                // exception thrown by the search arrives here wrapped and ends the
                                // prefetch.
                                descriptor = this.get();
                            } catch (Exception e) {
                                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e,
                                        "Exception while getting next descriptor! Precaching will stop prematurely.");
                                descriptor = null;
                            }

                            if (descriptor != null) {
                                scheduleLoadTask(descriptor);
                            } else {
                                // done!
                                _doneSignal.dispatch(null);
                            }
                        } else {
                            // Cancelled, so we are ready for the next precaching session.
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            };

            _executor.execute(previewFuture);
        }
    }

    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {

        if (!_cancelled) {
            // Each load takes the generator's next priority, so later prefetch loads compare after
            // earlier ones with the same load reason.
            FolioPreviewProvider.RequestFuture previewFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
            // The shared handler is attached before submit, so it is in place before the request
            // can complete.
            previewFuture.getDoneSignal().add(_loadDoneHandler);

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);

            _previewProvider.submit(previewFuture);
        }
    }

    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {

        if (!_cancelled) {
            // The bitmap is retained while the cache task is pending and released in done() after
            // cachePreview, which takes its own retain when it stores the bitmap.
            bitmap.retain();

            Callable<Void> cacheCallable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _cache.cachePreview(bitmap, descriptor);
                    return null;
                }
            };

            FutureTask<Void> cacheTask = new FutureTask<Void>(cacheCallable) {
                @Override
                protected void done() {

                    super.done();

                    bitmap.release();

                    // A failure inside cachePreview does not stop the chain; only cancellation
                    // does.
                    if (!isCancelled()) {
                        scheduleGetNextPreviewTask();
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            };

            _executor.execute(cacheTask);
        }
    }

    /**
     * Handler that triggers the next step in precaching previews.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {

        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture requestFuture) {

            // Detaches from the finished request's signal. The same handler instance is added
            // again to each new request in scheduleLoadTask.
            requestFuture.getDoneSignal().remove(this);

            if (!requestFuture.isCancelled()) {
                RefCountedBitmap bitmap;
                try {
                    bitmap = requestFuture.get();
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", requestFuture.getDescriptor());
                    bitmap = null;
                } catch (ExecutionException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", requestFuture.getDescriptor());
                    bitmap = null;
                }

                // A null result, including a failed or interrupted load, skips caching and moves
                // on to the next folio.
                if (bitmap == null) {
                    // Prefetch failed, but we can try the next file.
                    scheduleGetNextPreviewTask();
                } else {
                    scheduleCacheTask(bitmap, requestFuture.getDescriptor());
                }
            } else {
                // Cancelled, so we are ready for the next precaching session.
                _doneSignal.dispatch(null);
            }
        }
    };

    private int getCurrentWidth() {
        // Any orientation other than PORTRAIT uses the landscape width.
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth;
    }

    private void switchToOtherOrientation() {
        if (!_shouldCacheOtherOrientation) {
            throw new IllegalStateException("Should not cache other orientation!");
        }
        // The caller holds the lock. The walk restarts from the first folio in the opposite
        // orientation, and the flag is cleared so no further switch occurs.
        _currentOrientationToFetch = _currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        _folioIterator = _foliosToCache.iterator();
        _shouldCacheOtherOrientation = false;
    }
}
