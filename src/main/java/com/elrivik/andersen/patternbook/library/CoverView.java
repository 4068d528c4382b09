/*
 * Shows one folio as a library cover tile: a preview image with a progress bar and stage badge,
 * and below it a label area holding a title, a detail line and an overflow button. setFolio
 * subscribes to the folio's change signal and to the signals of its current download or archive
 * operation. Those handlers hand UI changes to named Runnables through postIfAttached, which
 * queues them until the view is attached to a window. Once both a folio and a cover width are set,
 * a preview bitmap is requested from FolioPreviewProvider, retained while held, shown by a posted
 * task, and cancelled and released by clearPreview. Taps resume, open, update, download or
 * purchase the folio depending on its state, and the overflow menu archives it or cancels its
 * download.
 */
package com.elrivik.andersen.patternbook.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload;
import com.elrivik.andersen.patternbook.library.operation.DownloadManager;
import com.elrivik.andersen.patternbook.library.operation.FolioArchive;
import com.elrivik.andersen.patternbook.library.operation.FolioDownload;
import com.elrivik.andersen.patternbook.library.operation.FolioDownloadProgress;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.OperationState;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.library.preview.PreviewDescriptor;
import com.elrivik.andersen.patternbook.library.preview.PreviewLoadPriority;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.purchasing.PurchasingActivity;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.AlertUtils;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.StorageLocation;
import com.elrivik.andersen.patternbook.utils.StorageUtils;
import com.elrivik.andersen.patternbook.utils.UiUtils;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * Implements OnMenuItemClickListener so both lazily built popup menus can route their item clicks
 * to onMenuItemClick on this view.
 */
public class CoverView extends ViewGroup implements PopupMenu.OnMenuItemClickListener {
    /**
     * The injected fields are filled by init through the application graph, so they are null until
     * the constructor has run.
     */
    @Inject DownloadManager _downloadManager;
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject FolioPreviewProvider _folioPreviewProvider;
    @Inject NetworkUtils _networkUtils;
    @Inject SettingsService _settingsService;
    @Inject StorageUtils _storageUtils;
    @Inject AlertUtils _alertUtils;
    @Inject FolioOpenController _folioOpenController;

    /**
     * Context passed to the constructor. The purchase path casts it to PurchasingActivity, so in
     * that case it must be that activity.
     */
    private Context _context;
    private ImageView _imageView;
    private ProgressBar _progressBar;
    private CoverTextView _title;
    private CoverTextView _detail;
    private Folio _folio;
    /**
     * Selector drawable painted over the whole tile to show pressed and focused states; it is
     * sized and drawn by the overrides near the end of the class.
     */
    private Drawable _selector;
    /**
     * When false, the touch listener installed in setFolio consumes touches so the tile cannot be
     * clicked, and drawableStateChanged stops the pressed state reaching the selector. The signal
     * handlers set it as an operation starts, pauses or ends.
     */
    private boolean _selectionEnabled = true;
    private ImageButton _overflowButton;
    /**
     * Both popup menus are created on first use in the overflow click listener and then reused.
     */
    private PopupMenu _menuForDownloading;
    private PopupMenu _menuForInstalled;
    private ImageView _stageBadgeView;


    /**
     * Size of the cover image area in pixels. The measured view is taller by the label size, and a
     * width of 0 means no preview is requested yet.
     */
    private int _coverWidth = 0;
    private int _coverHeight = 0;
    /**
     * Visibility last requested by setFolio. UiUtils.postVisibility applies the change later, so
     * onMeasure reads this field rather than getVisibility().
     */
    private int _visibility;
    /**
     * Guards _loadPreviewFuture, _updatePreviewTask and _previewBitmap, which preview callbacks
     * and UI methods both touch.
     */
    private final Object _previewLoadLock = new Object();
    /**
     * Guards _isAttached so that postIfAttached's choice between posting and queueing cannot
     * interleave with attach or detach.
     */
    private final Object _attachLock = new Object();

    private boolean _isAttached = false;
    private FutureTask<Void> _updatePreviewTask = null;
    private FolioPreviewProvider.RequestFuture _loadPreviewFuture = null;
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private RefCountedBitmap _previewBitmap = null;
    /**
     * Runnables posted while detached wait here and are drained in onAttachedToWindow. A
     * concurrent queue is used because postIfAttached adds under _attachLock while the drain polls
     * without it.
     */
    private Queue<Runnable> _postQueue = new ConcurrentLinkedQueue<>();

    /**
     * Sets title text and size, detail text and colour, and overflow visibility from the folio's
     * state. It is posted after changes and also run directly at the start of onMeasure, so the
     * visibilities it sets are current when children are measured.
     */
    private final Runnable _updateTitleAndDetailRunnable = new Runnable() {
        @Override
        public void run() {
            if(_folio==null)
            {
                return;
            }

            // The TitleDisplayProperty setting picks the title. Only the exact value
            // PublicationName shows the magazine title; any other value, including null, shows the
            // folio number.
            if("PublicationName".equals(_settingsService.getString("TitleDisplayProperty"))) {
                _title.setText(Strings.nullToEmpty(_folio.getMagazineTitle()));
            } else {
                _title.setText(Strings.nullToEmpty(_folio.getFolioNumber()));
            }


            // Four cases in priority order. An active download or archive gets a highlighted
            // detail and the overflow button. An entitled but uninstalled folio gets a dark detail
            // and no button. An installed folio shows the detail only when an update exists.
            // Anything else gets a default detail and no button.
            Operation currentOperation = _folio.getCurrentStateChangingOperation();
            // Any BaseFolioDownload or FolioArchive counts here, paused or failed downloads
            // included.
            boolean isActive = currentOperation instanceof BaseFolioDownload || currentOperation instanceof FolioArchive;

            if(isActive)
            {
                _detail.setText(Strings.nullToEmpty(getDetailString()));
                _title.setTextSize(13);
                _detail.setHighlightColor();
                _detail.setVisibility(VISIBLE);
                _overflowButton.setVisibility(VISIBLE);
                requestLayout();
            }
            else if (!Strings.isNullOrEmpty(_folio.getEntitlementType()) && !_folio.isInstalled()){
                _detail.setText(Strings.nullToEmpty(getDetailString()));
                _title.setTextSize(13);
                _detail.setDarkColor();
                _detail.setVisibility(VISIBLE);
                _overflowButton.setVisibility(INVISIBLE);
            }
            else if(_folio.isInstalled()){
                // Starts from the no-update layout (16-point title, detail gone); the canUpdate
                // branch below then switches to the two-line layout when needed.
                _title.setTextSize(16);
                _detail.setVisibility(GONE);

                if(_folio.canUpdate())
                {
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(13);

                    _detail.setHighlightColor();
                    _detail.setVisibility(VISIBLE);
                }
                else
                {
                    _title.setTextSize(16);
                    _detail.setVisibility(GONE);
                }

                _overflowButton.setVisibility(VISIBLE);
            }
            else
            {
                _detail.setText(Strings.nullToEmpty(getDetailString()));
                _title.setTextSize(13);

                _detail.setDefaultColor();
                _detail.setVisibility(VISIBLE);
                _overflowButton.setVisibility(INVISIBLE);
                requestLayout();
            }
        }
    };

    /**
     * Shows a spinning bar for phases with no byte count, such as an operation just starting or a
     * download past its byte-transfer phase.
     */
    private final Runnable _showIndeterminateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            _progressBar.setIndeterminate(true);
            _progressBar.setVisibility(VISIBLE);
        }
    };

    /**
     * Replaces the current preview with a fresh request, but only once a cover width is known,
     * because the request needs that width.
     */
    private final Runnable _updateCoverRunnable = new Runnable() {
        @Override
        public void run() {
            if (_coverWidth > 0) {
                clearPreview();
                loadPreview();
            }
        }
    };

    /**
     * Shows a determinate bar only when the download is active or has already downloaded bytes, so
     * a paused download that has not started keeps the bar hidden.
     */
    private final Runnable _showDeterminateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            Operation currentOperation = _folio.getCurrentStateChangingOperation();

            if (currentOperation instanceof BaseFolioDownload) {
                BaseFolioDownload download = (BaseFolioDownload) currentOperation;

                if (OperationState.ACTIVE.equals(download.getState()) || ((download.getProgress() != null) && (download.getProgress().getBytesDownloaded() > 0))) {
                    setDeterminateProgress();
                    _progressBar.setVisibility(VISIBLE);
                }
            }
        }
    };

    /**
     * Resets progress to 0 as well as hiding the bar, so the next download starts from empty.
     */
    private final Runnable _hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            _progressBar.setVisibility(INVISIBLE);
            _progressBar.setProgress(0);
        }
    };

    /**
     * Freezes the bar at the download's current per-mille value and swaps in the disabled
     * drawable. It is used for paused and non-terminally failed downloads.
     */
    private final Runnable _disableProgressRunnable = new Runnable() {
        @Override
        public void run() {
            Operation currentOperation = _folio.getCurrentStateChangingOperation();

            if (currentOperation instanceof BaseFolioDownload) {
                FolioDownloadProgress progress = (FolioDownloadProgress) currentOperation.getProgress();
                int normalizedProgress = normalizeProgress(progress);

                // Progress values come from normalizeProgress, which scales to 0 to 1000, so the
                // maximum has to match.
                _progressBar.setMax(1000);
                _progressBar.setIndeterminate(false);
                _progressBar.setProgress(normalizedProgress);
                _progressBar.setProgressDrawable(_context.getResources().getDrawable(R.drawable.coverprogress_determinate_disabled));
                _progressBar.setVisibility(VISIBLE);
            }
        }
    };

    private final Runnable _setProgressRunnable = new Runnable() {
        @Override
        public void run() {
            setDeterminateProgress();
        }
    };

    /**
     * The download, update and queue-clearing Runnables are the two callbacks handed to
     * warnUserIfMeteredConnectionBeforeDownload.
     */
    private final Runnable _folioDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            _folio.download();
        }
    };

    private final Runnable _clearDownloadQueueRunnable = new Runnable() {
        @Override
        public void run() {
            _downloadManager.clearDownloadQueueExceptTop();
        }
    };

    private final Runnable _folioUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            _folio.update();
        }
    };

    /**
     * Maps each changed folio property to the UI refresh it needs. A change of current operation
     * also subscribes this view to the new operation's signals and shows an indeterminate bar
     * until real progress arrives.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> obj) {
            for (PropertyChange<Folio> propertyChange : obj)
            {
                String propertyName = propertyChange.getPropertyName();

                // Each branch posts through postIfAttached rather than touching views here,
                // because the UI change has to run via the view's post queue.
                if (propertyName.equals("folioNumber") || propertyChange.getPropertyName().equals("magazineTitle"))
                {
                    postIfAttached(_updateTitleAndDetailRunnable);
                }
                else if(propertyName.equals("isInstalled"))
                {
                    postIfAttached(_updateTitleAndDetailRunnable);
                }
                else if (propertyName.equals("price") || propertyName.equals("entitlementType") || propertyName.equals("isFree"))
                {
                    postIfAttached(_updateTitleAndDetailRunnable);
                }
                else if (propertyName.equals("currentStateChangingOperation"))
                {
                    postIfAttached(_updateTitleAndDetailRunnable);
                    // Reads the folio's current operation after the change; handlers for the
                    // previous operation are not removed in this branch.
                    Operation currentOperation = _folio.getCurrentStateChangingOperation();
                    if (currentOperation instanceof BaseFolioDownload)
                    {
                        ((BaseFolioDownload)currentOperation).getRemovedSignal().add(_downloadCompleteHandler);
                        ((BaseFolioDownload)currentOperation).getProgressSignal().add(_folioProgressHandler);
                        ((BaseFolioDownload)currentOperation).getStateChangeSignal().add(_downloadStateChangeHandler);
                        postIfAttached(_showIndeterminateProgressRunnable);
                        // During a download the tile stays tappable only if the folio is already
                        // viewable, so a partly downloaded but viewable folio can still be opened.
                        _selectionEnabled = _folio.isViewable();
                    }
                    else if (currentOperation instanceof FolioArchive)
                    {
                        ((FolioArchive)currentOperation).getRemovedSignal().add(_archiveDoneHandler);
                        postIfAttached(_showIndeterminateProgressRunnable);
                    }
                }
                else if (propertyName.equals("currentServerVersion") || propertyName.equals("installedVersion"))
                {
                    postIfAttached(_updateTitleAndDetailRunnable);
                }
                else if (propertyName.equals("isViewable"))
                {
                    // Becoming viewable always re-enables taps, which lets an in-progress download
                    // be opened.
                    _selectionEnabled = true;
                }
                // A preview version changed, so reload the preview.
                else if(propertyName.equals("portraitPreviewVersion") || propertyName.equals("landscapePreviewVersion"))
                {
                    postIfAttached(_updateCoverRunnable);
                }
            }
        }
    };

    /**
     * Handles download progress. While bytes are transferring it updates the bar; in later phases
     * other than COMPLETED it switches to indeterminate.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> obj) {
            if (FolioDownloadProgress.State.DOWNLOADING.equals(obj.getProgress().getState())) {
                int normalizedProgress = normalizeProgress(obj.getProgress());
                // Posts only when the whole per-mille value changes, so tiny byte increments cause
                // no UI work.
                if (normalizedProgress != _progressBar.getProgress()) {
                    // Removing any pending copy before posting again means at most one progress
                    // update waits in the queue, and it reads the latest progress when it runs.
                    removeCallbacks(_setProgressRunnable);
                    postIfAttached(_setProgressRunnable);
                }
            }
            // Past the downloading state but not completed yet
            else if ( (obj.getProgress().getState().ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal()) && (!FolioDownloadProgress.State.COMPLETED.equals(obj.getProgress().getState()))) {
                postIfAttached(_showIndeterminateProgressRunnable);
            }
        }
    };

    /**
     * Reacts to download state changes. A finished download that did not fail unsubscribes this
     * handler. A failed one keeps it subscribed, shows the disabled bar and re-enables taps so it
     * can be retried.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> obj) {
            if (obj.isDone())
            {
                if(!obj.getState().equals(OperationState.FAILED)) {
                    obj.getStateChangeSignal().remove(_downloadStateChangeHandler);
                }
                else {
                    postIfAttached(_disableProgressRunnable);
                    _selectionEnabled = true;
                    postIfAttached(_updateTitleAndDetailRunnable);
                }
            }
            else
            {
                // Active means progress can resume, so show activity. Paused freezes the bar in
                // its disabled look and allows taps, which resume the download through the click
                // listener.
                if (obj.isActive()) {
                    postIfAttached(_showIndeterminateProgressRunnable);
                    _selectionEnabled = _folio.isViewable();
                } else if (obj.isPaused()) {
                    postIfAttached(_disableProgressRunnable);
                    _selectionEnabled = true;
                }

                postIfAttached(_updateTitleAndDetailRunnable);
            }
        }
    };

    /**
     * Archive completion is one-shot: the handler unsubscribes itself, hides the bar, re-enables
     * taps and refreshes the labels.
     */
    private final Signal.Handler<Operation<Void>> _archiveDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> obj) {
            obj.getRemovedSignal().remove(_archiveDoneHandler);

            postIfAttached(_hideProgressRunnable);
            _selectionEnabled = true;
            postIfAttached(_updateTitleAndDetailRunnable);
        }
    };

    /**
     * Passed to Folio.purchase. After a completed purchase it starts a download, going through the
     * metered-connection warning; failed or cancelled purchases do nothing further.
     */
    private final Signal.Handler<Operation<Void>> _purchaseDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> obj) {
            obj.getRemovedSignal().remove(_purchaseDoneHandler);

            if(OperationState.COMPLETED.equals(obj.getState())) {
                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(_folioDownloadRunnable, _clearDownloadQueueRunnable);
            }
        }
    };

    /**
     * Runs when a download operation is removed. A retryable failure keeps the progress and
     * removal subscriptions and freezes the bar. Any other outcome hides the bar and drops both
     * subscriptions.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> obj) {
            if ((obj.getState() == OperationState.FAILED) && (!obj.isFailureTerminal())) {
                // Drops a queued progress update so it cannot switch the bar back to the active
                // drawable after the disabled one is set.
                removeCallbacks(_setProgressRunnable);
                postIfAttached(_disableProgressRunnable);
            }
            else {
                postIfAttached(_hideProgressRunnable);
                obj.getRemovedSignal().remove(_downloadCompleteHandler);
                obj.getProgressSignal().remove(_folioProgressHandler);
            }

            postIfAttached(_updateTitleAndDetailRunnable);
            _selectionEnabled = true;

            Throwable throwable = obj.getThrowable();
            if (throwable != null) {
                DpsLog.e(DpsLogCategory.LIBRARY_VIEW, throwable);
            }

            // The downloading menu offers cancel for an operation that is gone, so it is dismissed
            // on the UI thread if it is showing.
            postIfAttached(new Runnable() {
                @Override
                public void run() {
                    if (_menuForDownloading != null) {
                        _menuForDownloading.dismiss();
                    }
                }
            });
        }
    };

    /**
     * Accepts a finished preview only if it is the request currently held. Results of replaced or
     * cancelled requests are not taken, and no bitmap from them is retained.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture obj) {
            synchronized (_previewLoadLock) {
                if (obj == _loadPreviewFuture)
                {
                    try {
                        _previewBitmap = _loadPreviewFuture.get();
                        if (_previewBitmap != null) {
                            // Takes this view's reference on the shared bitmap; clearPreview
                            // releases it. Without the retain the bitmap could be freed while
                            // still shown.
                            _previewBitmap.retain();
                            attemptToUpdatePreview();
                        }
                    } catch (Exception e) {
                        DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image!");
                    }
                }
                _loadPreviewFuture = null;
            }
        }
    };

    /**
     * Once the network is connected again, requests a preview if none is held or pending.
     * Otherwise it re-posts the bitmap already held; attemptToUpdatePreview does nothing when none
     * is held.
     */
    private final Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo networkInfo)
        {
            if(networkInfo!=null)
            {
                if(networkInfo.isConnected() && _previewBitmap==null && _loadPreviewFuture==null) {
                    loadPreview();
                } else {
                    attemptToUpdatePreview();
                }
            }
        }
    };

    /**
     * Tap handling, after confirming storage is writable. A paused or failed download resumes, and
     * the folio opens when viewable. An installed folio updates, with an optional prompt, or
     * opens. Otherwise the folio is downloaded or purchased.
     */
    private final OnClickListener _onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!errorIfStorageUnavailable()) {
                final Operation currentOp = _folio.getCurrentStateChangingOperation();
                if (currentOp instanceof BaseFolioDownload) {
                    if (currentOp.getState() == OperationState.PAUSED || currentOp.getState() == OperationState.FAILED) {
                        _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checks the state inside the callback because the user may
                                // take time on the metered warning, during which the operation can
                                // change.
                                if ((currentOp instanceof BaseFolioDownload) && (currentOp.getState() == OperationState.PAUSED || currentOp.getState() == OperationState.FAILED)) {
                                    currentOp.resume();
                                }

                                if ((currentOp instanceof FolioDownload) && _folio.isViewable()) {
                                    _folioOpenController.openFolio(_folio);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // The second callback clears every queued download except the top
                                // one, then still opens the folio if it is already viewable.
                                _downloadManager.clearDownloadQueueExceptTop();

                                if ((currentOp instanceof FolioDownload) && _folio.isViewable()) {
                                    _folioOpenController.openFolio(_folio);
                                }
                            }
                        });
                    } else if ((currentOp instanceof FolioDownload) && _folio.isViewable()) {
                        _folioOpenController.openFolio(_folio);
                    }
                } else if (_folio.isInstalled()) {
                    // Whether to prompt the user before updating when an update is available
                    Boolean promptOnUpdate = _settingsService.getBoolean("PromptOnUpdatedFolios");

                    // Do not prompt when there is no network connection
                    boolean showUpdateConfirmation = _folio.canUpdate() && _networkUtils.isOnline();

                    // The prompt appears only when an update exists, the device is online and the
                    // setting is explicitly true; a missing setting counts as false.
                    if ( showUpdateConfirmation && (promptOnUpdate != null) && (promptOnUpdate) ) {
                        AlertDialog.Builder dialogBuilder = _alertUtils.createAlertBuilder();
                        if (dialogBuilder != null) {
                            dialogBuilder.setMessage(R.string.folio_is_out_of_date);

                            dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(_folioUpdateRunnable, _clearDownloadQueueRunnable);
                                }
                            });

                            dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining the update, or dismissing the dialog, opens the
                                    // installed version as it is.
                                    _folioOpenController.openFolio(_folio);
                                }
                            });

                            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    _folioOpenController.openFolio(_folio);
                                }
                            });

                            dialogBuilder.show();
                        }
                    } else if (showUpdateConfirmation) {
                        _alertUtils.warnUserIfMeteredConnectionBeforeDownload(_folioUpdateRunnable, _clearDownloadQueueRunnable);
                    } else {
                        _folioOpenController.openFolio(_folio);
                    }
                } else if (_folio.canDownload()) {
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(_folioDownloadRunnable, _clearDownloadQueueRunnable);
                } else if (_folio.canPurchase()) {
                    // Requires _context to be a PurchasingActivity; any other context fails this
                    // cast with ClassCastException.
                    _folio.purchase((PurchasingActivity) _context, _purchaseDoneHandler);
                }
            }
        }
    };

    /**
     * Picks a menu by state. A download in progress gets the cancel menu and an installed folio
     * gets the archive menu; for other states no menu is shown.
     */
    private final OnClickListener _overflowButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popup = null;
            Operation currentOperation = _folio.getCurrentStateChangingOperation();
            if (currentOperation instanceof BaseFolioDownload)
            {
                if (_menuForDownloading == null) {
                    _menuForDownloading = new PopupMenu(_context, _overflowButton);
                    _menuForDownloading.inflate(R.menu.cover_downloading);
                    _menuForDownloading.setOnMenuItemClickListener(CoverView.this);
                }
                popup = _menuForDownloading;
            }
            else if ((_folio != null) && _folio.isInstalled()) {
                if (_menuForInstalled == null) {
                    _menuForInstalled = new PopupMenu(_context, _overflowButton);
                    _menuForInstalled.inflate(R.menu.cover_installed);
                    _menuForInstalled.setOnMenuItemClickListener(CoverView.this);
                }
                popup = _menuForInstalled;
            }
            else if (currentOperation instanceof BaseFolioDownload) {
                popup = _menuForDownloading;
            }

            if (popup != null) {
                popup.show();
            }
        }
    };

    /**
     * Shows the download's per-mille progress on the active drawable. Values of exactly 0 or 1000
     * and above, which includes a zero total, fall back to an indeterminate bar.
     */
    private void setDeterminateProgress()
    {
        if (_folio != null) {
            Operation currentOperation = _folio.getCurrentStateChangingOperation();

            if (currentOperation instanceof BaseFolioDownload) {
                FolioDownloadProgress progress = (FolioDownloadProgress) currentOperation.getProgress();
                int normalizedProgress = normalizeProgress(progress);

                if ((normalizedProgress > 0) && (normalizedProgress < 1000)) {
                    _progressBar.setIndeterminate(false);
                    _progressBar.setProgressDrawable(_context.getResources().getDrawable(R.drawable.coverprogress_determinate));
                    _progressBar.setMax(1000);
                    _progressBar.setProgress(normalizedProgress);
                } else {
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    }

    /**
     * Checks the folio's own volume if it has one, otherwise the selected volume. It returns true
     * only after showing an unavailable-storage dialog, so if no alert builder is available it
     * returns false and the tap proceeds.
     */
    private boolean errorIfStorageUnavailable()
    {
        String volumeId = _folio.getVolumeId();
        StorageLocation tmpLocation = null;
        int messageId;

        if(volumeId!=null) {
            tmpLocation = _storageUtils.getLocation(volumeId);
            messageId = R.string.storage_location_unavailable_for_this_folio;
        } else {
            tmpLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            messageId = R.string.storage_location_unavailable_for_all_folios;
        }

        if (tmpLocation == null || ! tmpLocation.canWrite() ) {

            AlertDialog.Builder dialogBuilder = _alertUtils.createAlertBuilder();
            if (dialogBuilder != null) {
                dialogBuilder.setMessage(messageId);
                dialogBuilder.setNegativeButton(R.string.ok, null);
                dialogBuilder.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Both constructors call init, which injects dependencies, reads the selector attribute and
     * subscribes to network changes.
     */
    public CoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Injection has to come first because the network signal subscription below uses the injected
     * _networkUtils.
     */
    private void init(Context context, AttributeSet attrs)
    {
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        processAttributes(context, attrs);
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
    }

    /**
     * Stores the context and loads the selector drawable from the CoverView styleable, defaulting
     * to library_list_item_selector. The TypedArray is recycled afterwards as Android requires.
     */
    private void processAttributes(Context context, AttributeSet attrs)
    {
        _context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);

        int selectorId = a.getResourceId(R.styleable.CoverView_selector, R.drawable.library_list_item_selector);
        _selector = _context.getResources().getDrawable(selectorId);

        a.recycle();
    }

    /**
     * Looks up the child views by id once inflation is done; every later method assumes these are
     * non-null. The selector callback lets its state changes invalidate this view, together with
     * verifyDrawable.
     */
    @Override
    protected void onFinishInflate()
    {
        _selector.setCallback(this);

        _imageView = (ImageView)findViewById(R.id.image_view);
        _progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        _title = (CoverTextView)findViewById(R.id.title);
        _detail = (CoverTextView)findViewById(R.id.detail);
        _overflowButton = (ImageButton)findViewById(R.id.overflow_button);
        // Starts hidden; _updateTitleAndDetailRunnable shows the button only for states that have
        // a menu.
        _overflowButton.setVisibility(INVISIBLE);
        _stageBadgeView = (ImageView)findViewById(R.id.stage_badge_view);
        _overflowButton.setOnClickListener(_overflowButtonOnClickListener);
    }

    /**
     * Scales the folio's wide dimension by the same ratio that maps its narrow dimension to the
     * cover width. For a 768 by 1024 target and a 192-pixel cover the scale is 4.0 and the height
     * is 256. Without target dimensions the cover is 16:9, so 180 wide gives 320 tall.
     */
    private int calculateCoverHeight()
    {
        TargetDimension targetDimension = _folio.getTargetDimensions();
        if (null != targetDimension)
        {
            double scaleFactor = (double) targetDimension.narrowDimension / (double) _coverWidth;
            return (int) ((double) targetDimension.wideDimension / scaleFactor);
        }
        else
        {
            return (int)((double)_coverWidth * (16.0d/9.0d));
        }
    }

    /**
     * Synchronized with setFolio because both update _coverWidth and _coverHeight and start
     * preview requests. A changed width needs a new preview sized for it.
     */
    public synchronized void setCoverWidth(int width)
    {
        if (_coverWidth != width)
        {
            _coverWidth = width;
            if( null != _folio ) {
                _coverHeight = calculateCoverHeight();

                clearPreview();
                loadPreview();
            }
            else
            {
                // No folio yet, so an approximate 16:9 height is used: 180 wide gives 319.
                // setFolio recalculates it from the folio later.
                _coverHeight = (int)(width * 1.777);
            }
        }
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator generator)
    {
        _loadPriorityGenerator = generator;
    }

    /**
     * Rebinds the tile to another folio, or to none, which hides it. Handlers for the old folio
     * are removed first, then the new folio's state is read to set visibility, progress, tap
     * enabling, labels and the preview.
     */
    public synchronized void setFolio(Folio folio)
    {
        if (folio != _folio) {
            // Has to run before _folio is replaced, because it unsubscribes from the old folio's
            // signals through _folio.
            cleanUpRunnablesAndHandlers();

            _folio = folio;

            int oldVisibility = getVisibility();

            if (null == _folio) {
                // _visibility is set right away for onMeasure, while the real visibility change is
                // posted.
                if(oldVisibility!=View.INVISIBLE) {
                    _visibility = View.INVISIBLE;
                    UiUtils.postVisibility(this, View.INVISIBLE);
                }

                clearPreview();
            } else {
                if(oldVisibility!=View.VISIBLE) {
                    _visibility = View.VISIBLE;
                    UiUtils.postVisibility(this, View.VISIBLE);
                }

                // Without a width the height is left for setCoverWidth, which calculates it once a
                // width arrives.
                if (_coverWidth != 0) {
                    _coverHeight = calculateCoverHeight();
                }

                if (folio.isStage()) {
                    UiUtils.postVisibility(_stageBadgeView, VISIBLE);
                } else {
                    UiUtils.postVisibility(_stageBadgeView, INVISIBLE);
                }

                invalidate();
                requestLayout();

                _folio.getChangedSignal().add(_changeHandler);
                // Returning true consumes the touch, so while _selectionEnabled is false the click
                // listener never fires.
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return !_selectionEnabled;
                    }
                });

                setOnClickListener(_onClickListener);

                // Picks up an operation already running when the folio is bound, so the tile shows
                // its progress at once instead of waiting for the next signal.
                Operation currentOperation = _folio.getCurrentStateChangingOperation();
                if (currentOperation instanceof BaseFolioDownload) {
                    ((BaseFolioDownload) currentOperation).getProgressSignal().add(_folioProgressHandler);
                    ((BaseFolioDownload) currentOperation).getStateChangeSignal().add(_downloadStateChangeHandler);
                    ((BaseFolioDownload) currentOperation).getRemovedSignal().add(_downloadCompleteHandler);
                    if (OperationState.ACTIVE.equals(((BaseFolioDownload) currentOperation).getState())) {
                        // Bytes are transferring, so determinate progress can be shown; in other
                        // active phases the bar spins.
                        if (FolioDownloadProgress.State.DOWNLOADING.equals(((BaseFolioDownload) currentOperation).getProgress().getState())) {
                            DpsLog.d(DpsLogCategory.DOWNLOAD, "found downloading progress, so posting determinate");
                            postIfAttached(_showDeterminateProgressRunnable);
                        } else {
                            DpsLog.d(DpsLogCategory.DOWNLOAD, "found nondownloading progress [%s], so posting indeterminate", ((BaseFolioDownload) currentOperation).getProgress().getState());
                            postIfAttached(_showIndeterminateProgressRunnable);
                        }
                        _selectionEnabled = _folio.isViewable();
                    } else {
                        postIfAttached(_disableProgressRunnable);
                        _selectionEnabled = true;
                    }
                } else if (currentOperation instanceof FolioArchive) {
                    ((FolioArchive) currentOperation).getRemovedSignal().add(_archiveDoneHandler);
                    postIfAttached(_showIndeterminateProgressRunnable);
                    // Taps stay blocked until _archiveDoneHandler re-enables them.
                    _selectionEnabled = false;
                } else {
                    postIfAttached(_hideProgressRunnable);
                    _selectionEnabled = true;
                }

                postIfAttached(_updateTitleAndDetailRunnable);
                // Drops the previous folio's preview even if no new one can be requested yet for
                // lack of a width.
                clearPreview();
                if (_coverWidth > 0) {
                    loadPreview();
                }
            }
        }
    }

    /**
     * Entry point for all UI updates from signal handlers. Attached views post straight to their
     * queue; detached ones hold the Runnable until onAttachedToWindow posts it, so updates made
     * before attachment are not lost.
     */
    private void postIfAttached(Runnable runnable)
    {
        synchronized (_attachLock) {
            if (_isAttached) {
                post(runnable);
            } else {
                _postQueue.add(runnable);
            }
        }
    }

    /**
     * Unsubscribes from the bound folio and its current download, removes the touch and click
     * listeners, and drops pending progress and label updates. Other posted Runnables are left in
     * place.
     */
    private void cleanUpRunnablesAndHandlers()
    {
        if (null != _folio) {
            _folio.getChangedSignal().remove(_changeHandler);
            Operation currentOperation = _folio.getCurrentStateChangingOperation();

            if (currentOperation instanceof BaseFolioDownload) {
                ((BaseFolioDownload) currentOperation).getRemovedSignal().remove(_downloadCompleteHandler);
                ((BaseFolioDownload) currentOperation).getProgressSignal().remove(_folioProgressHandler);
                ((BaseFolioDownload) currentOperation).getStateChangeSignal().remove(_downloadStateChangeHandler);
            }

            setOnTouchListener(null);
            setOnClickListener(null);
        }

        removeCallbacks(_setProgressRunnable);
        removeCallbacks(_updateTitleAndDetailRunnable);
    }

    /**
     * Joins the non-empty magazine title, folio number and detail text with single spaces for
     * accessibility. For example, values Spring, empty and Free give "Spring Free".
     */
    @Override
    public String getContentDescription() {
        String contentDescription = "";
        if (_folio != null) {
            String[] contentValues = new String[] {_folio.getMagazineTitle(), _folio.getFolioNumber(), getDetailString()};
            for (String value : contentValues) {
                if (!Strings.isNullOrEmpty(value)) {
                    if (!contentDescription.isEmpty()) {
                        contentDescription += " ";
                    }
                    contentDescription += value;
                }
            }
        }
        return contentDescription;
    }

    /**
     * Builds the detail label. A download shows downloading or paused (failed also counts as
     * paused), and an archive shows archiving. An installed folio shows update when one exists,
     * and an uninstalled one shows free, included or its price. It returns null when no case
     * applies, and callers wrap it with nullToEmpty.
     */
    private String getDetailString() {
        String detailString = null;
        if (_folio != null) {
            Operation operation = _folio.getCurrentStateChangingOperation();
            Resources resources = getContext().getResources();
            if (operation instanceof BaseFolioDownload) {
                if (operation.isActive() || OperationState.INITIALIZED.equals(operation.getState())) {
                    detailString = resources.getString(R.string.label_downloading);
                } else if (operation.isPaused() || OperationState.FAILED.equals(operation.getState())) {
                    detailString = resources.getString(R.string.downloadicon_paused);
                }
            } else if (operation instanceof FolioArchive) {
                detailString = resources.getString(R.string.label_archiving);
            } else {
                if (_folio.isInstalled()) {
                    if (_folio.canUpdate()) {
                        detailString = resources.getString(R.string.downloadicon_update);
                    }
                } else {
                    if(_folio.isFree())  {
                        detailString = resources.getString(R.string.downloadicon_free);
                    } else if (!Strings.isNullOrEmpty(_folio.getEntitlementType())) {
                        detailString = resources.getString(R.string.downloadicon_included);
                    } else {
                        detailString = _folio.getPrice();
                    }
                }
            }
        }
        return detailString;
    }

    /**
     * Scales downloaded bytes to per-mille: 250 of 1000 bytes gives 250. A zero total gives
     * Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
     */
    private int normalizeProgress(FolioDownloadProgress progress)
    {
        double totalContentBytes = progress.getTotalBytes();
        double progressPercentage = (double)progress.getBytesDownloaded()/totalContentBytes * 1000;

        return (int)progressPercentage;
    }

    /**
     * Posts a new task that shows the held bitmap. It does nothing unless a folio, a bitmap and
     * attachment are all present, so calling it speculatively is harmless.
     */
    private void attemptToUpdatePreview()
    {
        synchronized (_previewLoadLock) {
            if(_folio!=null && _previewBitmap!=null && _isAttached) {
                // The task is kept so clearPreview can cancel it and remove it from the queue
                // before releasing the bitmap.
                _updatePreviewTask = createUpdatePreviewTask();
                post(_updatePreviewTask);
            }
        }
    }

    /**
     * Builds the task that puts the bitmap into the image view. It checks again under the lock
     * when it runs, because clearPreview may have released the bitmap or the view may have
     * detached since it was posted.
     */
    private FutureTask<Void> createUpdatePreviewTask()  {
        return new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                synchronized (_previewLoadLock) {
                    if(_previewBitmap!= null && _isAttached) {
                        final BitmapDrawable drawable = new BitmapDrawable(CoverView.this.getResources(), _previewBitmap.getBitmap());

                        if (_imageView.getVisibility()!=VISIBLE) {
                            _imageView.setVisibility(VISIBLE);
                        }
                        _imageView.setImageDrawable(drawable);
                    }
                }
            }
        }, null);
    }

    /**
     * Cancels any pending request and posted task, releases this view's bitmap reference and hides
     * the image area. The done handler is removed before cancelling so a cancelled request cannot
     * assign a bitmap afterwards.
     */
    private void clearPreview()
    {
        synchronized (_previewLoadLock) {
            if (_loadPreviewFuture != null) {
                _loadPreviewFuture.getDoneSignal().remove(_loadDoneHandler);

                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Cover View] [%s] Cancelling task [%s].", android.os.Process.myTid(), _loadPreviewFuture.getDescriptor(), System.identityHashCode(_loadPreviewFuture));

                _loadPreviewFuture.cancel(true);
                _loadPreviewFuture = null;
            }

            if (_updatePreviewTask != null) {
                _updatePreviewTask.cancel(false);
                removeCallbacks(_updatePreviewTask);
                _updatePreviewTask = null;
            }

            if (_previewBitmap != null) {
                _previewBitmap.release();
                _previewBitmap = null;
            }
        }

        // Runs outside the lock; it only touches the image view, which the preview state lock does
        // not guard.
        if(_imageView.getVisibility()!=INVISIBLE) {
            _imageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Requests a portrait preview at the current cover width, with a priority from the generator
     * given by the owner. The done handler is attached before submit, so a request that finishes
     * at once still reaches _loadDoneHandler.
     */
    private void loadPreview()
    {
        Orientation orientation = Orientation.PORTRAIT;

        // Make sure the folio is non-null.
        if (_folio!= null && null != _folio) {

            synchronized (_previewLoadLock) {
                // Overwrites any pending future without cancelling it; callers run clearPreview
                // first when replacing a request.
                _loadPreviewFuture = _folioPreviewProvider.getPreviewFuture(new PreviewDescriptor(_folio, orientation, _coverWidth), _loadPriorityGenerator.getNext());
                _loadPreviewFuture.getDoneSignal().add(_loadDoneHandler);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Cover View] [%s] Requesting preview.", android.os.Process.myTid(), _loadPreviewFuture.getDescriptor());
                _folioPreviewProvider.submit(_loadPreviewFuture);
            }
        }
    }

    /**
     * Sets the attached flag before draining, so Runnables posted during the drain and those
     * arriving later go straight to post in the order they come.
     */
    @Override
    protected void onAttachedToWindow()
    {
        synchronized (_attachLock) {
            _isAttached = true;
        }

        super.onAttachedToWindow();

        while (_postQueue.size() > 0) {
            post(_postQueue.poll());
        }

        // Shows a bitmap that finished loading while detached, since attemptToUpdatePreview posts
        // nothing while detached.
        attemptToUpdatePreview();
    }

    /**
     * Releases the preview and signal subscriptions while off screen. The cleanup and the flag
     * reset share the lock, so no handler can post in between.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        clearPreview();

        synchronized (_attachLock) {
            cleanUpRunnablesAndHandlers();
            _isAttached = false;
        }
    }

    /**
     * Regaining window focus triggers the same load-or-show choice as a network change: request a
     * preview if none is held or pending, otherwise re-post the held one.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        if (hasWindowFocus)
        {
            if (_previewBitmap == null && _loadPreviewFuture == null) {
                loadPreview();
            }
            else {
                attemptToUpdatePreview();
            }
        }
    }

    /**
     * Height of the label area under the cover: 35sp in pixels, so 70 pixels when the scaled
     * density is 2.
     */
    private int getLabelSize()
    {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return UiUtils.spToPx(metrics,  35);
    }

    /**
     * Puts the image over the cover area and the progress bar along its bottom edge, with the
     * stage badge at the lower-left corner inset 3dp and 2dp. The title, detail and overflow
     * button are centred vertically in the label area below.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

        _imageView.layout(0, 0, _coverWidth, _coverHeight);
        _progressBar.layout(0, _coverHeight - _progressBar.getMeasuredHeight(), _coverWidth, _coverHeight);

        int horizontalMargin = UiUtils.dpToPx(metrics, 3);
        int verticalMargin = UiUtils.dpToPx(metrics, 2);
        _stageBadgeView.layout(horizontalMargin, _coverHeight - _stageBadgeView.getMeasuredHeight() - verticalMargin, horizontalMargin + _stageBadgeView.getMeasuredWidth(), _coverHeight - verticalMargin);

        int labelSize = getLabelSize();

        int detailTop;
        int textHorizontalInset;

        if(_detail.getVisibility() == VISIBLE) {
            // Centres title and detail as a block: a 70-pixel label with a 30-pixel title and
            // 20-pixel detail gives a top of 10, so the title spans 10 to 40 and the detail 40 to
            // 60 below the cover.
            detailTop = (labelSize - _title.getMeasuredHeight() - _detail.getMeasuredHeight()) / 2;
            textHorizontalInset = UiUtils.dpToPx(metrics, 5);
        } else {
            detailTop = (labelSize - _title.getMeasuredHeight()) / 2;
            textHorizontalInset = UiUtils.dpToPx(metrics, 6);
        }

        // Text ends before the overflow button when it is visible; otherwise it keeps a right
        // inset equal to the left one.
        int overflowButtonSpace = textHorizontalInset;

        if( _overflowButton.getVisibility() == VISIBLE ) {
            overflowButtonSpace = _overflowButton.getMeasuredWidth();
        }

        _title.layout(textHorizontalInset, _coverHeight + detailTop, _coverWidth - overflowButtonSpace,
                _coverHeight + detailTop + _title.getMeasuredHeight());

        _detail.layout(textHorizontalInset, _coverHeight + detailTop + _title.getMeasuredHeight(), _coverWidth - overflowButtonSpace,
                detailTop + _coverHeight + _title.getMeasuredHeight() +  _detail.getMeasuredHeight());

        // The button is right-aligned and centred in the label area on its own, independent of the
        // text block.
        int buttonTop = (labelSize - _overflowButton.getMeasuredHeight()) / 2;

        _overflowButton.layout(_coverWidth - _overflowButton.getMeasuredWidth(), _coverHeight + buttonTop, _coverWidth, buttonTop + _coverHeight + _overflowButton.getMeasuredHeight());
    }

    /**
     * Measures the tile as the cover width by the cover height plus the label size. It collapses
     * to 0 by 0 when there is no folio or setFolio has hidden the tile, which removes empty slots
     * from the layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(_folio==null ||_visibility!=VISIBLE) {
            setMeasuredDimension(0, 0);
            return;
        }

        // Run synchronously so the detail and overflow visibility it sets are current for the
        // inset and width calculations below.
        _updateTitleAndDetailRunnable.run();

        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

        int labelSize = getLabelSize();

        int textHorizontalInset;

        if(_detail.getVisibility() == VISIBLE) {
            textHorizontalInset = UiUtils.dpToPx(metrics, 5);
        } else {
            textHorizontalInset = UiUtils.dpToPx(metrics, 6);
        }

        int overflowButtonSpace = textHorizontalInset;

        // Uses the button's measured width from the previous pass because the button is measured
        // further down; on the first pass that width is 0.
        if( _overflowButton.getVisibility() == VISIBLE ) {
            overflowButtonSpace = _overflowButton.getMeasuredWidth();
        }

        _imageView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_coverHeight, MeasureSpec.EXACTLY));
        _progressBar.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        _title.measure(MeasureSpec.makeMeasureSpec(_coverWidth - textHorizontalInset - overflowButtonSpace, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        _detail.measure(MeasureSpec.makeMeasureSpec(_coverWidth - textHorizontalInset - overflowButtonSpace, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        _overflowButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The stage badge is always measured at a fixed 43 by 42 dp, whatever its drawable.
        _stageBadgeView.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(metrics, 43), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(metrics, 42), MeasureSpec.EXACTLY));

        setMeasuredDimension(_coverWidth,  _coverHeight + labelSize);
    }

    /**
     * While selection is disabled, a state containing pressed is not passed to the selector, so a
     * blocked tile shows no pressed highlight; all other state changes pass through.
     */
    @Override
    protected void drawableStateChanged()
    {
        final int[] state = getDrawableState();
        if (_selectionEnabled || !Ints.contains(state, android.R.attr.state_pressed)) {
            _selector.setState(state);
            UiUtils.postInvalidateWithCompatibility(this);
        }
        super.drawableStateChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the selector covering the whole tile, label area included.
        _selector.setBounds(0, 0, w, h);
    }

    /**
     * The selector is drawn after the children so its state overlay sits over the cover and
     * labels.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        _selector.setBounds(0, 0, getWidth(), getHeight());
        _selector.draw(canvas);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        _selector.draw(canvas);
    }

    /**
     * Lets the selector's invalidation requests be accepted; onFinishInflate registers this view
     * as the selector's callback.
     */
    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return super.verifyDrawable(who) || (who == _selector);
    }

    @Override
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        _selector.jumpToCurrentState();
    }

    /**
     * Menu items from both popups come here; ids other than archive and cancel are reported as
     * unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.archive_menu_item:
                _folio.archive();
                break;

            case R.id.cancel_menu_item:
                cancelDownload();
                break;

            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Pauses the operation while asking for confirmation. Confirming cancels it and informs media
     * playback; declining or dismissing resumes it only if it was active before the pause, so a
     * download that was already paused stays paused.
     */
    private void cancelDownload() {
        Operation operation = _folio.getCurrentStateChangingOperation();

        if (operation == null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "Cannot show cancel dialog because the current operation is null");
            return;
        }

        final boolean wasActive = operation.getState() == OperationState.ACTIVE;
        operation.pause();

        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setMessage(R.string.confirm_cancel_download);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _mediaPlaybackManager.informOfDownloadCancellation(_folio);
                    // The operation is read again when the button is pressed, because the folio's
                    // current operation may have changed while the dialog was open.
                    Operation operation = _folio.getCurrentStateChangingOperation();
                    if (operation != null) {
                        operation.cancel();
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Operation operation = _folio.getCurrentStateChangingOperation();
                    if (operation != null) {
                        if (wasActive) {
                            operation.resume();
                        }
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Operation operation = _folio.getCurrentStateChangingOperation();
                    if (operation != null) {
                        if (wasActive) {
                            operation.resume();
                        }
                    }
                }
            });
            builder.show();
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show cancel dialog because the currentActivity is null");
        }
    }
}
