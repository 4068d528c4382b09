/*
 * FolioDownload is a persisted download operation for a folio. It downloads each section that is
 * not yet installed by starting a SectionDownload on the executor, and it lets callers move an
 * article to the front of the active section download. It marks the folio viewable when a section
 * download dispatches its priority-download-done signal. It also reports start or resume,
 * completion, failure, cancel, pause and recoverable errors to the tracker service. Articles
 * prioritized before the pre-download step finishes are queued under a lock on the queue and
 * replayed by preDownloadExtra.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.analytics.AnalyticsFolioDownloadErrorType;
import com.elrivik.andersen.patternbook.analytics.AnalyticsFolioDownloadPathingState;
import com.elrivik.andersen.patternbook.analytics.PurchaseType;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.operation.exceptions.FolioDownloadException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.ManifestRetrievalFailedException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.MetadataRetrievalFailedException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.SectionDownloadException;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Section;
import com.elrivik.andersen.patternbook.persistence.ModelObjectCache;
import com.elrivik.andersen.patternbook.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload>
{
	/**
	 * Shared DAO for all FolioDownload rows; getDao creates it on first use and returns the same
	 * instance afterwards.
	 */
	private static Dao<FolioDownload, String> _dao = null;
	/**
	 * Article most recently handed to a SectionDownload, compared by reference, so asking again
	 * for the same article returns true without reprioritizing a second time.
	 */
	private Article _lastPrioratized = null;
	/**
	 * Articles requested before they could be passed to a section download, in request order and
	 * without duplicates; access is synchronized on the deque itself.
	 */
	private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();
	
	public static Dao<FolioDownload, String> getDao()
		throws java.sql.SQLException
	{
		if(_dao == null)
		{
			_dao = _persistenceManager.createDao(FolioDownload.class);
		}
		return _dao;
	}
	
	@Override
	public void postConstruct()
	{
		// Registers this instance in the DAO's object cache under its id so lookups by id return
		// this object; a cache failure is only logged and construction continues.
		if(getId() != null)
		{
			try
			{
				((ModelObjectCache)getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), this);
			}
			catch(java.sql.SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
			}
		}
		super.postConstruct();
	}
	
	/**
	 * Returns false only when the article is not the last one prioritized and the folio is not yet
	 * viewable. Otherwise it passes the article directly to an active section download, or queues
	 * it for preDownloadExtra, and returns true.
	 */
	public boolean prioritizeArticle(Article article)
	{
		boolean isCompleted = false;
		if(article == _lastPrioratized)
		{
			isCompleted = true;
		}
		else if(_getFolio().isViewable())
		{
			boolean wasPrioritized = false;
			if(_preDownloadComplete)
			{
				Section parentSection = article.getSection();
				// Direct reprioritizing needs the article's section to be active and that
				// section's current operation to be a running SectionDownload.
				if(_getActiveSections().contains(parentSection))
				{
					Operation operation = parentSection.getCurrentStateChangingOperation();
					if(operation instanceof SectionDownload && operation.isActive())
					{
						_lastPrioratized = article;
						((SectionDownload)operation).reprioritizeArticle(article);
						isCompleted = true;
						wasPrioritized = true;
					}
				}
			}
			if(!wasPrioritized)
			{
				synchronized(_pendingPrioritizedArticleQueue)
				{
					// Removing before adding moves a repeated request to the tail. For queue [A,
					// B], a second request for A gives [B, A], so A is replayed last and becomes
					// _lastPrioratized.
					_pendingPrioritizedArticleQueue.remove(article);
					_pendingPrioritizedArticleQueue.add(article);
				}
				isCompleted = true;
			}
		}
		return isCompleted;
	}
	
	@Override
	public Dao<FolioDownload, String> getInternalDao()
		throws java.sql.SQLException
	{
		return getDao();
	}

	@Override
	protected void preDownloadExtra()
	{
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		// Once this flag is set, prioritizeArticle tries the section download first instead of
		// queueing.
		_preDownloadComplete = true;
		if(_getActiveSections().size() > 0)
		{
			// Queued articles are replayed against the first active section's operation only. With
			// no active sections the queue is left untouched.
			SectionDownload op = (SectionDownload)_getActiveSections().toArray(new Section[0])[0].getCurrentStateChangingOperation();
			prioritizePendingArticles(op);
		}
	}

	@Override
	protected boolean shouldDownloadSection(Section section)
	{
		return !section.isInstalled();
	}

	@Override
	protected void downloadSection(Section section)
	{
		Operation downloadOperation = _operationFactory.createSectionDownload(section);
		// The section is watched before start, so the priority signal handler is attached before
		// the download runs.
		watchOperation(section);
		try
		{
			downloadOperation.start(_executor);
		}
		catch (Operation.DoubleStartException e)
		{
			//this can't happen. We're creating a brand new operation.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}	
	}
	
	@Override
	protected void watchOperation(Section section)
	{
		super.watchOperation(section);
		Operation op = section.getCurrentStateChangingOperation();
		if(op instanceof SectionDownload)
		{
			((SectionDownload)op).getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
		}
	}
	
	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
	{}

	private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void data)
		{
			// Only the first dispatch does work: it makes the folio viewable and persists it on
			// the executor rather than on the dispatching thread. A failed persist is only logged.
			if(!_getFolio().isViewable())
			{
				_getFolio().setViewable(_key, true);
				final Folio folioToPersist = _getFolio();
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							folioToPersist.persist();
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
						}
					}
				};
				_executor.execute(task);
			}
		}
	};
	
	private void prioritizePendingArticles(SectionDownload op)
	{
		synchronized(_pendingPrioritizedArticleQueue)
		{
			// Articles are replayed in queue order and the last one becomes _lastPrioratized. The
			// queue is cleared even when op is null, which drops those requests.
			if(!_pendingPrioritizedArticleQueue.isEmpty() && op != null)
			{
				for(Article article : _pendingPrioritizedArticleQueue)
				{
					op.reprioritizeArticle(article);
				}
				_lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
			}
			_pendingPrioritizedArticleQueue.clear();
		}
	}
	
	@Override
	protected void trackStartResume()
	{
		Folio folio = _getFolio();
		PurchaseType purchaseType;
		// A download counts as new only when no section is active and zero bytes have been
		// downloaded. In that case the entitlement type is computed and stored on the folio, and
		// completion tracking reads it back later.
		if(_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0)
		{
			purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);
			folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());
			_trackerService.trackFolioDownloadStarted(
				folio.getId(),
				folio.getIssueId(),
				purchaseType,
				folio.getSubscriberId(),
				folio.getSubscriberType()
			);
		}
		else
		{
			_trackerService.trackFolioDownloadResume(folio.getId());
		}
	}
	
	@Override
	protected void trackComplete()
	{
		Folio folio = _getFolio();
		_trackerService.trackFolioDownloadCompleted(
			folio.getId(), 
			folio.getIssueId(),
			PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
			folio.getSubscriberId(),
			folio.getSubscriberType()			
		);	
	}
	
	@Override
	protected void trackFailure(Throwable error)
	{
		// Metadata and manifest failures are classified by their ViewerException code:
		// NETWORK_UNAVAILABLE maps to network, PARSE_ERROR or INTERNAL_SERVER_ERROR maps to
		// fulfillment, and anything else maps to viewer. Every other error is reported as a viewer
		// error.
		if(!(error instanceof MetadataRetrievalFailedException) && !(error instanceof ManifestRetrievalFailedException))
		{
			_trackerService.trackFolioDownloadFailed(
				_getFolio(),
				AnalyticsFolioDownloadErrorType.VIEWER_ERROR
			);	
		}
		else
		{
			ViewerExceptionCode errorCode = ((ViewerException)error).getErrorCode();
			if(errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE)
			{
				_trackerService.trackFolioDownloadFailed(
					_getFolio(), 
					AnalyticsFolioDownloadErrorType.NETWORK_ERROR
				);	
			}
			else if(errorCode == ViewerExceptionCode.PARSE_ERROR || errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR)
			{
				_trackerService.trackFolioDownloadFailed(
					_getFolio(), 
					AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR
				);	
			}
			else
			{
				_trackerService.trackFolioDownloadFailed(
					_getFolio(), 
					AnalyticsFolioDownloadErrorType.VIEWER_ERROR
				);	
			}
		}
	}
	
	@Override
	protected void trackCancel()
	{
		// A cancel is reported only if the download had begun, meaning active sections exist or
		// some bytes arrived.
		if(!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0)
		{
			_trackerService.trackFolioDownloadCancelled(_getFolio());			
		}
	}
	
	@Override
	protected void trackRecoverableError(Throwable error)
	{
		AnalyticsFolioDownloadErrorType errorType = null;
		if(error instanceof SectionDownloadException)
		{
			SectionDownloadException sectionException = (SectionDownloadException)error;
			switch(sectionException.getErrorCode())
			{
				case NETWORK_UNAVAILABLE:
					errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
					break;
				case UNKNOWN_ERROR:
					errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
					break;
				case FULFILLMENT_ERROR:
					errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
					break;
				case SD_FILESYSTEM_ERROR:
				case NO_FREE_DISK_SPACE:
					errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
					break;
				default:
					//default to viewer error;
					errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
					break;
			}
		}
		else if(error instanceof FolioDownloadException)
		{
			// Any other FolioDownloadException code is not reported at all.
			if(((FolioDownloadException)error).getErrorCode() == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED)
			{
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
			}
			else
			{
				return;
			}
		}
		// Errors of any other type leave errorType null, so they are reported as VIEWER_ERROR.
		errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
		_trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
	}
	
	@Override
	protected void trackPaused()
	{
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
	}
	
	@Override
	protected void trackPausedByAnotherDownload()
	{
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
	}
}
