/*
 * Loads one preview bitmap for a descriptor on behalf of a set of request futures, trying the
 * memory cache, then the disk cache, then the remote provider. The first accepted future starts
 * the work. Later additions or removals that change the best priority replace the running load
 * task with one scheduled at the new priority. Each task's listener, run under this object's
 * monitor, either moves from disk to remote, retries an interrupted remote load, or completes.
 * Completion hands the bitmap to every future, dispatches the done signal and clears all state,
 * after which no further futures are accepted.
 */
package com.elrivik.andersen.patternbook.library.preview;

import android.os.Process;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.PrioritizedTaskScheduler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

class RequestFulfiller {
    /**
     * Payload of the done signal; previewBitmap is null when no source produced a bitmap, a load
     * failed, or every request was withdrawn first.
     */
    static public class Result {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    /**
     * Insertion-ordered and duplicate-free, so adding the same future twice is rejected; emptied
     * by cleanUp.
     */
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures;
    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    /**
     * The most recently scheduled load; listeners compare their own task against it to tell
     * whether they have been superseded. Null before work starts and after cleanUp.
     */
    private FutureTask<RefCountedBitmap> _currentTask;
    private State _state;

    public RequestFulfiller(PreviewDescriptor descriptor,
                            PreviewCache memoryCache,
                            PreviewCache diskCache,
                            PreviewProvider previewProvider,
                            PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
                            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
                            SignalFactory signalFactory) {
        _state = State.INITIALIZED;
        _requestFutures = new LinkedHashSet<>();
        _currentTask = null;
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = previewProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    public synchronized boolean addRequestFuture(FolioPreviewProvider.RequestFuture future) {
        boolean success;
        // Taken before the add so the new future is compared with the priorities already being
        // served.
        PreviewLoadPriority previousPriority = getHighestRequestPriority();
        // Once DONE the fulfiller never restarts, so late futures and duplicates are refused and
        // the caller must handle the false result.
        if (_state == State.DONE || !_requestFutures.add(future)) {
            success = false;
        } else if (_requestFutures.size() == 1) {
            // When we get the first future, kick off the work.
            beginWork();
            success = true;
        } else {
            // When we get additional futures, only update the task if
            // the new future has higher priority.
            if (previousPriority != null && future.getPriority().compareTo(previousPriority) < 0) {
                updateCurrentLoadTask();
            }

            success = true;
        }

        return success;
    }

    public void removeRequestFuture(FolioPreviewProvider.RequestFuture future) {
        synchronized (this) {
            if (_state != State.DONE) {
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor, future.getPriority().toString());

                if (_requestFutures.remove(future)) {
                    // We can get one of two things here:
                    //   1. The removed priority is >= the new highest priority.
                    //      For this case, we can do nothing.
                    //   2. The removed priority is < the new highest priority.
                    //      For this case, we'll want to swap out to the next priority level.
                    PreviewLoadPriority newPriority = getHighestRequestPriority();
                    if (newPriority == null) {
                        if (_requestFutures.size() != 0) {
                            throw new IllegalStateException("Couldn't find next priority, yet there are outstanding requests!");
                        } else {
                            // With the last future withdrawn, completing with null still fires the
                            // done signal and cleanUp cancels any running task.
                            handleCompletion(null);
                        }
                    } else {
                        // The removed future was more urgent than all remaining ones, so the task
                        // is running at a priority no one needs any more; reschedule at
                        // newPriority.
                        if (future.getPriority().compareTo(newPriority) < 0) {
                            updateCurrentLoadTask();
                        }
                    }
                }
            }
        }
    }

    public PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    public Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    private enum State {
        INITIALIZED,
        LOADING_FROM_DISK,
        LOADING_REMOTE_RESOURCE,
        DONE
    }

    /**
     * Returns the minimum priority under compareTo, or null when there are no futures.
     */
    private synchronized PreviewLoadPriority getHighestRequestPriority() {
        PreviewLoadPriority best = null;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            PreviewLoadPriority priority = future.getPriority();
            if (best == null || priority.compareTo(best) < 0) {
                best = priority;
            }
        }
        return best;
    }

    private synchronized void beginWork() {
        // Guards against starting a second pipeline if work already has a task.
        if (_currentTask == null) {
            // First check the memory cache. If we have the bitmap, we can jump directly there.
            RefCountedBitmap memoryBitmap;
            try {
                memoryBitmap = _memoryCache.getPreview(_descriptor);
            } catch (InterruptedException e) {
                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Retrieval from the memory cache isn't expected to be interruptable!");
                // An interrupted memory lookup is treated as a miss, falling through to the disk
                // load.
                memoryBitmap = null;
            }

            if (memoryBitmap != null) {
                // We have the bitmap, we can finish!
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.", Process.myTid(), _descriptor);
                // handleCompletion releases one reference after dispatching, so this retain keeps
                // that release from consuming a reference held by the memory cache.
                memoryBitmap.retain();
                handleCompletion(memoryBitmap);
            } else {
                _state = State.LOADING_FROM_DISK;
                updateCurrentLoadTask();
            }
        }
    }

    private synchronized void updateCurrentLoadTask() {
        PreviewProvider provider;
        PrioritizedTaskScheduler<PreviewLoadPriority> scheduler;
        // The state picks the source; calling this while INITIALIZED or DONE throws.
        if (_state == State.LOADING_FROM_DISK) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.", Process.myTid(), _descriptor);
            // If we were loading from disk but now we have a new highest priority, update the work.
            provider = _diskCache;
            scheduler = _diskLoadScheduler;
        } else if (_state == State.LOADING_REMOTE_RESOURCE) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.", Process.myTid(), _descriptor);
            // If we were loading from the remote resource but now we have a new highest priority, update the work.
            provider = _remoteProvider;
            scheduler = _remoteLoadScheduler;
        } else {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        // Holds the callable's bitmap so the listener can still release it when the task is
        // cancelled or superseded, cases where task.get() cannot be used to reach the result.
        final AtomicReference<RefCountedBitmap> bitmap = new AtomicReference<>(null);
        final PreviewProvider taskProvider = provider;
        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
            @Override
            public RefCountedBitmap call() throws Exception {
                bitmap.set(taskProvider.getPreview(_descriptor));
                return bitmap.get();
            }
        });
        // With directExecutor the listener runs on whichever thread finishes or cancels the task,
        // or immediately if it is already done; it locks the outer object because it reads and
        // changes the shared state.
        task.addListener(new Runnable() {
            @Override
            public void run() {
                synchronized (RequestFulfiller.this) {
                    if (task.isCancelled()) {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task [%s] about to be cancelled.", Process.myTid(), _descriptor, System.identityHashCode(this));
                        // getAndSet(null) makes sure the bitmap is released at most once, even if
                        // the value is read again.
                        RefCountedBitmap unused = bitmap.getAndSet(null);
                        if (unused != null) {
                            unused.release();
                        }
                        // Cancellations made by updateCurrentLoadTask never get past this check,
                        // because _currentTask already points at the replacement before the old
                        // task is cancelled.
                        if (_currentTask == task) {
                            if (_requestFutures.size() > 0) {
                                // If the work was cancelled, but there are still futures, we need to schedule something else.
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted but futures still exist.", Process.myTid(), _descriptor);
                                updateCurrentLoadTask();
                            } else {
                                // If the task was cancelled and there are no more futures, mark this as done.
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted and no more futures.", Process.myTid(), _descriptor);
                                handleCompletion(null);
                            }
                        }
                    } else if (_currentTask != task || _state == State.DONE) {
                        // This task is no longer current; drop whatever it produced.
                        RefCountedBitmap stale = bitmap.getAndSet(null);
                        if (stale != null) {
                            stale.release();
                        }
                    } else {
                        RefCountedBitmap bitmap;
                        try {
                            // Failures thrown by the provider reach here wrapped, which is why the
                            // interrupt test below looks at the cause.
                            bitmap = task.get();
                        } catch (Exception e) {
                            // Retries only interrupted remote loads that were not cancelled and
                            // still have requesters; disk failures and other remote errors
                            // complete with null.
                            if (e.getCause() instanceof InterruptedException && !task.isCancelled() && _state == State.LOADING_REMOTE_RESOURCE && _requestFutures.size() > 0) {
                                // Retry if the remote load was interrupted but not cancelled and
                                // there are still pending futures.
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.", Process.myTid(), _descriptor);
                                updateCurrentLoadTask();
                                return;
                            }

                            // Treat the exception as a case where a bitmap will not be found.
                            bitmap = null;
                        }

                        // Unless a disk load found nothing, finish up with what we have.
                        if (bitmap != null || _state != State.LOADING_FROM_DISK) {
                            // A null result in the remote state still completes, giving every
                            // future null.
                            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]", Process.myTid(), _descriptor, System.identityHashCode(bitmap), _state);
                            handleCompletion(bitmap);
                        } else {
                            // A disk miss moves to the remote source; the new task is scheduled at
                            // the current best priority.
                            _state = State.LOADING_REMOTE_RESOURCE;
                            updateCurrentLoadTask();
                        }
                    }
                }
            }
        }, MoreExecutors.directExecutor());

        // Every task is scheduled at the most urgent priority among the futures present at that
        // moment.
        PreviewLoadPriority highestRequestPriority = getHighestRequestPriority();
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]", Process.myTid(), _descriptor, System.identityHashCode(task));
        scheduler.schedule(task, highestRequestPriority);

        // The previous task is cancelled only after the new one has been scheduled.
        FutureTask<RefCountedBitmap> currentTask = _currentTask;
        // Assigned before cancelling so the old task's listener, which may run synchronously
        // inside cancel, sees itself as superseded and does not reschedule.
        _currentTask = task;
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]", Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
        if (currentTask != null) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]", Process.myTid(), _descriptor, System.identityHashCode(currentTask));
            currentTask.cancel(true);
        }
    }

    /**
     * On entry this method owns one reference to bitmap, either the provider's result or the
     * retain made for a memory hit, and gives it up after dispatch, so anything keeping the bitmap
     * beyond dispatch needs its own reference. Every future receives the same bitmap, possibly
     * null.
     */
    private synchronized void handleCompletion(RefCountedBitmap bitmap) {
        _state = State.DONE;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].", Process.myTid(), _descriptor, System.identityHashCode(bitmap), System.identityHashCode(future));
            future.setFinalResult(bitmap);
        }

        // Make sure we dispatch the done signal before potentially releasing our reference to the bitmap.
        _doneSignal.dispatch(new Result(this, bitmap));

        if (bitmap != null) {
            bitmap.release();
        }


        // Clears the futures and cancels any running task; the DONE state set above makes later
        // adds and removes no-ops.
        cleanUp();
    }

    private synchronized void cleanUp() {
        // Cleared first so that a cancel listener running inside the cancel call finds no futures
        // left to reschedule for.
        _requestFutures.clear();
        if (_currentTask != null) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]", Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
            _currentTask.cancel(true);
            _currentTask = null;
        }
    }
}
