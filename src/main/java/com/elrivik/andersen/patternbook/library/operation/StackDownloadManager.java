/*
 * Runs folio downloads one at a time from a deque whose head is the active download, and shows
 * that download's progress in a single status-bar notification or, for one marketplace, in
 * progress broadcasts. Callers hand downloads to monitor. A newly active download is pushed to the
 * front and the previous head is paused, while the done handler pops the head and starts the next
 * entry that can run. Three signal handlers are attached only to the download being run, and every
 * queue change happens under the deque's lock. Activity lifecycle callbacks track the resumed
 * activity so that a finished or viewable folio is auto-opened only from the library screen.
 */
package com.elrivik.andersen.patternbook.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.elrivik.andersen.patternbook.LibraryActivity;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.library.FolioOpenController;
import com.elrivik.andersen.patternbook.library.model.Marketplace;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.NotificationHelper;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager {
    private final static DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;

    @Inject BackgroundExecutor _executor;
    @Inject FolioOpenController _folioOpenController;
    @Inject NotificationHelper _notificationHelper;
    @Inject FolioPreviewProvider _folioPreviewProvider;
    @Inject BitmapFactory _bitmapFactory;
    @Inject SettingsService _settingsService;

    /**
     * One builder is reused for notification id 0 and replaced in monitor whenever a download
     * becomes active; the handlers use it without a null check, so monitor must run before any of
     * their events arrive.
     */
    private Notification.Builder _notificationBuilder = null;
    /**
     * Last per-mille value (0 to 1000) posted to the notification; -1 means nothing has been
     * posted yet, so the first value always differs from it.
     */
    private int _notificationProgress = -1;
    /**
     * Folio whose download the notification shows; it is compared by reference to decide when to
     * cancel or retitle the notification.
     */
    private Folio _notificationFolio = null;
    private Context _context = null;
    private Resources _resources;

    /**
     * Downloads in priority order: the head is the one running and the rest wait. All access is
     * guarded by synchronizing on the deque itself.
     */
    private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
    /**
     * Owner of the download most recently pushed to the front; only it may be auto-opened, and
     * resuming or pausing any activity clears it.
     */
    private OperationOwner _mostRecentlyDownloaded = null;
    /**
     * Activity currently resumed, or null between a pause and the next resume.
     */
    private Activity _currentActivity = null;

    /**
     * Attached to the owning folio's change signal while its download runs; a change to the
     * isViewable property tries to auto-open that folio before the download has finished.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        public void onDispatch(List<PropertyChange<Folio>> signaledChanges) {
            for (PropertyChange<Folio> change : signaledChanges) {
                if (change.getPropertyName().equals("isViewable")) {
                    final Folio viewableFolio = change.getChangedObject();
                    DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", viewableFolio);
                    tryOpenFolio(viewableFolio);
                }
            }
        }
    };

    /**
     * Runs when the running download finishes in any state: it updates the notification, logs,
     * advances the queue and, on completion, tries to auto-open the folio.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @SuppressLint("NewApi")
        public void onDispatch(Operation<FolioDownloadProgress> downloadOperation) {
            final OperationState state = downloadOperation.getState();
            final Throwable throwable = downloadOperation.getThrowable();
            BaseFolioDownload<?> download = ((BaseFolioDownload<?>) downloadOperation);
            final String folioName = download.getFolioName();

            // On success the ongoing progress notification becomes a dismissible one whose tap
            // opens the reader with the folio id. In the broadcast marketplace only a broadcast at
            // full progress 1000 (sent as 100.0) goes out.
            if (downloadOperation.getState().equals(OperationState.COMPLETED)) {
                final Folio folio = (Folio) downloadOperation.getOwner();
                if(!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)){
                    final Intent openFolio = new Intent(_context, FolioActivity.class);
                    openFolio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    openFolio.putExtra("folioId", folio.getId());
                    _notificationBuilder.setSmallIcon(R.drawable.ic_dl_check);
                    _notificationBuilder.setContentText(_resources.getString(R.string.library_list_item_popup_download_complete_notification));
                    // Removes the progress bar
                    _notificationBuilder.setProgress(0,0,false);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setOngoing(false);
                    _notificationBuilder.setTicker(_resources.getString(R.string.library_list_item_popup_download_complete_notification));
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, openFolio, PendingIntent.FLAG_UPDATE_CURRENT));
                    _notificationBuilder.setAutoCancel(true);
                    // Notification.Builder.build() exists from API 16; older releases use
                    // getNotification().
                    if (android.os.Build.VERSION.SDK_INT >= 16) {
                        _notificationHelper.managerNotify(0, _notificationBuilder.build());
                    }else{
                        _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                    }

                }
                sendSamsungBroadcast((BaseFolioDownload) downloadOperation,1000);
            }else {// cancel notification
                // Cancelled or failed: remove the notification and report the last posted progress
                // in the broadcast.
                _notificationHelper.managerCancel(0);
                sendSamsungBroadcast((BaseFolioDownload) downloadOperation,_notificationProgress);
            }

            if (throwable == null) {
                DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            } else {
                DpsLog.d(LOG_CAT, throwable, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            }


            // Only the head may advance the queue; a finished download that was already moved off
            // the head leaves the deque untouched.
            synchronized (_downloadDeque) {
                if (downloadOperation.equals(_downloadDeque.peek())) {
                    // Remove the completed download from the queue and cancel the handlers for it
                    BaseFolioDownload<?> completedFolio = _downloadDeque.poll();
                    // After this, the loop below starts the new head. If it cannot start, poll
                    // removes it and the next one is tried, until one starts or the deque is
                    // empty: internalStart(null) returns false and poll returns null, which ends
                    // the loop. A cancelled entry counts as started and stays at the head.
                    removeSignalHandlers(completedFolio);

                    while (!internalStart(_downloadDeque.peek()) && _downloadDeque.poll() != null){};
                }
            }

            // Auto-open runs after the queue lock is released, and tryOpenFolio still opens only
            // the latest front download while the library screen is showing.
            if (state.equals(OperationState.COMPLETED)) {
                final Folio folio = (Folio) downloadOperation.getOwner();
                DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
                tryOpenFolio(folio);
            }
        }
    };

    /**
     * Turns byte counts into per-mille progress and refreshes the notification only when that
     * integer changes. _lastProgress lives in this single handler instance, so every download
     * shares it and it is not reset when the next one starts.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        private int _lastProgress = -1;
        public void onDispatch(Operation<FolioDownloadProgress> progressOperation) {
            final FolioDownloadProgress progress = progressOperation.getProgress();
            // Example: 512 of 2048 bytes gives 512*1000/2048 = 250, shown below as 250/10 = 25%. A
            // total of zero gives NaN or infinity, which the int cast turns into 0 or
            // Integer.MAX_VALUE; sendNotification clamps the bar to 1000.
            double dProgress = (double)progress.getBytesDownloaded() * 1000 / progress.getTotalBytes();
            final int newProgress = (int)dProgress;
            final boolean changed = newProgress != _lastProgress;
            if (changed) {
                _lastProgress = newProgress;

                final Folio folio = (Folio) progressOperation.getOwner();
                // Once the folio is viewable, the text changes and tapping opens the reader while
                // the download continues; otherwise the progress look from monitor is restored.
                if (folio != null && folio.isViewable()) {
                    final Intent openFolio = new Intent(_context, FolioActivity.class);
                    openFolio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    openFolio.putExtra("folioId", folio.getId());

                    _notificationBuilder.setTicker(_resources.getString(R.string.library_list_item_popup_download_notification_2));
                    _notificationBuilder.setContentText(_resources.getString(R.string.library_list_item_popup_download_notification_2));
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, openFolio, PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.library_list_item_popup_download_progress_notification));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.ic_system_bar_download_icon);
                }

                // Integer division shows whole percent, for example 999 per-mille shows 99%. The
                // bar is indeterminate while the download state comes before DOWNLOADING.
                _notificationBuilder.setContentInfo(newProgress / 10+"%");
                sendNotification((Folio) progressOperation.getOwner(), newProgress, progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
            }
        }
    };

    /**
     * Follows state changes of every monitored download, not only the head. A download that
     * becomes active while another is at the head takes over: the head is paused, the new one is
     * moved to the front with handlers attached, and it becomes the auto-open candidate. Once a
     * download is done, the handler unregisters itself.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        public void onDispatch(Operation<FolioDownloadProgress> downloadOperation) {
            if (downloadOperation.isDone()) {
                downloadOperation.getStateChangeSignal().remove(_stateChangeHandler);
            } else {
                final OperationState state = downloadOperation.getState();
                final String folioName = ((BaseFolioDownload<?>) downloadOperation).getFolioName();
                if (downloadOperation.isActive()) {
                    synchronized (_downloadDeque) {
                        // Remember the current head download so it can be paused if another one takes over
                        BaseFolioDownload<?> currentDownload = _downloadDeque.peek();

                        if (downloadOperation.equals(_downloadDeque.peek())) {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                        } else {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
                            // Move higher priority download to the front of the queue
                            internalPause(currentDownload);
                            // Removing it before addFirst keeps a download from being queued
                            // twice.
                            if (_downloadDeque.contains((BaseFolioDownload<?>) downloadOperation)) {
                                _downloadDeque.remove((BaseFolioDownload<?>) downloadOperation);
                            }
                            _downloadDeque.addFirst((BaseFolioDownload<?>) downloadOperation);
                            addSignalHandlers((BaseFolioDownload<?>) downloadOperation);
                            _mostRecentlyDownloaded = downloadOperation.getOwner();
                        }
                    }
                } else if (downloadOperation.isPaused()) {
                    DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                    // A pause clears the notification only when the paused download is the one
                    // being shown.
                    if (_notificationFolio == downloadOperation.getOwner()) {
                        _notificationHelper.managerCancel(0);
                        sendSamsungBroadcast((BaseFolioDownload) downloadOperation,_notificationProgress);
                    }
                }
            }
        }
    };

    /**
     * Dependencies and lifecycle registration come first. The starting activity is read from
     * MainApplication, since registration only reports resumes that happen later.
     */
    @Inject
    public StackDownloadManager(Context context) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        ((MainApplication) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        _currentActivity = MainApplication.getCurrentActivity();
        _resources = context.getResources();
        _context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        // Written under the deque lock because the state-change handler reads and writes the same
        // fields under it. Clearing the candidate on every resume or pause means only a download
        // that takes the front while one activity stays resumed can open itself.
        synchronized (_downloadDeque) {
            _currentActivity = activity;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (_downloadDeque) {
            _currentActivity = null;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    /**
     * Opens only when the folio is the latest front download, the library screen is resumed, the
     * controller allows auto-open, and the folio's current operation id starts with Native-.
     * Clearing the candidate first keeps a second trigger, such as viewable and then completed,
     * from opening it again.
     */
    private void tryOpenFolio(Folio folio) {
        if (folio.equals(_mostRecentlyDownloaded) && _currentActivity instanceof LibraryActivity) {
            if (_folioOpenController.canAutoOpenFolio(folio) && isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {
                // Clear most recently downloaded directly before opening the Folio
                _mostRecentlyDownloaded = null;
                _folioOpenController.openFolio(folio);
            }
        }
    }

    private boolean isOperationStartedFromNative(Operation<?> operation) {
        // A null operation or a null id counts as not native.
        return operation != null && operation.getId() != null && operation.getId().startsWith("Native-");
    }

    /**
     * Marks the download as paused by another download and detaches its handlers before pausing
     * it, so no late event from it touches the notification or the queue. Returns false for null
     * or when pause() fails.
     */
    private boolean internalPause(BaseFolioDownload<?> downloadOperation) {
        boolean paused = false;
        if (downloadOperation != null) {
            downloadOperation.trackPausedByAnotherDownload();
            removeSignalHandlers(downloadOperation);
            paused = downloadOperation.pause();
        }

        return paused;
    }

    /**
     * Attaches handlers before acting so no event is missed, then resumes a paused download,
     * leaves a cancelled one alone but returns true, or starts a fresh one on the background
     * executor. Handlers are detached again if it did not start; null returns false.
     */
    private boolean internalStart(BaseFolioDownload<?> downloadOperation) {
        boolean started = false;
        if (downloadOperation != null) {
            addSignalHandlers(downloadOperation);

            if (downloadOperation.isPaused()) {
                started = downloadOperation.resume();
            } else if (downloadOperation.isCancelled()) {
                // Treat a cancelled download as started, but do not attempt to start it
                started = true;
            } else {
                try {
                    downloadOperation.start(_executor);
                    started = true;
                } catch (Operation.DoubleStartException ex) {
                    DpsLog.w(LOG_CAT, ex, "Unexpected double start");
                }
            }

            if (!started) {
                removeSignalHandlers(downloadOperation);
            }
        }

        return started;
    }

    /**
     * The change handler goes on the owner, so the owner must be a Folio.
     */
    private void addSignalHandlers(BaseFolioDownload<?> download) {
        download.getWorkDoneSignal().add(_doneHandler);
        download.getProgressSignal().add(_progressHandler);
        ((Folio)download.getOwner()).getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers(BaseFolioDownload<?> download) {
        download.getWorkDoneSignal().remove(_doneHandler);
        download.getProgressSignal().remove(_progressHandler);
        ((Folio)download.getOwner()).getChangedSignal().remove(_changeHandler);
    }

    /**
     * Entry point for each download; finished ones are ignored. Every other download gets the
     * state-change handler so that a waiting one can take over later. An active download takes
     * over now: the head is paused, a fresh notification is built and posted with the current
     * progress, and the download is pushed to the front with handlers and becomes the auto-open
     * candidate.
     */
    @Override
    public void monitor(BaseFolioDownload<?> download) {
        if (!download.isDone()) {
            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", download.getState(), download.getFolioName());

            download.getStateChangeSignal().add(_stateChangeHandler);
            if (download.isActive()) {
                synchronized (_downloadDeque) {
                    // Pause the download currently at the head of the deque
                    internalPause(_downloadDeque.peek());

                    // Set up notification ui
                    _notificationProgress = -1;

                    final Folio folio = download.getFolio();

                    _notificationFolio = folio;
                    _notificationBuilder = _notificationHelper.getNewBuilder();
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.library_list_item_popup_download_progress_notification));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.ic_system_bar_download_icon);

                    sendNotification(folio, (int)(download.getProgress().getBytesDownloaded() * 1000.0/download.getProgress().getTotalBytes()), download.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());

                    _downloadDeque.addFirst(download);
                    addSignalHandlers(download);
                    _mostRecentlyDownloaded = download.getOwner();
                }
            }
        }
    }

    @Override
    public void informOfArchive(Folio folio) {
        // Removes the notification only when the archived folio is the one it shows.
        if (folio == _notificationFolio) {
            _notificationHelper.managerCancel(0);
        }
    }

    @Override
    public void clearDownloadQueueExceptTop() {
        synchronized (_downloadDeque) {
            // Drops waiting entries from the tail until only the head is left; first and last are
            // compared by reference, so with one element they are the same object. An empty deque
            // is left as it is. Removed downloads are only detached, not paused.
            while (_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast()) {
                removeSignalHandlers(_downloadDeque.removeLast());
            }
        }
    }

    /**
     * Synchronized on the manager, which is a different lock from the deque. Repeats of the last
     * posted value are skipped, and progress for a different folio retitles the notification.
     */
    @SuppressLint("NewApi")
    private synchronized void sendNotification(Folio folio, int progress, boolean indeterminate) {
        if (progress != _notificationProgress) {
            if (_notificationFolio != folio) {
                _notificationFolio = folio;
                _notificationBuilder.setContentTitle(folio.getMagazineTitle()+" "+folio.getFolioNumber());
            }
            // In the broadcast marketplace nothing is posted and _notificationProgress is not
            // updated. Otherwise the bar is clamped to 0..1000, for example -5 becomes 0 and 1200
            // becomes 1000.
            if(!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
                _notificationProgress = progress;
                _notificationBuilder.setProgress(1000, Math.min(1000, Math.max(0, progress)), indeterminate);
                _notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.ic_android_notification_icon));
                if (Build.VERSION.SDK_INT >= 16) {
                    _notificationHelper.managerNotify(0, _notificationBuilder.build());
                }else{
                    _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                }

            }
            // The broadcast uses the folio's current state-changing operation, and
            // sendSamsungBroadcast ignores a null one.
            sendSamsungBroadcast((BaseFolioDownload) _notificationFolio.getCurrentStateChangingOperation(),progress);
        }
    }



    /**
     * Broadcasts only in that marketplace and only for a non-null download; per-mille progress is
     * sent as a percent double, for example 250 becomes 25.0.
     */
    private synchronized void sendSamsungBroadcast(BaseFolioDownload download, int progress){
        if (download != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG) ) {
            final Folio folio = download.getFolio();
            final Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
            intent.putExtra("productId", folio.getProductId());
            intent.putExtra("state", download.getState().toString());
            intent.putExtra("progress", (double)progress/10);
            final Context context = MainApplication.getAppContext();
            context.sendBroadcast(intent);
        }
    }
}
