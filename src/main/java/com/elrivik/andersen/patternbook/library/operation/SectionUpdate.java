/*
 * Updates a section that is already installed. When the update is active, createQueuesAndProgress
 * walks the section's parts and compares server and installed versions. It orphans old and
 * unpublished parts, creates replacement parts for outdated installed ones, queues everything new,
 * and seeds a Progress with the bytes that are already current. The orphaned and new lists are
 * serialized into a column when the object is persisted and read back lazily on first access, so
 * an update reloaded from the database still knows them. getSectionBackupInfo exposes these lists
 * to callers.
 */
package com.elrivik.andersen.patternbook.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.model.OtherFolioPart;
import com.elrivik.andersen.patternbook.model.vo.ArticleInstallationDescriptor;
import com.elrivik.andersen.patternbook.persistence.ModelObjectCache;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{

	/**
	 * Base64 text holding two id collections, orphaned parts first and new parts second; null or
	 * empty means nothing has been stored.
	 */
	@DatabaseField(columnName = "serializedUpdatedParts")
	protected String _serializedUpdatedParts;
	/**
	 * Set on the first load attempt, so decoding runs at most once per instance, even when that
	 * attempt failed.
	 */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);
	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

	private static Dao<SectionUpdate, String> _dao = null;

	/**
	 * Filled by the inject adapter; used to build the replacement parts.
	 */
	@Inject
	FolioFactory _folioFactory;

	SectionUpdate()
	{
	}

	public static Dao<SectionUpdate, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}
		return _dao;
	}

	/**
	 * Same cache registration as SectionDownload: only instances that already have an id are put
	 * into the DAO's object cache.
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

				cache.silentPut(SectionUpdate.class, this.getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
			}
		}
		super.postConstruct();
	}

	/**
	 * Serializes the orphaned and new parts before persisting this object.
	 *
	 * @throws SQLException
	 */
	@Override
	public void persist() throws SQLException
	{
		// These getters trigger the lazy load first. When both lists are empty, the stored string
		// is left unchanged.
		if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0)
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(),
					getSection());
			ArrayList<ArrayList<? extends FolioPart<?>>> partCollections = new ArrayList<ArrayList<? extends FolioPart<?>>>(
					2);
			// The indices fix the order that loadSerializedData reads back: orphaned parts at 0,
			// new parts at 1.
			partCollections.add(0, _getOrphanedParts());
			partCollections.add(1, _getNewParts());
			try
			{
				// If writing fails, the previous serialized value stays and super.persist still
				// runs.
				_serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(partCollections);
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD, e,
						"There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
			}
		}

		super.persist();
	}

	/**
	 * The returned info holds the same list objects as this update, not copies.
	 */
	public SectionBackupInfo getSectionBackupInfo()
	{
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}

	public static class SectionBackupInfo
	{
		private ArrayList<FolioPart<?>> _orphanedParts;
		private ArrayList<FolioPart<?>> _newParts;

		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts)
		{
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}

		public ArrayList<FolioPart<?>> getOrphanedParts()
		{
			return _orphanedParts;
		}

		public ArrayList<FolioPart<?>> getNewParts()
		{
			return _newParts;
		}

	}

	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected void createQueuesAndProgress()
	{
		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());

		// Outside the ACTIVE state, the base implementation builds the queues and progress
		// instead.
		if (getState() == OperationState.ACTIVE)
		{
			long bytesDownloaded = 0, bytesValidated = 0, bytesExtracted = 0, bytesTotal = 0;
			SignalingMap<String, FolioPart<?>> partsMap = getSection().getPartsMap();
			synchronized (_downloadQueue)
			{
				ArrayList<FolioPart<?>> partsToOrphan = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> newParts = new ArrayList<FolioPart<?>>();
				for (FolioPart<?> part : partsMap.values())
				{
					// The bytes total counts every published part. Up-to-date installed parts also
					// count as fully downloaded, validated and extracted. For example, published
					// parts of 10, 20 and 30 bytes, where only the 10-byte part is installed and
					// current, give a total of 60 and 10 bytes done in each counter.
					int partVersion = part.getCurrentServerVersion();
					// -1 marks a part that is no longer published
					if (partVersion != -1)
					{
						bytesTotal += part.getDownloadSize();
						if (part.isInstalled() && !part.canUpdate())
						{
							bytesDownloaded += part.getDownloadSize();
							bytesValidated += part.getDownloadSize();
							bytesExtracted += part.getDownloadSize();
						}
						// we need to let parts that have never been installed try to install themselves, they'll stay in the queue
						else if (part.getInstalledVersion() > -1)
						{
							// we are loading a newer version than what we have.
							// orphans the old object, make new object with new object
							Progress._partProgressMap.remove(part);
							// The replacement is built from the old part's installation descriptor
							// and matches its type: Article or OtherFolioPart.
							FolioPart<?> newOperationFolioPart = null;
							ArticleInstallationDescriptor aid = part.createArticleInstallationDescriptor(false);

							if (part instanceof Article)
							{
								newOperationFolioPart = _folioFactory.createArticle(aid, _getSection().getFolio());
							}
							else if (part instanceof OtherFolioPart)
							{
								// The old directory is renamed before the replacement part is
								// created.
								backupOtherFolioPartDir(part);
								newOperationFolioPart = _folioFactory.createOtherFolioPart(aid, _getSection().getFolio());
							}

							DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
									part.getLocalStorageId(), newOperationFolioPart.getLocalStorageId());

							// The old part and its replacement are added to the two lists
							// together, so each replaced part appears in both.
							partsToOrphan.add(part);
							newParts.add(newOperationFolioPart);
						}
						else
						{
							// parts that have never been installed are queued as they are
							newParts.add(part);
						}

					}
					else
					{
						// parts that are unpublished are orphaned because they are no longer used
						partsToOrphan.add(part);
					}
				}

				// Each orphaned part is persisted and dropped from the progress map; a persist
				// failure is logged and the loop continues.
				for (FolioPart<?> part : partsToOrphan)
				{
					part.orphan();
					try
					{
						part.persist();
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(part);
				}

				_getOrphanedParts().addAll(partsToOrphan);

				// associate these parts with the current section before downloading
				for (FolioPart<?> part : newParts)
				{
					// New parts are tied to this section and its folio before queuing. The
					// contains checks keep a part from being queued twice or queued while it is
					// already active.
					part.associateSection(_getSection(), true);
					part.associateFolio(_getSection().getFolio());
					if (!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part))
					{
						_getDownloadQueue().add(part);
					}
					try
					{
						part.persist();
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(part);
				}
				_getNewParts().addAll(newParts);

				// the section part list has grown and changed, ensure that the parts are still sorted:
				Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection()
						.getFolio()
						.isRightBinding()));
			}

			// The totals computed above seed the progress, so parts that are already current show
			// as done.
			Progress progress = new Progress(_getSection(), bytesTotal);
			progress._bytesDownloaded = bytesDownloaded;
			progress._bytesValidated = bytesValidated;
			progress._bytesExtracted = bytesExtracted;
			updateProgress(progress);
		}
		else
		{
			super.createQueuesAndProgress();
		}
	}

	/**
	 * Unlike SectionDownload, this does not rebuild the download queue or arm any signal.
	 */
	@Override
	protected void preDownloadSection()
	{
		try
		{
			persist();
			//only update the installed version when the section begins downloading. if we start installing a new section, we don't want a SectionUpdate to find it.
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	private ArrayList<FolioPart<?>> _getOrphanedParts()
	{
		loadSerializedData();
		return _orphanedParts;
	}

	private ArrayList<FolioPart<?>> _getNewParts()
	{
		loadSerializedData();
		return _newParts;
	}

	/**
	 * The lock on the flag plus getAndSet make decoding happen once. It runs only when stored text
	 * exists and both lists are still empty, so lists filled in memory are never overwritten. On
	 * an SQLException or IOException, a warning is logged and the lists keep whatever was read.
	 */
	private void loadSerializedData()
	{
		synchronized (_haveLoadedSerializedData)
		{
			if (!_haveLoadedSerializedData.getAndSet(true)) // if we are the first to grab the boolean lock
			{
				try
				{
					synchronized (_orphanedParts)
					{
						synchronized (_newParts)
						{
							if (_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0)
							{
								if (_orphanedParts.size() == 0 && _newParts.size() == 0)
								{
									byte[] decodedData = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
									ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decodedData));
									// Each stored id is resolved back to its part through
									// FolioPart.queryForId.
									Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>()
									{
										@Override
										public FolioPart<?> queryForId(String id) throws SQLException
										{
											return FolioPart.queryForId(id);
										}
									};
									// The read order must match the order written in persist:
									// orphaned parts first, then new parts.
									_persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, queryable);
									_persistenceUtils.readPersistedObjectCollection(ois, _newParts, queryable);
									ois.close();
								}
							}
						}
					}
				}
				catch (SQLException e)
				{
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
				}
				catch (IOException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
				}
			}
		}
	}

	/**
	 * Renames an OtherFolioPart's directory by appending TEMP_BACKUP to its path, for example
	 * .../part becomes .../partTEMP_BACKUP, and records the new root on the part. Non-directories
	 * and null roots are skipped.
	 */
	private void backupOtherFolioPartDir(FolioPart<?> part)
	{
		if (part instanceof OtherFolioPart)
		{
			File otherFolioPartDir = part.getRoot();
			if (otherFolioPartDir != null)
			{
				try
				{
					if (otherFolioPartDir.isDirectory())
					{
						// rename the original directory
						File otherFolioPartDirTemp = new File(otherFolioPartDir.getAbsolutePath() + "TEMP_BACKUP");

						DpsLog.d(DpsLogCategory.DOWNLOAD,
								"create new directory for non artilce. old filename=%s, new filename=%s",
								part.getRoot().getAbsolutePath(), otherFolioPartDirTemp.getAbsolutePath());

						// renameTo reports failure by returning false rather than throwing. On
						// failure, the part keeps its old root and only a warning is logged.
						if (otherFolioPartDir.renameTo(otherFolioPartDirTemp))
						{
							((OtherFolioPart) part).setRoot(_key, otherFolioPartDirTemp); // update the database to
														      // keep things in sync
						}
						else
						{
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed",
									otherFolioPartDirTemp.getAbsolutePath());
						}
					}
				}
				catch (SecurityException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException",
							otherFolioPartDir.getAbsolutePath());
				}
				catch (NullPointerException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD,
							"rename file [%s] to new file failed because of NullPointerException",
							otherFolioPartDir.getAbsolutePath());
				}
			}
		}
	}

}
