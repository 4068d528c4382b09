/*
 * Downloads every part of one section as a single operation that can be paused, resumed, suspended
 * or cancelled. doWork builds a priority queue of uninstalled parts and starts a limited number of
 * part downloads at once. It then waits on _workLock until the part-done handler wakes it. Each
 * part's progress is merged into a section-wide Progress by taking the difference from that part's
 * last snapshot. A failed part is put back in the queue and counted, and the section fails once
 * any part has failed twice. Both collections are serialized into a string column, written through
 * the subclass's DAO on the background executor, and read back lazily on first access.
 */
package com.elrivik.andersen.patternbook.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.library.operation.exceptions.OperationException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.PartDownloadException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.SectionDownloadException;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Content;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.model.OtherFolioPart;
import com.elrivik.andersen.patternbook.model.Section;
import com.elrivik.andersen.patternbook.model.vo.DownloadPriority;
import com.elrivik.andersen.patternbook.persistence.Persistable;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This class represents the downloading of a section and everything within it
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable {
	/**
	 * Limit on parts held in _activeDownloads. processQueue reads it on each pass, and the done
	 * handler sets it back to 4 when the prioritized article finishes. It is also the capacity of
	 * the ArrayBlockingQueue behind _activeDownloads, which is fixed when that field is built.
	 */
	protected int NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;
	
	@Inject
	static PersistenceManager _persistenceManager;
	
	/**
	 * Stored as the sectionId foreign-key column. After a row is loaded from the database,
	 * _getSection re-queries the full Section by its local storage id.
	 */
	@DatabaseField(columnName = "sectionId", foreign = true)
	private Section _section;

	/**
	 * This field will hold on to a serialized representation of all the lists
	 * and queues that will need to be persisted
	 */
	@DatabaseField(columnName = "serializedPersistenceData")
	protected String _serializedPersistenceData;

	/**
	 * Executor which is to be used for this download
	 */
	@Inject
	BackgroundExecutor _executor;

	@Inject
	SignalFactory _signalFactory;
	/**
	 * Progress handler for partDownload updates
	 */
	protected Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

		// Merges a part's progress into this section's total, but only while the section is
		// ACTIVE. It holds the inherited _progressLock that getProgress also uses, so lazy
		// creation and merging cannot interleave.
		@Override
		public void onDispatch(Operation<PartDownload.Progress> operation) {
			if (getState() == OperationState.ACTIVE) {
				synchronized (_progressLock) {
					Progress newProgress = getProgress().updateWith(operation.getProgress());
					updateProgress(newProgress);
				}
			}
		}
	};

	/**
	 * Part done handler for partDownload update
	 */
	protected Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		// Runs when a part operation is removed, whatever its end state, and updates the failure
		// counts, queue and active set before waking the work loop.
		@Override
		public void onDispatch(Operation<PartDownload.Progress> lastFailedOperation) {
			synchronized (_workLock) {
				// While this section is cancelled, the handler only frees the part's slot and
				// wakes doWork. It returns before persisting or calling notifyOthersPartDone.
				if (getState() == OperationState.CANCELLED) {
					synchronized (_activeDownloads) {
						FolioPart part = ((PartDownload) lastFailedOperation).getPart();
						if (_activeDownloads.remove(part)) {
							doMoreWork();
						}
					}
					return;
				}

				// A suspended part is not removed from _activeDownloads, so resume can find it and
				// resume its operation.
				boolean operationBecausePausedOrSuspended = false;
				if (lastFailedOperation.getState().equals(OperationState.SUSPENDED)) {
					operationBecausePausedOrSuspended = true;
				}

				// Detaches both handlers from the finished operation. A retry attaches them to its
				// new operation through watchOperation.
				lastFailedOperation.getProgressSignal().remove(_partProgressHandler);
				lastFailedOperation.getRemovedSignal().remove(_partDoneHandler);
				FolioPart part = (FolioPart) lastFailedOperation.getOwner();
				boolean hasFailed = lastFailedOperation.getState() == OperationState.FAILED;

				if (part == _prioritizedArticle) {
					NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;
				}
				// The first failure creates a record with count 1, and each later failure of the
				// same part increments it. For example, a part that fails twice reaches count 2,
				// and the next checkForFailure fails the whole section. A success clears the
				// part's record.
				if (hasFailed) {
					OperationFailure failure = _failedParts.get(part);
					if (failure == null) {
						failure = new OperationFailure();
						failure.lastFailedOperation = lastFailedOperation;
						_failedParts.put(part, failure);
					} else {
						failure.lastFailedOperation = lastFailedOperation;
						failure.numberOfFailures++;
					}
				} else {
					// If there was a failure and its fixed now just remove
					// from the failures no matter.
					_failedParts.remove(part);
				}
				synchronized (_activeDownloads) {

					// A failed part goes back into the priority queue and is retried by a later
					// processQueue pass.
					if (hasFailed) {
						// put a failed part back in the download queue so it
						// gets retried.
						_downloadQueue.add(part);
					} else {
						DpsLog.d(DpsLogCategory.DOWNLOAD, "Part(%s) download completed.", part);
					}

					// a suspended part stays in the active downloads
					if (!operationBecausePausedOrSuspended && _activeDownloads.remove(part)) {
						doMoreWork();
					} else {
						DpsLog.e(
								DpsLogCategory.DOWNLOAD,
								"PartDownload completed but was unable to be removed from activeDownload collection.");
					}
				}
			}

			// Persisting is skipped when the part ended cancelled or suspended.
			// notifyOthersPartDone runs in every case except the early cancelled return above.
			if (lastFailedOperation.getState() != OperationState.CANCELLED && lastFailedOperation.getState() != OperationState.SUSPENDED) {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e,
							"There was a problem persisting the sectiondownload [%s]", this);
				}
			}
			notifyOthersPartDone();
		}
	};
	/**
	 * Prevent doing more than one persist operation simultaneously
	 */
	private final Object _persistenceLock = new Object();
	/**
	 * have we queried this section from the DB to init
	 */
	protected AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
	/**
	 * make sure unpersist only happens once.
	 */
	protected AtomicBoolean _unpersisted = new AtomicBoolean(false);
	/**
	 * Failures per part; the section download fails once any part has failed
	 * at least twice
	 */
	private final Map<FolioPart<?>, OperationFailure> _failedParts = new ConcurrentHashMap<FolioPart<?>, OperationFailure>();
	@Inject
	PersistenceUtils _persistenceUtils;

	/**
	 * This is the article which has a higher priority then others and hence is
	 * the next one that should be downloaded before others
	 */
	protected Article _prioritizedArticle = null;

	/**
	 * did we load the serialized data from db
	 */
	private final AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);

	/**
	 * Internal queue for the next downloads
	 */
	protected final PriorityQueue<FolioPart<?>> _downloadQueue = new PriorityQueue<FolioPart<?>>(100, new FolioPartComparator());
	/**
	 * Internal track for active downloads
	 */
	protected final Collection<FolioPart<?>> _activeDownloads = new ArrayBlockingQueue<FolioPart<?>>(NUM_SIMULTANEOUS_PART_DOWNLOADS);

	@Inject
	OperationFactory _operationFactory;

	/**
	 * Monitor that doWork waits on. doMoreWork notifies it, and it also keeps the done handler's
	 * bookkeeping from overlapping processQueue.
	 */
	private final Object _workLock = new Object();
	
	@Inject
	FolioViewModel _folioViewModel;

	/**
	 * Orders the download queue. The prioritized article comes first, then higher DownloadPriority
	 * ordinal, then OtherFolioPart before other parts, then articles by distance from the
	 * prioritized article's index, with the right side before the left. For example, with the
	 * pivot at index 5, articles 3 to 7 come out as 5, 6, 7, 4, 3.
	 */
	private final class FolioPartComparator implements Comparator<FolioPart<?>> {

		@Override
		public int compare(FolioPart<?> object1, FolioPart<?> object2) {

			if (object1 == object2) {
				return 0;
			}
			// Null entries sort after all non-null parts.
			if (object1 == null) {
				return 1;
			}
			if (object2 == null) {
				return -1;
			}

			// The prioritized article beats every other part, even one with a higher
			// DownloadPriority.
			if (object1 == _prioritizedArticle) {
				return -1;
			}
			if (object2 == _prioritizedArticle) {
				return 1;
			}
			DownloadPriority folio1Priority = object1.getDownloadPriority();
			DownloadPriority folio2Priority = object2.getDownloadPriority();

			// the higher download priority goes first
			if(folio1Priority.ordinal() > folio2Priority.ordinal()){
				return -1;
			}
			if(folio1Priority.ordinal() < folio2Priority.ordinal()){
				return 1;
			}
			// other folio parts go before the rest
			if (object1 instanceof OtherFolioPart && !(object2 instanceof OtherFolioPart)) {
				return -1;
			}

			if (!(object1 instanceof OtherFolioPart) && (object2 instanceof OtherFolioPart)) {
				return 1;
			}

			// Two OtherFolioParts tie, so the queue's order between them is unspecified.
			if (object1 instanceof OtherFolioPart && object2 instanceof OtherFolioPart) {
				return 0;
			}

			// With no prioritized article the pivot index is 0, so articles then sort by ascending
			// index.
			int priorityArticleIndex = 0;
			if (_prioritizedArticle != null) {
				priorityArticleIndex = _prioritizedArticle.getIndex();
			}
			// Parts that are not Articles get MAX_VALUE. They land after every article at or right
			// of the pivot, but before the articles to its left.
			int object1ArticleIndex = Integer.MAX_VALUE;
			if (object1 instanceof Article) {
				object1ArticleIndex = ((Article) object1).getIndex();
			}
			int object2ArticleIndex = Integer.MAX_VALUE;
			if (object2 instanceof Article) {
				object2ArticleIndex = ((Article) object2).getIndex();
			}

			// Matches by index, so any article whose index equals the pivot's goes first.
			if (object1ArticleIndex == priorityArticleIndex) {
				return -1;
			}
			if (object2ArticleIndex == priorityArticleIndex) {
				return 1;
			}

			// to the right of priority article so goes first
			if (object1ArticleIndex >= priorityArticleIndex && object2ArticleIndex < priorityArticleIndex) {
				return -1;
			}
			if (object2ArticleIndex >= priorityArticleIndex && object1ArticleIndex < priorityArticleIndex) {
				return 1;
			}

			// figure out if they both are on a same side , then sort by closest
			// to article.

			// if they are both greater then sort by which is the closest to the
			// prioritized one
			if (object1ArticleIndex > priorityArticleIndex && object2ArticleIndex > priorityArticleIndex) {
				// we want the minimum first
				if (object1ArticleIndex < object2ArticleIndex) {
					return -1;
				}

				if (object2ArticleIndex < object1ArticleIndex) {
					return 1;
				}
			}

			// Left of the pivot, the higher index is nearer the pivot and goes first.
			if (object1ArticleIndex < priorityArticleIndex && object2ArticleIndex < priorityArticleIndex) {
				if (object1ArticleIndex > object2ArticleIndex) {
					return -1;
				}

				if (object2ArticleIndex > object1ArticleIndex) {
					return 1;
				}
			}
			// Equal indices on the same side tie.
			return 0;

		}

	};

	/**
	 * Failure is not terminal. triggerCompletion relies on this to keep the persisted row after a
	 * failure, so the download can later resume from its saved queues.
	 */
	BaseSectionDownload() {
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_isFailureTerminal = false;
	}

	/**
	 * an individual part is finished any listeners to a section in progress can
	 * get their next
	 */
	protected void notifyOthersPartDone() {

	}

	/**
	 * Builds the section progress lazily on first request by scanning the section's parts. This
	 * happens under the same lock the part progress handler uses.
	 */
	@Override
	public Progress getProgress() {
		synchronized (_progressLock) {
			if (super.getProgress() == null) {

				createQueuesAndProgress();
				super.getProgress()._section = _getSection();

			}
			return super.getProgress();
		}
	}

	/**
	 * Only when the base state change succeeds does this pause each active part's current
	 * operation. The parts stay in _activeDownloads and are persisted if the operation has
	 * started.
	 */
	@Override
	public boolean pause() {
		boolean returnValue = false;
		if (super.pause()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] SectionDownload w/ id: %s, %d active part", getId(),
					_activeDownloads.size());

			synchronized (_activeDownloads) {
				Iterator<FolioPart<?>> iterator = _activeDownloads.iterator();
				while (iterator.hasNext()) {
					FolioPart<?> part = iterator.next();
					Operation<?> pausableOperation = part.getCurrentStateChangingOperation();
					if (pausableOperation != null) {
						pausableOperation.pause();
					}
				}

			}

			persistIfStarted();

			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Clears failure counts so every part gets a fresh allowance of two failures. Installed parts
	 * are then dropped from the active set. An active part with no current operation gets a new
	 * download. Any other part has its handlers re-attached and is resumed. Finally the loop is
	 * woken.
	 */
	@Override
	public boolean resume() {
		boolean returnValue = false;
		if (super.resume()) {

		
			_failedParts.clear();
			synchronized (_activeDownloads) {
				// Uses the accessor so persisted queues are loaded before being iterated.
				Iterator<FolioPart<?>> iterator = _getActiveDownloads().iterator();

				while (iterator.hasNext()) {
					FolioPart<?> part = iterator.next();
					if (part.isInstalled()) {
						iterator.remove();
					} else {
						Operation<?> resumableOperation = part.getCurrentStateChangingOperation();

						if (resumableOperation == null || resumableOperation.isActive()) {
							if (resumableOperation == null) {
								startDownload(part);
							} else {

								watchOperation(resumableOperation);
								resumableOperation.resume();
							}

						} else {

							watchOperation(resumableOperation);
							resumableOperation.resume();
						}
					}
				}

			}

			persistIfStarted();

			doMoreWork();
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Cancels each active part's operation. The done handler, seeing this section CANCELLED, then
	 * removes each part from the active set and wakes the loop.
	 */
	@Override
	public boolean cancel() {
		boolean returnValue = false;

		if (super.cancel()) {
			synchronized (_activeDownloads) {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "[CANCEL] SectionDownload w/ id: %s, %d active part", getId(),
						_activeDownloads.size());
				Iterator<FolioPart<?>> iterator = _activeDownloads.iterator();
				while (iterator.hasNext()) {
					FolioPart<?> part = iterator.next();
					Operation<?> cancelableOperation = part.getCurrentStateChangingOperation();
					if (cancelableOperation != null) {
						cancelableOperation.cancel();
					}
				}
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * Suspends each active part's operation. Suspended parts stay in _activeDownloads, as the done
	 * handler leaves them there.
	 */
	@Override
	public boolean suspend() {
		boolean returnValue = false;

		if (super.suspend()) {
			synchronized (_activeDownloads) {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "[SUSPEND] SectionDownload w/ id: %s, %d active part", getId(),
						_activeDownloads.size());

				Iterator<FolioPart<?>> iterator = _activeDownloads.iterator();
				while (iterator.hasNext()) {
					FolioPart<?> part = iterator.next();
					Operation<?> suspendableOperation = part.getCurrentStateChangingOperation();
					if (suspendableOperation != null) {
						suspendableOperation.suspend();
					}
				}
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * Main loop. Each pass fills free slots from the queue and waits until a part finishes, then
	 * checks for interruption and failure. It ends when both collections are empty, and the
	 * section is then marked installed for _key.
	 */
	@Override
	public void doWork() throws Throwable {

		if (_getSection() == null) {
			throw new IllegalStateException("setSection was never called for SectionDownload");
		}

		// Calling _getDownloadQueue first loads any persisted queues, so the parts are scanned
		// only when nothing was restored.
		if (_getDownloadQueue().size() == 0 && _activeDownloads.size() == 0) {
			createQueuesAndProgress();
		}
		preDownloadSection();
		for (;;) {
			// Locks are always taken as _activeDownloads then _downloadQueue, the same order used
			// by persist and loadSerializedPersistenceData.
			synchronized (_activeDownloads) {
				synchronized (_downloadQueue) {
					if (_downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
						// downloads are done!
						break;
					}
				}
			}

			// wait releases _workLock, which lets the done handler enter it and notify. When
			// processQueue left no active part, the loop continues without waiting.
			synchronized (_workLock) {
				processQueue();
				
				if (_getActiveDownloads().size() > 0) {
					_workLock.wait();
				}
			}
			checkForInterruption();
			checkForFailure();
		}
		_getSection().setInstalled(_key, true);
	}

	protected abstract void preDownloadSection();

	/**
	 * Setting the flag stops _getSection from re-querying the database for a section given
	 * directly.
	 */
	public void setSection(Section section) {
		_section = section;
		_haveLoadedSection.set(true);
		setOwner(section);
	}

	public Section getSection() {
		return _getSection();
	}

	public abstract Dao<T, String> getInternalDao() throws SQLException;

	/**
	 * Returns at once after unpersist. Otherwise it schedules a background write that snapshots
	 * both collections and saves the row, but only while some part is queued or active. If
	 * serialization fails, the previous string is written unchanged.
	 */
	public void persist() throws SQLException {
		if (!this._unpersisted.get()) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (_activeDownloads) {
						synchronized (_downloadQueue) {
							if (_getDownloadQueue().size() > 0 || _activeDownloads.size() > 0) {

								DpsLog.d(DpsLogCategory.DOWNLOAD,
										"now persisting PartDownload w/id: %s and section: %s", getId(), getSection());
								// The download queue is written first and the active set second,
								// and loadSerializedPersistenceData reads them back in that same
								// order.
								List<Collection<FolioPart<?>>> collections = new ArrayList<Collection<FolioPart<?>>>(2);
								collections.add(0, _downloadQueue);
								collections.add(1, _activeDownloads);

								try {
									_serializedPersistenceData = _persistenceUtils
											.writeObjectCollectionsForPersistence(collections);
								} catch (IOException e) {
									DpsLog.e(DpsLogCategory.DOWNLOAD, e,
											"There was a problem serializing the FolioPart collections for sectiondownload [%s]",
											BaseSectionDownload.this);
								}

								// Serializes createOrUpdate with the delete in unpersist.
								synchronized (_persistenceLock) {
									try {
										getInternalDao().createOrUpdate((T) BaseSectionDownload.this);
									} catch (SQLException e) {
										DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist SectionDownload.");
									}
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * getAndSet lets only the first call schedule the delete, and it also turns every later
	 * persist into a no-op.
	 */
	public void unpersist() throws SQLException {
		if (!this._unpersisted.getAndSet(true)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (_persistenceLock) {
						try {
							getInternalDao().delete((T) BaseSectionDownload.this);
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist SectionDownload.");
						}
					}
				}
			});
		}
	}

	/**
	 * On first use, a section that was not passed to setSection is re-queried by its id, and
	 * setSection then marks it loaded. If the query fails, the existing reference is returned.
	 */
	protected Section _getSection() {
		synchronized (_haveLoadedSection) {
			if (!_haveLoadedSection.getAndSet(true)) {
				try {
					setSection(Section.getDao().queryForId(_section.getLocalStorageId()));
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting section, sectionId = %s",
							_section.getLocalStorageId());
				}
			}
		}

		return _section;
	}

	/**
	 * Sums byte counts over the section's parts to build the initial Progress and queues each
	 * uninstalled part. Installed parts count their full size in all three counters. Parts with an
	 * installed version but no PartDownload running count their temp file length as downloaded.
	 * Parts with a running PartDownload contribute its progress. For example, parts of 100, 200
	 * and 300 bytes, where the first is installed and the second has 50 bytes on disk, give a
	 * total of 600, 150 downloaded and 100 validated.
	 */
	protected void createQueuesAndProgress() {
		long bytesDownloaded = 0;
		long bytesValidated = 0;
		long bytesExtracted = 0;
		long totalBytes = 0;
		SignalingMap<String, FolioPart<?>> parts = getSection().getPartsMap();
		synchronized (_downloadQueue) {
			for (FolioPart<?> part : parts.values()) {
				totalBytes += part.getDownloadSize();
				if (part.isInstalled()) {
					bytesDownloaded += part.getDownloadSize();
					bytesValidated += part.getDownloadSize();
					bytesExtracted += part.getDownloadSize();
				} else {
					if(part.getInstalledVersion()>-1){
						if (part.getCurrentStateChangingOperation() == null
								|| !(part.getCurrentStateChangingOperation() instanceof PartDownload)) {
							try {

								if (part.getSection() != _getSection()) {
									part.associateSection(_getSection(), true);
								}

								// File.length returns 0 for a missing file, so a part with no temp
								// file adds nothing.
								File file = part.getTempFile(_key);

								long fileSize = file.length();
								bytesDownloaded += fileSize;

								PartDownload.Progress partdownload = new PartDownload.Progress(part);
								partdownload._bytesDownloaded = fileSize;
								// Seeds the baseline that updateWith subtracts from, so bytes
								// already counted here are not added again.
								Progress._partProgressMap.put(part, partdownload);

							} catch (Exception e) {
								DpsLog.e(DpsLogCategory.DOWNLOAD, e);
							}
						} else {
							PartDownload partDownloadOperation = (PartDownload) part.getCurrentStateChangingOperation();

							PartDownload.Progress progress = partDownloadOperation.getProgress();
							bytesDownloaded += progress.getBytesDownloaded();
							bytesValidated += progress.getBytesValidated();
							bytesExtracted += progress.getBytesExtracted();

							Progress._partProgressMap.put(progress.getContent(), progress);
							// An in-flight download is adopted, with handlers attached so its
							// later updates and completion reach this section.
							partDownloadOperation.getProgressSignal().add(_partProgressHandler);
							partDownloadOperation.getRemovedSignal().add(_partDoneHandler);
						}
					}else{
						// A part with installed version -1 drops any stale snapshot, so its next
						// report is counted in full.
						Progress._partProgressMap.remove(part);
						
					}

					// Skips parts already queued or active, so a rebuild never adds a part twice.
					if (!this._getDownloadQueue().contains(part) && !this._activeDownloads.contains(part)) {
						this._getDownloadQueue().add(part);
					}
				}
			}
		}
		Progress progress = new Progress(_getSection(), totalBytes);
		progress._bytesDownloaded = bytesDownloaded;
		progress._bytesValidated = bytesValidated;
		progress._bytesExtracted = bytesExtracted;
		updateProgress(progress);

	}

	@Override
	protected void cleanUp() {
		// Resets the section's installed version for _key to -1.
		_getSection().setInstalledVersion(_key, -1);
	}

	@Override
	protected void triggerCompletion(boolean sucess) throws OperationException {
		super.triggerCompletion(sucess);
		// Removes the persisted row after success, after any end other than FAILED, or after a
		// terminal failure. A non-terminal failure keeps the row so the queues can be restored.
		if (sucess || getState() != OperationState.FAILED || isFailureTerminal()) {
			try {
				unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}

	/**
	 * Loads persisted queues first. The live collection is returned after the lock is released, so
	 * callers must synchronize on it themselves.
	 */
	protected PriorityQueue<FolioPart<?>> _getDownloadQueue() {
		loadSerializedPersistenceData();
		synchronized (_downloadQueue) {
			return _downloadQueue;
		}
	}

	protected Collection<FolioPart<?>> _getActiveDownloads() {
		loadSerializedPersistenceData();

		synchronized (_activeDownloads) {
			return _activeDownloads;
		}
	}

	/**
	 * Runs at most once per instance, since the flag is set before reading. It fills the
	 * collections only when the stored string is non-empty and both collections are empty. The
	 * string is Base64-decoded, and the two collections are read in the order persist wrote them,
	 * with parts resolved by id. Read errors are logged, which can leave the collections partly
	 * filled.
	 */
	private void loadSerializedPersistenceData() {
		synchronized (this._haveLoadedQueues) {
			if (!_haveLoadedQueues.getAndSet(true)) {

				synchronized (_activeDownloads) {
					synchronized (_downloadQueue) {
						// load any downloadqueue or activedownloads from
						// database persistence
						if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
							// only fill the queues while they are still empty
							if (_downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
								try {
									byte[] decoded = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);

									ObjectInputStream inputStream = new ObjectInputStream(
											new ByteArrayInputStream(decoded));
									Queryable<FolioPart<?>> queryForIds = new Queryable<FolioPart<?>>() {
										@Override
										public FolioPart<?> queryForId(String id) throws SQLException {
											return FolioPart.queryForId(id);
										}
									};

									_persistenceUtils.readPersistedObjectCollection(inputStream, _downloadQueue,
											queryForIds);
									_persistenceUtils.readPersistedObjectCollection(inputStream, _activeDownloads,
											queryForIds);
									inputStream.close();

								} catch (StreamCorruptedException e) {
									DpsLog.w(DpsLogCategory.DATABASE, e,
											"Unable to read persisted data for sectiondownload [%s]", this);
								} catch (IOException e) {
									DpsLog.e(DpsLogCategory.DATABASE, e,
											"Unable to read persisted data for sectiondownload [%s]", this);
								} catch (SQLException e) {
									DpsLog.w(DpsLogCategory.DATABASE, e,
											"Unable to read persisted data for sectiondownload [%s]", this);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Throws if the state is already FAILED. Otherwise, once any part has failed twice, it sets
	 * FAILED and throws an exception holding each failed part's last error.
	 */
	private synchronized void checkForFailure() throws Throwable {
		if (getState() == OperationState.FAILED) {
			throw new IllegalStateException("SectionDownload appears to have failed but the thread is still executing!");
		}

		if (_failedParts.size() != 0) {
			// failed parts are retried; the section only fails once a part
			// has failed too often
			if (sectionConsideredFailed()) {
				setState(OperationState.FAILED);
				throw getError(_failedParts.values());
			}
		}
	}

	/**
	 * A section is considered failed once any of its parts has failed at least
	 * twice.
	 * 
	 * @return whether the section download has failed
	 */
	private boolean sectionConsideredFailed() {
		// The highest failure count across parts decides; a count of 2 or more fails the section.
		int maxNumOfFailures = 0;
		for (OperationFailure failure : this._failedParts.values()) {
			maxNumOfFailures = Math.max(maxNumOfFailures, failure.numberOfFailures);
		}
		return maxNumOfFailures >= 2;
	}

	private SectionDownloadException getError(Collection<OperationFailure> failures) {

		List<Throwable> throwables = new ArrayList<Throwable>();
		for (OperationFailure failure : failures) {
			throwables.add(failure.lastFailedOperation.getThrowable());
		}

		return new SectionDownloadException("Download of " + _getSection() + " failed", throwables);
	}

	/**
	 * Fills free slots while the operation is active, below the limit and not failed. A polled
	 * part with no operation gets a new download. An INITIALIZED PartDownload is started, and a
	 * PAUSED or ACTIVE one is resumed. A CANCELLED or SUSPENDED one is replaced once its removed
	 * signal fires. Any other state or operation type throws.
	 */
	private void processQueue() throws PartDownloadException {
		synchronized (_workLock) {
			// start or resume parts from the download queue until the limit of
			// simultaneous downloads is reached
			synchronized (_activeDownloads) {

				// The limit is read once per pass, so changes made during the pass apply from the
				// next call.
				int currentDownloadNum = NUM_SIMULTANEOUS_PART_DOWNLOADS;

				// Stops starting parts once a part has failed twice, so checkForFailure can end
				// the section.
				while (isActive() && _activeDownloads.size() < currentDownloadNum && !sectionConsideredFailed()) {
					FolioPart<?> part;
					
					synchronized (_downloadQueue) {
						part = _downloadQueue.poll();
					}
					
					if (part == null) {
						// An empty queue returns before the persist below.
						return;
					} else {

						// A polled part that is already active is dropped from the queue rather
						// than started twice.
						if (!_activeDownloads.contains(part)) {
							Operation<?> stateChangingOperation = part.getCurrentStateChangingOperation();
							if (stateChangingOperation == null) {
								_activeDownloads.add(part);
								startDownload(part);
							} else if (stateChangingOperation instanceof PartDownload) {

								OperationState state = stateChangingOperation.getState();
								if (state == OperationState.INITIALIZED) {
									_activeDownloads.add(part);
									try {
										watchOperation(stateChangingOperation);
										stateChangingOperation.start(_executor);
									} catch (DoubleStartException e) {
										DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
									}

								} else if (state == OperationState.PAUSED || state == OperationState.ACTIVE) {
									_activeDownloads.add(part);
									watchOperation(stateChangingOperation);
									stateChangingOperation.resume();

								} else if (state == OperationState.CANCELLED || state == OperationState.SUSPENDED) {

									// The slot is taken now, and the new download starts only
									// after the old operation's removed signal fires.
									_activeDownloads.add(part);
									( (PartDownload) stateChangingOperation).getRemovedSignal().add(
											new Signal.Handler<Operation<PartDownload.Progress>>() {

												@Override
												public void onDispatch(Operation<PartDownload.Progress> signal) {
													startDownload(part);
												}
											});

								}else {
									throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE,
											"A download for " + part + " already exists and seems to be in an Illegal state: "
													+ stateChangingOperation.getState());
								}
							} else {
								throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE,
										"There is already a stateChangingOperation assocaited with " + part);
							}
						}
					}
				}
			}
		}
		// Reached only when the loop ends without emptying the queue. It saves the updated queue
		// and active set.
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem persisting sectiondownload [%s]", this);
		}

	}

	/**
	 * Handlers are attached before start, so the first progress and completion signals are not
	 * missed.
	 */
	private void startDownload(FolioPart<?> part) {
		Operation<?> operation = _operationFactory.createPartDownload(part);
		try {
			watchOperation(operation);
			operation.start(_executor);
		} catch (DoubleStartException e) {
			DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
		}
	}

	/**
	 * Only PartDownload operations get the progress and done handlers; other operations are
	 * ignored.
	 */
	private void watchOperation(Operation<?> operation) {
		if (operation instanceof PartDownload) {
			( (PartDownload) operation).getProgressSignal().add(_partProgressHandler);
			( (PartDownload) operation).getRemovedSignal().add(_partDoneHandler);
		}
	}

	/**
	 * Wakes up the work loop waiting in doWork
	 */
	private void doMoreWork() {
		// A single notify is enough because the doWork loop is the only waiter on _workLock.
		synchronized (_workLock) {
			_workLock.notify();
		}
	}

	private void persistIfStarted() {
		// Persisting waits until the operation has started, so a download that never started
		// writes no row.
		if (_started.get()) {
			try {
				persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}

	}

	/**
	 * Section-wide byte totals built on PartDownload.Progress, with null content, plus per-part
	 * snapshots used to compute the difference in each update.
	 */
	public static class Progress extends PartDownload.Progress {

		/**
		 * a map of all the parts that belong to this section and their progress
		 */
		protected static final Map<Content<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<Content<?>, PartDownload.Progress>();

		/**
		 * Progress - a folio or section progress requires the info of the
		 * current section and the total size of the folio to be installed
		 */
		protected Section _section;

		/**
		 * Constructor for <code>Progress</code>
		 * 
		 * @param section
		 *            Section associated with this progress report
		 * @param totalBytes
		 *            total size, in bytes, of this operation
		 */
		public Progress(Section section, long totalBytes) {
			super(totalBytes, null);
			_section = section;
		}

		/**
		 * updates the current progress with the progress of the subject
		 * 
		 * @param otherProgress
		 *            the progress made
		 * @return this progress, updated
		 * 
		 */
		protected synchronized Progress updateWith(PartDownload.Progress otherProgress) {
			// Adds only the change since this part's last snapshot. For example, a snapshot at 300
			// bytes and a new report of 450 add 150. With no snapshot, the full reported values
			// are added.
			PartDownload.Progress partProgress = _partProgressMap.get(otherProgress.getContent());
			long bytesDownloaded = otherProgress.getBytesDownloaded();
			long bytesValidated = otherProgress.getBytesValidated();
			long bytesExtracted = otherProgress.getBytesExtracted();
			
			if (partProgress != null) {				
				
				bytesDownloaded = (bytesDownloaded - partProgress.getBytesDownloaded());
				bytesValidated = (bytesValidated - partProgress.getBytesValidated());
				bytesExtracted = (bytesExtracted - partProgress.getBytesExtracted());
			}if(bytesDownloaded<0){
				DpsLog.i(DpsLogCategory.DOWNLOAD,"Progress for part [%s] is decreasing from %d to %d", otherProgress.getContent(), partProgress.getBytesDownloaded(), bytesDownloaded);
			}
			
			// Stores a clone, so later changes to the part's own progress object do not move the
			// baseline.
			_partProgressMap.put(otherProgress.getContent(), otherProgress.clone());
			_bytesDownloaded += bytesDownloaded;
			_bytesValidated += bytesValidated;
			_bytesExtracted += bytesExtracted;
			return this;
		}

		@Override
		public Progress clone() {
			// The copy carries the section, total and three counters. The per-part map is static
			// and is not copied.
			Progress progress = new Progress(_section, _totalBytes);
			progress._bytesDownloaded = _bytesDownloaded;
			progress._bytesValidated = _bytesValidated;
			progress._bytesExtracted = _bytesExtracted;
			return progress;
		}
	}

	private class OperationFailure {
		public Operation<PartDownload.Progress> lastFailedOperation;
		/**
		 * Starts at 1 because a record is created on a part's first failure.
		 */
		public int numberOfFailures = 1;
	}
}
