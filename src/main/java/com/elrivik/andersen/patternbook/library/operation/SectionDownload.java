/*
 * Persists and runs the download of one section's parts. It adds two things to the base download:
 * a way to move one article to the front, and a signal fired once no high-priority part is still
 * active or waiting at the head of the queue. preDownloadSection persists this object, records the
 * section's installed version, rebuilds the queue from uninstalled parts that are not already
 * active, and arms the signal flag. notifyOthersPartDone then dispatches the signal once
 * hasHighPriorityPart turns false. Whenever both locks are held, _activeDownloads is taken before
 * _downloadQueue.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.model.OtherFolioPart;
import com.elrivik.andersen.patternbook.model.vo.DownloadPriority;
import com.elrivik.andersen.patternbook.persistence.ModelObjectCache;
import com.elrivik.andersen.patternbook.persistence.Persistable;
import com.elrivik.andersen.patternbook.persistence.PostConstruct;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import java.sql.SQLException;

@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct
{
	/**
	 * One DAO shared by all instances; getDao creates it through _persistenceManager on the first
	 * call and reuses it afterwards.
	 */
	private static Dao<SectionDownload, String> _dao = null;

	public static Dao<SectionDownload, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionDownload.class);
		}
		return _dao;
	}
	/**
	 * Created in postConstruct, so it is null until that has run.
	 */
	private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
	/**
	 * Armed by preDownloadSection and cleared on the first dispatch, so the signal fires at most
	 * once per arming.
	 */
	private boolean _shouldNotifyHighPriorityDone = false;

	/**
	 * Dispatches only while armed and only once no active part and no queue head is high priority;
	 * clearing the flag before dispatching keeps later calls from firing again.
	 */
	@Override
	protected void notifyOthersPartDone()
	{
		if (_shouldNotifyHighPriorityDone)
		{
			if (!hasHighPriorityPart())
			{
				_shouldNotifyHighPriorityDone = false;
				_highPriorityDoneSignal.dispatch(null);
			}
		}
	}

	SectionDownload()
	{
	}

	/**
	 * Moves the given article to the front of this download. Other active part downloads are suspended
	 * and the remaining parts are queued again.
	 *
	 * @return false if the folio is not viewable, true otherwise
	 */
	boolean reprioritizeArticle(Article article)
	{

		// Never reassigned, so the method returns true whenever the folio is viewable, including
		// when nothing is changed.
		boolean reprioritize = true;
		if (!_getSection().getFolio().isViewable())
		{
			return false;
		}
		// An article that is already installed, or already at the head of the queue, leaves the
		// download untouched.
		if (!article.isInstalled() && _downloadQueue.peek() != article)
		{

			_prioritizedArticle = article;

			// look at the active downloads: keep the article if it is already downloading, suspend all others
			synchronized (_activeDownloads)
			{

				// Set when the wanted article is among the active parts and its operation is
				// neither cancelled nor suspended; it is then kept running instead of being
				// suspended.
				boolean isThisPartAllreadyDownloading = false;
				for (FolioPart part : _activeDownloads)
				{
					Operation currentOperation = part.getCurrentStateChangingOperation();
					// * if this is the article we're looking for and it is still running, set a flag
					// * otherwise pause the operation so it goes at the end of the line
					if (part.equals(article) && currentOperation != null && !currentOperation.isCancelled() && !currentOperation.isSuspended())
					{
						isThisPartAllreadyDownloading = true;
					}
					else
					{
						if (currentOperation != null)
						{
							currentOperation.suspend();
						}
					}
				}
				// * clear the active downloads, all the operations are paused now
				_activeDownloads.clear();

				// After the clear, the wanted article is the only part put back into the active
				// set, and only when it was already downloading.
				if (isThisPartAllreadyDownloading)
				{

					// make sure this is running already
					if (!article.getCurrentStateChangingOperation().isActive())
					{
						article.getCurrentStateChangingOperation().resume();
					}

					// * add the one art that we want back into active downloads
					_activeDownloads.add(article);
				}
			}

			// Same lock order as preDownloadSection, so the two cannot deadlock against each
			// other.
			synchronized (_activeDownloads)
			{
				synchronized (_downloadQueue)
				{
					// re queue the remaining parts; the state is set to paused so that resume() restarts the download
					setState(OperationState.PAUSED);
					// The queue is rebuilt from the section's parts, skipping installed parts and
					// any part still in the active set.
					_downloadQueue.clear();
					for (FolioPart part : getSection().getPartsMap().values())
					{
						if (!part.isInstalled() && !_activeDownloads.contains(part))
						{
							_downloadQueue.add(part);
						}
					}

				}
			}
			// download one part at a time from now on
			NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
			// Because the state was just set to PAUSED, this restarts the download with the
			// rebuilt queue.
			resume();
		}
		return reprioritize;
	}

	/**
	 * Registers an instance loaded from the database in the DAO's object cache under its id; a new
	 * instance has no id yet and is skipped. The base postConstruct runs next, and the signal is
	 * created last.
	 */
	@Override
	public void postConstruct()
	{
		// If we're created from a constructor, we won't have an id yet, and that's fine.
		// If we're created by the database manager, we'll have an id.
		// We want to handle both cases.
		if (this.getId() != null)
		{
			try
			{
				ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();

				cache.silentPut(SectionDownload.class, this.getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
			}
		}

		super.postConstruct();
		_highPriorityDoneSignal = _signalFactory.createSignal();
	}

	public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal()
	{
		return _highPriorityDoneSignal;
	}

	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	/**
	 * Order matters: the object is persisted first, then the section's installed version is set to
	 * the current server version, then the queue is rebuilt. A SQLException skips the remaining
	 * steps and is only logged.
	 */
	@Override
	protected void preDownloadSection()
	{
		try
		{
			persist();
			//only update the installed version when the section begins downloading. if we start installing a new section, we don't want a SectionUpdate to find it.
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

			synchronized (_activeDownloads)
			{
				synchronized (_downloadQueue)
				{
					//clear previous req and re queue the leftover
					_downloadQueue.clear();
					for (FolioPart part : getSection().getPartsMap().values())
					{
						if (!part.isInstalled() && !_activeDownloads.contains(part))
						{
							_downloadQueue.add(part);
						}
					}
					// Arms the done signal only if a high-priority part is present when the
					// download begins.
					_shouldNotifyHighPriorityDone = hasHighPriorityPart();
				}
			}

		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	/**
	 * Checks every active part but only the head of the queue. The two locks are taken one after
	 * the other, not nested.
	 */
	private boolean hasHighPriorityPart()
	{
		synchronized (_activeDownloads)
		{
			for (FolioPart<?> activePart : _activeDownloads)
			{
				if (isHighPriorityPart(activePart))
				{
					return true;
				}
			}
		}

		synchronized (_downloadQueue)
		{
			FolioPart queuedPart = _getDownloadQueue().peek();
			return queuedPart != null && isHighPriorityPart(queuedPart);
		}
	}

	/**
	 * A part counts as high priority if its priority is HIGH, if it is any OtherFolioPart, or if
	 * it is the article at index 0; for example, an article at index 3 with a non-HIGH priority is
	 * not.
	 */
	private boolean isHighPriorityPart(FolioPart<?> part)
	{
		return part.getDownloadPriority().equals(DownloadPriority.HIGH)
				|| part instanceof OtherFolioPart
				|| (part instanceof Article && ((Article) part).getIndex() == 0);
	}
}
