/*
 * Downloads a folio and its sections as a pausable, cancelable, persisted operation. doWork runs
 * on the worker thread: it checks the network and the folio, persists itself, and then loops. Each
 * pass runs pre-download checks until they succeed, starts at most one section through the
 * subclass, and waits on _workLock until the section's done handler, resume or cancel signals.
 * After the loop, postDownload confirms completion with the server. The pending queue and the
 * active set are saved as a Base64 string column and restored lazily on first access. Folio
 * progress is built from per-section byte deltas.
 */
package com.elrivik.andersen.patternbook.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.LibraryActivity;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.distribution.EntitlementVerificationResponse;
import com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.library.operation.exceptions.FolioDownloadException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.ManifestRetrievalFailedException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.MetadataRetrievalFailedException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.NetworkUnavailableException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.OperationException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.SectionDownloadException;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Section;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.persistence.Persistable;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.persistence.PostConstruct;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.AlertUtils;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.NotificationHelper;
import com.elrivik.andersen.patternbook.utils.PreferencesService;
import com.elrivik.andersen.patternbook.utils.StorageLocation;
import com.elrivik.andersen.patternbook.utils.StorageUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.factories.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Abstract base whose subclasses start section downloads, supply the DAO for their own type T
 * (persist casts this to T), and report tracking events. The constructor marks every instance
 * cancelable, pausable and determinate.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct {
    /**
     * Stored as a foreign key; after a database load _haveLoadedFolio is false, so _getFolio
     * replaces this object with the full row fetched by local storage id.
     */
    @DatabaseField(columnName="folioId", foreign=true)
    private Folio _folio;
    
    /**
     * Holds the two section collections written by persist, queue first and active set second;
     * loadSerializedPersistenceData decodes it as Base64 and reads it back in that order.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;
    
    /**
     * Set by preDownload from the entitlement check and not persisted; postDownload reads its
     * downloadCompleteNonce, so postDownload needs a pre-download that completed in the current
     * run.
     */
    protected EntitlementVerificationResponse _er;
    
    /**
     * Static, so the injected manager is shared by all instances.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject DistributionService _distributionService;
    @Inject NetworkUtils _networkUtils;
    @Inject FileUtils _fileUtils;
    @Inject PreferencesService _preferencesService;
    @Inject SettingsService _settingsService;
    @Inject BitmapFactory _bitmapFactory;
    @Inject FolioPreviewProvider _folioPreviewProvider;
    @Inject LoggingService _loggingService;
    @Inject StreamFactory _streamFactory;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject AlertUtils _alertUtils;
    @Inject DownloadManager _downloadManager;
    @Inject StorageUtils _storageUtils;
    @Inject PersistenceUtils _persistenceUtils;
    @Inject TrackerService _trackerService;
    @Inject NotificationHelper _notificationHelper;
    
    /**
     * Also used as the monitor that makes the queue restoration run at most once per instance.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Pending sections, taken in the priority order of the queue; addSection and processQueue both
     * lock on this queue while changing it.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /**
     * Capacity one bounds the active set to a single section; processQueue only adds while the
     * size is below one, because Collection.add on a full ArrayBlockingQueue throws.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);
    /**
     * False after a database load so the first _getFolio call fetches the full folio; setFolio
     * sets it to true.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * Last progress snapshot per section operation, the baseline that _progressHandler subtracts
     * to get byte deltas.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();
    /**
     * Set by the network handler and by failed section operations, rethrown by checkForFailure,
     * and cleared only by resume.
     */
    @DatabaseField(dataType=DataType.SERIALIZABLE)
    private Throwable _executionException = null;
    private final Object _workLock = new Object();
    /**
     * Flag paired with _workLock so a signal sent before the worker starts waiting is not lost.
     */
    private boolean _workSignalled = false;
    /**
     * Serializes the background createOrUpdate and delete calls on the DAO.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Once set by unpersist, persist no longer schedules writes, so the deleted row is not written
     * again by later persist calls.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * resume resets this to false, so every resumed run repeats the whole pre-download and gets a
     * fresh entitlement response.
     */
    protected boolean _preDownloadComplete = false;
    private WifiManager.WifiLock _wifiLock = null;
    private final Object _exceptionLock = new Object();
            
    
    /**
     * Runs on each network change while doWork is active. The error is recorded before pause is
     * called, so pause sees it and skips trackPaused; checkForFailure later rethrows it if the
     * worker loop gets there.
     */
    private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(NetworkInfo value) {
            // pause with an error when the network is metered and the preference is not set
            if (!_preferencesService.getBoolean(R.string.preference_never_warned_about_cellular_download, false) &&
                    _networkUtils.isNetworkMetered()) {
                _executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
                pause();
            }
        }
    };
    
    /**
     * Turns cumulative section progress into folio progress by adding only the change since the
     * last event from the same operation. Example: a baseline of 300 downloaded bytes, a new value
     * of 500 and a folio total of 1200 give 1200 + 200 = 1400. The clone becomes the new baseline
     * even when the state is not ACTIVE and nothing is published.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> source) {
            BaseSectionDownload.Progress lastProgress = _operationProgress.get(source);
            long lastDownload = lastProgress == null ? 0 : lastProgress.getBytesDownloaded();
            long lastExtract = lastProgress == null ? 0 : lastProgress.getBytesExtracted();
            long lastValidate =  lastProgress == null ? 0 : lastProgress.getBytesValidated();
            
            long bytesDownloadedDelta = source.getProgress().getBytesDownloaded() - lastDownload;
            long bytesExtractedDelta = source.getProgress().getBytesExtracted() - lastExtract;
            long bytesValidatedDelta = source.getProgress().getBytesValidated() - lastValidate;
            
            
            
            FolioDownloadProgress newProgress = getProgress().cloneForUpdate(null, 
                    null,
                    getProgress().getBytesDownloaded() + bytesDownloadedDelta,
                    getProgress().getBytesExtracted() + bytesExtractedDelta,
                    getProgress().getBytesValidated() + bytesValidatedDelta, null);
            
            _operationProgress.put(source, source.getProgress().clone());
            
            if(OperationState.ACTIVE.equals(getState())) {
                updateDownloadProgress(newProgress);
            }
        }
    };
    
    /**
     * Runs when a section operation finishes. It records the section's error and detaches both
     * handlers so a later watchOperation starts clean. A section is removed from the active set
     * when its failure is terminal or no error is recorded. Such a section goes back on the queue
     * when an error exists. A non-terminal failure leaves it active so processQueue resumes its
     * operation. The subclass hook runs before the worker is woken.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> source) {

            synchronized(_exceptionLock){
                if(source.getThrowable() != null){
                    _executionException = source.getThrowable();
                }
            }

            source.getWorkDoneSignal().remove(_doneHandler);
            source.getProgressSignal().remove(_progressHandler);
            
            if(source.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload)source).getSection());
                _operationProgress.remove(source);
                if(_executionException != null) {
                    _getSectionQueue().add((Section)source.getOwner());
                }
            }             
            BaseFolioDownload.this.onSectionDownloadDone(source);
            BaseFolioDownload.this.doMoreWork();
        }
    };
    
    public BaseFolioDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }
    
    /**
     * A download loaded from the database in CANCELLED state is finished in the background: the
     * folio is reset and completion is forced with suppressed events, which makes
     * triggerCompletion unpersist the row.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        // a cancelled download is reset and completed in the background
        if(getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _getFolio().reset(_key);
                    try {
                        triggerCompletion(true);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }
    }
    
    /**
     * Marking the folio as loaded stops _getFolio from replacing it with a database copy.
     */
    public void setFolio(Folio folio) { 
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }
    
    /**
     * Builds the progress on first access from section state through resetProgress, under the same
     * lock that updateProgress callers take.
     */
    @Override
    public FolioDownloadProgress getProgress() {
        synchronized (_progressLock) {
            if(super.getProgress() == null) {
                resetProgress();
            }
            return super.getProgress();
        }
    }
    
    /**
     * Worker-thread entry. The order is: register with the download manager, take the Wi-Fi lock,
     * watch the network, validate, persist, and then run the work loop. Every exception is first
     * passed to handleDownloadException for a possible alert and then rethrown to the base
     * Operation. The finally block releases the lock and the network listener on every exit path.
     */
    @Override
    public void doWork() throws Throwable {
        try {
            _downloadManager.monitor(this);
            // Clears the terminal-failure flag left by an earlier run so a resumed download starts
            // as recoverable.
            synchronized (_isFailureTerminalLock) { _isFailureTerminal = false; }
            acquireWifiLock();
            _networkUtils.monitorNetworkState();
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
            
            // Fails before anything is persisted or changed on the folio when there is no
            // connection.
            if(!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }
            
            if(_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }
            
            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                        "Attempting to downlaod a " + _getFolio() +" that is newer " +
                        "(V" + _getFolio().getTargetViewerVersion() +") than this viewer " +
                        "(V" + MainApplication.VIEWER_VERSION + ") supports.");
            }
            
            // Saves the row before any folio changes so an interrupted download can be restored.
            persist();
            checkForInterruption(false);

            _getFolio().setInstalledVersion(_key,_getFolio().getCurrentServerVersion());

            // The volume is chosen only once; a resumed download keeps its existing volume id, so
            // the files stay on the same storage location.
            if(_getFolio().getVolumeId() == null){
                _getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
            }else{
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
            }

            long time = System.currentTimeMillis();
            
            //add sections if resuming the first time
            if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                // No filtering happens here; processQueue applies shouldDownloadSection to each
                // section it polls.
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }
            
            // The loop ends only when pre-download has finished and both the queue and the active
            // set are empty.
            while(!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                this.preDownloadIfNecessary();
                if(_preDownloadComplete) {
                    try {
                        // A pause inside processQueue is swallowed so the pass still reaches the
                        // wait and the interruption and failure checks below.
                        this.processQueue();
                    } catch (PausedException e) {
                    }
                }
                
                // wait until a section finishes or more work is signalled
                if(!_preDownloadComplete || !_getActiveSections().isEmpty()) {
                    synchronized(_workLock) { 
                        // Waiting on the flag instead of a bare wait handles spurious wakeups and
                        // signals sent earlier. Clearing the flag means the next pass needs a new
                        // signal. When pre-download is done and nothing is active, the pass skips
                        // the wait and rechecks the loop condition.
                        while(!_workSignalled) {
                            _workLock.wait();
                        }
                        _workSignalled = false;
                    }
                }
                checkForInterruption();
                // Rethrows a section or network error recorded during this pass, after pausing the
                // download.
                checkForFailure();
            }
            postDownload();
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), System.currentTimeMillis() - time);
        } catch(Throwable t) {
            handleDownloadException(t);
            // Rethrown so the base Operation still sees the failure after the alert is scheduled.
            throw t;
        } finally {
            releaseWifiLock();
            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            _networkUtils.stopMonitoringNetworkState();
        }
    }

    /**
     * A pause during pre-download is swallowed; _preDownloadComplete stays false, so the loop
     * waits for a signal and tries the whole pre-download again.
     */
    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException {
        if(!_preDownloadComplete) {
            try {
                this.preDownload();
            } catch (PausedException pausedException) {
            }
        }
    }
    
    /**
     * Shows an alert only for a ViewerException with a user-facing message, and only while the
     * current activity is a LibraryActivity that allows native alerts. The activity is checked
     * again on the UI thread because it may have changed before the runnable runs. Every Throwable
     * is swallowed so showing the alert cannot replace the exception that doWork rethrows.
     */
    private void handleDownloadException(Throwable t) {
        if(t instanceof ViewerException) {
            final ViewerException e = (ViewerException) t;
            if(e.getUserFacingErrorMessage() != null) {
                try {
                    Activity activity = MainApplication.getCurrentActivity();
                    if(activity instanceof LibraryActivity && !((LibraryActivity) activity).shouldDisableNativeAlert()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = e.getUserFacingErrorMessage();
                                try {
                                    AlertDialog.Builder b = _alertUtils.createAlertBuilder();
                                    if(b != null) {
                                        b.setMessage(message);
                                        b.setNegativeButton(R.string.ok, null);
                                        AlertDialog alert = b.create();
                                        if(MainApplication.getCurrentActivity() instanceof LibraryActivity) {
                                            alert.show();
                                        }
                                    }
                                } catch (Throwable e) { return; }
                            }
                        });
                    }
                } catch (Throwable e1) { return; }
            }
        }
    }

    /**
     * When the base cancel succeeds, the operation of each active section is cancelled, and
     * notifyAll wakes the worker so it reaches checkForInterruption instead of waiting for a
     * section that will not finish normally.
     */
    @Override
    public boolean cancel() {
        if(super.cancel()) {    
            for(Section section:_getActiveSections()) {
                Operation stateChangingOperation = section.getCurrentStateChangingOperation();
                if(stateChangingOperation != null) {
                    stateChangingOperation.cancel();          
                }
            }
            synchronized(_workLock) { 
                _workSignalled = true;
                _workLock.notifyAll();
            }
            return true;
        }
        
        return false;
        
    }
    
    /**
     * Forwards suspend to the active section operations; unlike cancel, it does not wake the
     * worker.
     */
    @Override
    public boolean suspend() {
        if(super.suspend()) {
            for(Section section:_getActiveSections()){              
                Operation stateChangingOperation = section.getCurrentStateChangingOperation();
                if(stateChangingOperation != null) {
                    stateChangingOperation.suspend();
                }
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * trackPaused is skipped when an execution error exists, so an error-driven pause is reported
     * only as that error. Tracking happens before super.pause, so it also runs when the base pause
     * is refused.
     */
    @Override
    public boolean pause() {
        boolean success = false;
        
        if (_executionException == null) {
            //if paused because of an error, only the error is tracked
            trackPaused();
        }
        
        
        if (super.pause()) {    
            
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            for(Section section:_getActiveSections()){
                Operation stateChangingOperation = section.getCurrentStateChangingOperation();
                if(stateChangingOperation != null) {                    
                    stateChangingOperation.pause();
                }
            }
            
            persistIfStarted();
            success = true;
        }  
        return success;
    }
    
    /**
     * The pre-download flag and the recorded error are cleared before the base resume, so the next
     * pass repeats pre-download and does not rethrow the old error. The worker is signalled in
     * case it is waiting on _workLock.
     */
    @Override
    public boolean resume() {
        boolean success = false;
        
        _preDownloadComplete = false;
        _executionException = null;
        
        if (super.resume()) {    
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
       
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
            
            persistIfStarted();
            
            doMoreWork();
            success = true;
        }  
        return success;
    }
	
    /**
     * Queues a section only if it belongs to this folio and shouldDownloadSection accepts it, and
     * adds its size to the requested total. Example: requested 2000 plus a 500-byte section gives
     * 2500. PriorityBlockingQueue.add does not reject duplicates, so an accepted section added
     * twice is queued twice and counted twice.
     */
    public boolean addSection(Section section){
        boolean result = false;
        if (_getFolio().getSections().values().contains(section)
            && shouldDownloadSection(section)) {
            
            synchronized (_getSectionQueue()) {
                result = _getSectionQueue().add(section);
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                persistIfStarted();
            }
        }

        return result;
    }

    /**
     * Schedules an asynchronous save and returns at once. Inside the runnable, errors are logged,
     * not thrown. The queue is written at index 0 and the active set at index 1, matching the read
     * order in loadSerializedPersistenceData. If serialization fails, the row is saved with the
     * previous string.
     */
    public void persist() throws SQLException {
        
        if(!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
                    ArrayList<Collection<Section>> activeSections = new ArrayList<Collection<Section>>(2);
                    activeSections.add(0, _getSectionQueue());
                    activeSections.add(1, _getActiveSections());
                    try {
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(activeSections);
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e,
                                "There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
                    }
                    synchronized(_persistenceLock) {
                        try {
                            getInternalDao().createOrUpdate((T)BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                        }
                    }
                }
            });
        }
    }
    
    /**
     * getAndSet makes sure the delete is scheduled only once, and it turns every later persist
     * into a no-op.
     */
    public void unpersist() throws SQLException {
        if(!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized(_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }
    
    public Folio getFolio() {
        return _getFolio();
    }
    
    /**
     * On the first call after a database load, the id-only folio is replaced by the full row,
     * synchronized on the flag so concurrent callers fetch it once. The flag is set before the
     * query, so a SQLException is not retried and the id-only object is kept. A null query result
     * leaves _folio null, which doWork reports as an IllegalStateException.
     */
    protected Folio _getFolio() {
        synchronized(_haveLoadedFolio) {
            if(!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }     
        return _folio;
    }
    /**
     * Saves the current queue state before resetting the folio with this operation's key.
     */
    @Override
    protected void cleanUp() {
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }
        _getFolio().reset(_key);
    }
    
    /**
     * The row is deleted when events are force-suppressed or the state is anything but FAILED. It
     * is also deleted for a terminal failure. Only a non-terminal failure keeps the row, so that
     * download can be restored and resumed.
     */
    @Override
    protected void triggerCompletion(boolean forceSuppressEvents) throws OperationException {
        super.triggerCompletion(forceSuppressEvents);
        if(getState() == OperationState.CANCELLED) {
            trackCancel();
        }
        
        if(forceSuppressEvents 
                || getState() != OperationState.FAILED 
                || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
            
        }
    }
    
    /**
     * Every internal access goes through this accessor so the persisted queue is restored before
     * first use; reading _sectionQueue directly could see an empty queue.
     */
    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        loadSerializedPersistenceData();
        return _sectionQueue;
    }
    
    /**
     * Same lazy restoration as _getSectionQueue, for the single-slot active set.
     */
    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }
    
    /**
     * Runs at most once per instance, and a null or empty string restores nothing. Each Section is
     * resolved by id through the Section DAO. On an I/O or SQL error the failure is only logged.
     * The flag stays set, so there is no retry, and the collections keep whatever was read before
     * the error.
     */
    private void loadSerializedPersistenceData() {
        synchronized(_haveLoadedQueues) {
            if(!_haveLoadedQueues.getAndSet(true)) {
                try {
                    if(_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                        byte[] persistenceData = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(persistenceData));
                        Queryable<Section> queryable = new Queryable<Section>() {
                            public Section queryForId(String id) throws SQLException {
                                return Section.getDao().queryForId(id);
                            }
                        };
                        _persistenceUtils.readPersistedObjectCollection(ois, _sectionQueue, queryable);
                        _persistenceUtils.readPersistedObjectCollection(ois, _activeSections, queryable);
                        ois.close();
                    }        
                } catch(IOException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }
            
    
    /**
     * Holds a full Wi-Fi lock, tagged with the download log category name, for the length of
     * doWork. Nothing is acquired when there is no application context or no WifiManager.
     */
    private void acquireWifiLock() {
        Context ctx = MainApplication.getAppContext();
        if(ctx != null) {
            WifiManager mgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if(mgr != null) {
                _wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if(!_wifiLock.isHeld()) {
                    _wifiLock.acquire();
                }
            }
        }
    }
    
    /**
     * Checks isHeld so that a lock never created, or already released, is not released again.
     */
    private void releaseWifiLock() {
        if(_wifiLock != null && _wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    /**
     * Starts the entitlement, download-allowance, manifest and metadata requests in parallel, then
     * reads their results in a fixed order with interruption checks in between. The disk-space
     * task runs only after the entitlement response has updated the folio, so it sees the server's
     * values. Failures wrapped in ExecutionException are unwrapped: three known types are tracked
     * and rethrown as they are, and anything else becomes UNKNOWN_ERROR. Exceptions thrown
     * directly in the try block pass through untouched.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException, IOException {

            checkForInterruption(true);
            
            final FutureTask<Boolean> verifyDownloadAllowed = new FutureTask<Boolean>(new Callable<Boolean>(){
                @Override
                public Boolean call() throws Exception {
                    return _distributionService.verifyDownloadAllowed();
                }
            });
            
            final FutureTask<EntitlementVerificationResponse> verifyEntitlement = new FutureTask<EntitlementVerificationResponse>(new Callable<EntitlementVerificationResponse>() {
                @Override
                public EntitlementVerificationResponse call() throws Exception {
                    return _distributionService.verifyEntitlement(_getFolio());
                }
            }); 
            
            final FutureTask<FolioDownloadException> prepareAndVerifyDiskSpace = new FutureTask<FolioDownloadException>(new Callable<FolioDownloadException>() {
                @Override
                public FolioDownloadException call() throws Exception {
                    // Problems are returned, not thrown, so get() hands them back unwrapped and
                    // they are thrown on the worker thread as FolioDownloadException.
                    if(_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                        return new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED, 
                                "Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion() + ")" +
                                        " is smaller than the min version(" +  MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION +  ")");
                    } else {
                        StorageLocation storageLocation = _storageUtils.getLocation(_folio.getVolumeId());
                        if(storageLocation == null || !storageLocation.canWrite()) {
                            return new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage is not present! Cannot download content.");
                        }

                        StatFs stat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
                        long bytesAvailable = 0;
                        // Before API 18 the getters return int, so one operand is cast to long
                        // before multiplying. Example: 1,000,000 blocks of 4096 bytes is
                        // 4,096,000,000, which is larger than Integer.MAX_VALUE.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                        }else{
                            bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                        }
                        // Compares against the folio's full download size, not just the bytes
                        // still missing.
                        if(bytesAvailable < _getFolio().getDownloadSize()) {
                            return new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, 
                                    "There is not enough space to download " + _getFolio());
                        } else {
                            return null;
                        }
                    }
                }
            });
            
            final FutureTask<FolioDescriptor> getManifest = getManifestFuture();
            final FutureTask<FolioDescriptor> getMetadata = getMetadataFuture();
                        
            // The disk-space task is not submitted here because it depends on the entitlement
            // update below.
            _executor.execute(verifyEntitlement);
            _executor.execute(verifyDownloadAllowed);
            _executor.execute(getManifest);
            _executor.execute(getMetadata);

            try {
                Boolean allowed = verifyDownloadAllowed.get();
                if(!allowed) {
                    throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, 
                            "It appears that this publisher account has run out of downloads.");
                }

                checkForInterruption(true);
                
                _er = verifyEntitlement.get();
                checkForInterruption(true);
    
                //verifyEntitlement failed in a fashion where it didn't throw an exception
                if(_er == null) {
                    throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the "+ _getFolio() +" does not appear to be valid");
                }
    
                // Update Folio Object with accurate info received from the server.
                _getFolio().updateWith(_key, _er.folioDescriptor);
    
                // Submitted only after updateWith, so the storage and size checks use the server
                // data.
                _executor.execute(prepareAndVerifyDiskSpace);
    
                checkForInterruption(true);
                
                FolioDownloadException diskException = prepareAndVerifyDiskSpace.get();
                if(diskException != null) {
                    throw diskException;
                }
                
                checkForInterruption(true);
                
                // finally ready to start downloading
                Iterator<Section> sectionDownloads = _getSectionQueue().iterator();
                Section curSection;
                long estimatedByteSizeFromSections = 0;
                // Sums the sizes of the sections still queued, as an estimate of the requested
                // bytes.
                while(sectionDownloads.hasNext()) {
                    curSection = sectionDownloads.next();
                    estimatedByteSizeFromSections += curSection.getDownloadSize();
                }
                
                // The estimate is used only while no requested total exists. Example: queued
                // sections of 300 and 700 bytes give 1000 when the total is 0; a total of 2500
                // already set by addSection is passed as null instead. The folio size becomes the
                // total and the state becomes METADATA.
                updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(), 
                        getProgress().getTotalRequestedBytes() > 0 ? null : estimatedByteSizeFromSections, null, null, null, FolioDownloadProgress.State.METADATA));
                
                // Start or resume is tracked only after the download is allowed, the entitlement
                // is valid and there is room on disk.
                trackStartResume();
                
                FolioDescriptor manifest = getManifest.get();  
                checkForInterruption(true);
                
                // A null manifest is treated like a failed retrieval: it is tracked and thrown.
                if(manifest == null) {
                    ManifestRetrievalFailedException trackingException = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                    trackFailure(trackingException);
                    throw trackingException;
                }
                
                _getFolio().updateWith(_key, manifest);
            
                checkForInterruption(true);
                
                FolioDescriptor metadata = getMetadata.get();
                checkForInterruption(true);
                
                if(metadata == null) {                
                    MetadataRetrievalFailedException trackingException = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                    trackFailure(trackingException);
                    throw trackingException;
                }
                
                _getFolio().updateWith(_key, metadata);
                
            } catch(ExecutionException e) {
                // Unwraps the failure raised inside a task so callers see its original type
                // instead of ExecutionException.
                Throwable wrappedCause = e.getCause();
                
                if(wrappedCause instanceof IllegalArgumentException ) {
                    trackFailure(wrappedCause);
                    throw (IllegalArgumentException) wrappedCause;
                } else if(wrappedCause instanceof ManifestRetrievalFailedException) {
                    trackFailure(wrappedCause);
                    throw (ManifestRetrievalFailedException) wrappedCause;
                } else if(wrappedCause instanceof MetadataRetrievalFailedException) {
                    trackFailure(wrappedCause);
                    throw (MetadataRetrievalFailedException) wrappedCause;
                } else {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
                    throw new FolioDownloadException(ViewerExceptionCode.UNKNOWN_ERROR, "Pre-download failed: " + wrappedCause);
                }
            } 
            checkForInterruption(true);
            
            // Saves the folio in the background after the entitlement, manifest and metadata
            // updates.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _getFolio().persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                    }
                }
            });
            
            preDownloadExtra();
    }

    /**
     * Subclasses that override this must still set _preDownloadComplete to true; otherwise the
     * doWork loop repeats pre-download on every pass.
     */
    protected void preDownloadExtra(){
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }
    
    /**
     * Only builds the task; it runs once preDownload submits it to the executor.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        FutureTask<FolioDescriptor> future =  new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveManifest(_folio);
            }
        });
        
        return future;
    }
    
    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        final FutureTask<FolioDescriptor> future =  new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveMetadata(_folio);
            }
        });
        
        return future;
    }
    
    /**
     * Sends the completion nonce from the entitlement response. A refusal throws before the state
     * becomes COMPLETED, so the folio is marked installed and viewable only after the server
     * accepts.
     */
    protected void postDownload() throws FolioDownloadException {
        updateProgressState(FolioDownloadProgress.State.NONCE);
        boolean fdclompete = _distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce);

        if(!fdclompete){
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        }
    
        updateProgressState(FolioDownloadProgress.State.COMPLETED);
        
        trackComplete();
        
        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }
    
    /**
     * Holds this object's monitor while changing the active set. It first reattaches to sections
     * that are still active, for example after a restore or a recoverable error, resuming inactive
     * operations and starting new ones where none exists. It then fills the free slot from the
     * queue. Persisting happens after the monitor is released.
     */
    private void processQueue() throws InterruptedException {

        checkForInterruption(true);
        synchronized(this) {
            if (!_getActiveSections().isEmpty()) {
                Operation stateChangingOperation = null;
                for (Section section : _getActiveSections()) {
                    stateChangingOperation = section.getCurrentStateChangingOperation();
                    if(stateChangingOperation == null) {
                        downloadSection(section);
                    } else if(!stateChangingOperation.isActive()) {
                        watchOperation(section);
                        stateChangingOperation.resume();
                    } else watchOperation(section);
    
                }
            }
            
            // Keeps polling until the slot is filled or the queue is empty. Example: with a queue
            // of A, rejected by shouldDownloadSection, and B, A is polled and dropped without
            // being requeued, then B becomes active and starts.
            while(_getActiveSections().size() < 1) {
                Section section; 
                // Polled under the queue's monitor, the same lock addSection holds while adding.
                synchronized(_getSectionQueue()) {
                    section = _getSectionQueue().poll();
                }
                if(section == null)
                    return;
    
                if(shouldDownloadSection(section)) {
                    _getActiveSections().add(section);
                    Operation stateChangingOperation = section.getCurrentStateChangingOperation();
                    if(stateChangingOperation != null) {
                        watchOperation(section);
                        stateChangingOperation.resume();
                    } else {
                        downloadSection(section);
                    }
                }
            }
        }
        
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e,
                    "There was a problem persisting the queue changes for foliodownload [%s]", this);
        }
    }

    /**
     * Only BaseSectionDownload operations are watched; the done handler removes both handlers, so
     * each watch ends with that operation's completion.
     */
    protected void watchOperation(Section section) {
        Operation stateChangingOperation = section.getCurrentStateChangingOperation();
        if(stateChangingOperation instanceof BaseSectionDownload<?>) {
            BaseSectionDownload<?> sectionDownload  = (BaseSectionDownload<?>) stateChangingOperation;
            sectionDownload.getProgressSignal().add(_progressHandler);
            sectionDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * Sets the flag before notifying so a worker that is not yet waiting still sees the signal
     * when it reaches the wait loop.
     */
    private void doMoreWork() {
        synchronized(_workLock) {
            _workSignalled = true;
            _workLock.notify();  
        }
    }
    
    /**
     * Copies the total, downloaded, extracted and validated bytes from the given progress and
     * passes null for requested bytes and state.
     */
    private void updateDownloadProgress(DownloadProgress subProgress) {
        synchronized(_progressLock) {
            updateProgress(getProgress().cloneForUpdate(subProgress.getTotalBytes(), 
                    null,
                    subProgress.getBytesDownloaded(), 
                    subProgress.getBytesExtracted(), 
                    subProgress.getBytesValidated(), null));
        }
    }
    
    /**
     * Changes only the state, passing null for every byte count.
     */
    protected void updateProgressState(FolioDownloadProgress.State state){
        synchronized(_progressLock) {
           updateProgress(getProgress().cloneForUpdate(null, null, null,null,null, state));
        }
    }
 
    /**
     * Passes only the requested byte total; every other field is null.
     */
    protected void updateRequestedBytesProgress(final long requestedBytes){
        synchronized(_progressLock){
            updateProgress(getProgress().cloneForUpdate(null, requestedBytes, null,null,null, null));
        }
    }
    
    /**
     * A FAILED state while the worker is still running is reported as an IllegalStateException. A
     * recorded error pauses the download, where trackPaused is skipped because the error is set,
     * then is tracked as recoverable and rethrown. It stays recorded until resume clears it.
     */
    private void checkForFailure() throws Throwable {
        if(getState() == OperationState.FAILED){
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }
        synchronized(_exceptionLock) {
            if(_executionException != null) {
                pause();
                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }
    
    /**
     * Rebuilds folio progress from the folio size. Downloaded bytes are the bytes of each active
     * section operation plus the full size of every installed section. Example: an active
     * operation at 400 and installed sections of 1000 and 600 give 2000. Each active operation's
     * progress is stored as the baseline, so the next event adds only new bytes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void resetProgress() {
        FolioDownloadProgress newProgress = new FolioDownloadProgress(_getFolio().getDownloadSize());
        long downloaded = 0;
        for(Section s:_getActiveSections()) {
            s.associateFolio(_getFolio());
            if(s.getCurrentStateChangingOperation() instanceof BaseSectionDownload<?>) {
                BaseSectionDownload current = (BaseSectionDownload) s.getCurrentStateChangingOperation();
                
                BaseSectionDownload.Progress p = current.getProgress();
                downloaded += p.getBytesDownloaded();
                _operationProgress.put(current, p);
            }
        }
        for(Section s:_getFolio().getSections().values()) {
            if(s.isInstalled()) {
                downloaded += s.getDownloadSize();
            }
        }
        
        newProgress.setBytesDownloaded(downloaded);
        
        setProgress(newProgress);
    }
    
    /**
     * Saves only after the operation has started, so changes made before doWork do not create a
     * row.
     */
    protected void persistIfStarted() {
        if(_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
        
    }
    /**
     * Joins the title, product id and issue id with ": ".
     */
    public String getFolioName(){
        return _getFolio().getMagazineTitle()+ ": " +_getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }
    
    /**
     * Used as a filter both in addSection and when processQueue polls a section.
     */
    protected abstract boolean shouldDownloadSection(Section section);
    /**
     * Called by processQueue for an active section that has no state-changing operation.
     */
    protected abstract void downloadSection(Section section);
    /**
     * Called from the done handler after the section's active and queue state is updated and
     * before the worker is woken.
     */
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> source);
    
    /**
     * DAO for the concrete type T, used by persist and unpersist.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;
    
    /**
     * Called after the verification and disk checks pass, before the manifest and metadata results
     * are read.
     */
    protected abstract void trackStartResume();
    /**
     * Called from pause only when no execution error is recorded.
     */
    protected abstract void trackPaused();
    protected abstract void trackPausedByAnotherDownload();
    protected abstract void trackCancel();
    /**
     * Called for failed manifest or metadata retrieval and for known pre-download errors unwrapped
     * from a task.
     */
    protected abstract void trackFailure(Throwable t);
    /**
     * Called from checkForFailure with the recorded section or network error before it is
     * rethrown.
     */
    protected abstract void trackRecoverableError(Throwable t);
    /**
     * Called from postDownload after the server accepts the completion and before the folio is
     * marked installed.
     */
    protected abstract void trackComplete();
}
