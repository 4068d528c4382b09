package com.elrivik.andersen.patternbook.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.operation.exceptions.FolioDownloadException;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.model.OtherFolioPart;
import com.elrivik.andersen.patternbook.model.ScrollPosition;
import com.elrivik.andersen.patternbook.model.Section;
import com.elrivik.andersen.patternbook.model.vo.FolioInstallationDescriptor;
import com.elrivik.andersen.patternbook.persistence.ModelObjectCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UpdateFolio Operation is responsible for updating an installed Folio.
 * It is analogous to FolioDownload. It downloads any new or changed sections/parts, 
 * and makes no changes to up-to-date sections/parts except where a part's 
 * sectionName/location has changed.  Also, it will delete any parts that're no longer 
 * in the Folio from the device.  
 * <br/>
 *
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
	private static Dao<FolioUpdate, String> _dao = null;
	
	/**
	 * Call this getter to get the instance of the
	 * {@link Dao} for this type.
	 *
	 * @return
	 *      The Dao instance for FolioUpdate
	 * @throws java.sql.SQLException
	 */
	public static Dao<FolioUpdate, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioUpdate.class);
		}
		return _dao;
	}
	
	/**
	 * Base64 serialized form of _folioInstallationDescriptor.
	 */
	@DatabaseField(columnName="serializedFolioDesc")
	protected String _serializedFolioDescriptor;

	/**
	 * Base64 serialized form of the _orphanedParts map.
	 */
	@DatabaseField(columnName="serializedOrphanedParts")
	protected String _serializedOrphanedParts;
	
	protected FolioInstallationDescriptor _folioInstallationDescriptor = null;
	
	/**
	 * Answers whether or not we've deserialized/loaded the orphaned parts map.
	 */
    private AtomicBoolean _haveLoadedOrphanedParts = new AtomicBoolean(false);    
	
	/**
	 * The actual map of sectionKey => list of parts that're now orphaned.
	 * Lazily loaded from _serializedOrphanedParts.  (Use getter to access/initialize this.)
	 */
	protected final Map<String, ArrayList<FolioPart<?>>> _orphanedPartsMap = new ConcurrentHashMap<String, ArrayList<FolioPart<?>>>();

	/**
	 * Base64 serialized form of the _newParts map.
	 */
	@DatabaseField(columnName="serializedNewParts")
	protected String _serializedNewParts;
	
	/**
	 * Answers whether or not we've deserialized/loaded the new parts map.
	 */
    private AtomicBoolean _haveLoadedNewParts = new AtomicBoolean(false);  

	/**
	 * The actual newly downloaded and not associated with folio map of
	 * sectionKey => list of new parts. Lazily loaded from _serializedNewParts.
	 * (use getter to access/initialize this.)
	 */   
    protected final Map<String, ArrayList<FolioPart<?>>> _newPartsMap = new ConcurrentHashMap<String, ArrayList<FolioPart<?>>>();
    
    private boolean _isRollbackSupported = true;   
	
    /**
     * Default constructor so ORMlite can instantiate.
     */
    public FolioUpdate()
    {    	
    }
    
    /* (non-Javadoc)
     * @see com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload#onSectionDownloadDone(com.elrivik.andersen.patternbook.library.operation.Operation)
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> download) 
    {
    	if (download instanceof SectionUpdate){
    		fetchSectionUpdateBackupInfo((SectionUpdate)download);
    	}
    }
       

    /* (non-Javadoc)
     * @see com.elrivik.andersen.patternbook.library.operation.Operation#postConstruct()
     */
    @Override
    public void postConstruct()
    {
    	if(getId() != null) {
			try {
				((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
			}
		}
        super.postConstruct();    

		try {
			if (_serializedFolioDescriptor != null ){ 
				if(_serializedFolioDescriptor.length() > 0) {
					byte[] bytes = Base64.decode(_serializedFolioDescriptor, Base64.DEFAULT);
					ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes ) );  
					 try {
						 _folioInstallationDescriptor = (FolioInstallationDescriptor)_persistenceUtils.readPersistedObject(in);
					}catch (InvalidClassException e){
						DpsLog.w(DpsLogCategory.DOWNLOAD, "Warning: The persisted Folio/Section/Article descriptors are not deserialized correctly, the previous update can not be roll back!");
						_isRollbackSupported = false;
					}					  
					in.close();  			
				}
			}			
		} catch (StreamCorruptedException e) {
			DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for FolioUpdate [%s]", this);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for FolioUpdate [%s]", this);
		}
    }
    
    /**
     * Gets the inner map of sectionName => List.
     * 
     * @return
     */
	protected Map<String, ArrayList<FolioPart<?>>> _getOrphanedPartsMap()
    {
    	synchronized(_haveLoadedOrphanedParts) {
    		if(!_haveLoadedOrphanedParts.getAndSet(true)) {
		    	try {
		 
		    		if(_serializedOrphanedParts != null && _serializedOrphanedParts.length() > 0) {
		    			byte[] bytes = Base64.decode(_serializedOrphanedParts, Base64.DEFAULT);
		    			ObjectInputStream objectInputStream = new ObjectInputStream( new ByteArrayInputStream( bytes ) );
		    			
			    		Queryable<FolioPart<?>> folioPartQueryable = new Queryable<FolioPart<?>>() {
							@Override
							public FolioPart<?> queryForId(String id) throws SQLException {
								return FolioPart.queryForId(id);
							}
						};
				        _persistenceUtils.readPersistedObjectMap(objectInputStream, _orphanedPartsMap, folioPartQueryable);  
		            	objectInputStream.close();
		    		}
				} catch (SQLException sqle){
					DpsLog.w(DpsLogCategory.DATABASE, sqle, "Unable to read persisted data for FolioUpdate [%s]", this);

				} catch (StreamCorruptedException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Persisted collections appear to be corrupted on FolioUpdate [%s]", this);
				} catch (IOException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Failure to load serialized data in FolioUpdate [%s]", this);
				} 
    		}
    	}
    	return _orphanedPartsMap;
    }

	/**
     * Gets the inner map of sectionName => List.
     * 
     * @return
     */
	protected Map<String, ArrayList<FolioPart<?>>> _getNewPartsMap()
    {
    	synchronized(_haveLoadedNewParts) {
    		if(!_haveLoadedNewParts.getAndSet(true)) {
		    	try {
	
		    		if(_serializedNewParts != null && _serializedNewParts.length() > 0) {
		    			byte[] bytes = Base64.decode(_serializedNewParts, Base64.DEFAULT);
		    			ObjectInputStream objectInputStream = new ObjectInputStream( new ByteArrayInputStream( bytes ) );
		    			
			    		Queryable<FolioPart<?>> folioPartQueryable = new Queryable<FolioPart<?>>() {
							@Override
							public FolioPart<?> queryForId(String id) throws SQLException {
								return FolioPart.queryForId(id);
							}
						};
				        _persistenceUtils.readPersistedObjectMap(objectInputStream, _newPartsMap, folioPartQueryable);  
		            	objectInputStream.close();
		    		}
				} catch (SQLException sqle){
					DpsLog.w(DpsLogCategory.DATABASE, sqle, "Unable to read persisted data for FolioUpdate [%s]", this);

				} catch (IOException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "There was a problem reading serailized newParts in FolioUpdate [%s]", this);
				} 
    		}
    	}
    	return _newPartsMap;
    }

	@Override
	public void persist() throws SQLException {
		DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioUpdate w/id: %s and folio: %s", getId(), _getFolio());
		/*Serialize the descriptor and part maps. */
		try  {
			  _serializedFolioDescriptor = _persistenceUtils.writeObjectForPersistence(_folioInstallationDescriptor);
			  _serializedOrphanedParts = _persistenceUtils.writeObjectMapForPersistence(_getOrphanedPartsMap());				            
			  _serializedNewParts = _persistenceUtils.writeObjectMapForPersistence(_getNewPartsMap());				            
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for FolioUpdate [%s]", this);
		} 
		super.persist();
	}
	
	/* (non-Javadoc)
	 * @see com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload#doWork()
	 */
	@Override
	public void doWork() throws Throwable {		
		if (_folioInstallationDescriptor == null){
			backupOrigFolio(_getFolio());
			_getFolio().setScrollPosition(ScrollPosition.BEGINNING,this,false);
			
			/*ScrollPosition for first page of a RTL folio is on last article*/
			if(_getFolio().isRightBinding()){
				Article rtlFirstArticle = _getFolio().getArticles().get(_getFolio().getArticles().size() - 1);
				rtlFirstArticle.setScrollPosition(ScrollPosition.BEGINNING, this, false);
			}			    
	     }
		 super.doWork();		 
	}
	

	/* (non-Javadoc)
	 * @see com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload#getInternalDao()
	 */
	@Override
	public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
		return FolioUpdate.getDao();
	}

	/* (non-Javadoc)
	 * @see com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload#preDownloadExtra()
	 */
	@Override
	protected void preDownloadExtra() {
		  /*compute progress of all parts belong to installed Sections and can not be updated*/		
		  long totalBytesNotToUpdated = 0; 
          for(Section section: this._getFolio().getSections().values()){
        	  if (section.isInstalled() && !section.canUpdate()){  
        		  totalBytesNotToUpdated += section.getDownloadSize();
              }
          }
		  getProgress().setBytesDownloaded(totalBytesNotToUpdated);
    	  this.updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
    	  this._preDownloadComplete = true;
	}

	
	@Override
	protected void postDownload() throws FolioDownloadException {
		DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.postDownload,before cleanOrigFolio, operationState=%s", getState().toString());
		if(getState().equals(OperationState.ACTIVE)){
			super.postDownload();
			/* if fail, nothing happen. if succeed old parts will be deleted.*/
			cleanOrigFolio();		
		}
	}
	
	@Override
	protected void cleanUp() {
		DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.cleanUp, operationState=%s", getState().toString());
		if(!_isRollbackSupported){
			/*Version of project before update doesn't support roll back.*/
			DpsLog.w(DpsLogCategory.DOWNLOAD, "Warning: FoliUpdate.cleanUp, roll back is not supported, archive the folio!");
			_getFolio().reset(this._key);
		}else{
			 if (getProgress().getState() == FolioDownloadProgress.State.COMPLETED){
			 	resume(); 
			 }else{
				 fetchUpdatedParts();
				 if(this._isCancelable){
					 rollbackUpdate();
				 }	
			 }  									
		}
	}
	
	@Override
	protected boolean shouldDownloadSection(Section section) {
		return section.canUpdate();
	}


	@Override
	protected void downloadSection(Section section) {
		Operation download = _operationFactory.createSectionUpdate(section);
		 
		 watchOperation(section);
		 
		 try{
			 download.start(_executor);
		 }catch(Operation.DoubleStartException e){
			 DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		 }		 
	}
	
    @Override
	protected void trackCancel() {	
	}

    @Override
	protected void trackRecoverableError(Throwable cancellationCause) {
	}
    
	@Override
	protected void trackStartResume() {
	}

	@Override
	protected void trackPaused() {
	}

	@Override
	protected void trackPausedByAnotherDownload() {
	}	


	@Override
	protected void trackComplete() {
	}

	@Override
	protected void trackFailure(Throwable error) {
	}


    /**
     * Fetch new parts and orphaned parts info if exist.
     * @param sectionUpdate
     */
    private void fetchSectionUpdateBackupInfo(SectionUpdate sectionUpdate){
    	
    	if( ( sectionUpdate == null) ){
    		DpsLog.w(DpsLogCategory.DOWNLOAD, "null input parameter in fetchSectionUpdateBackupInfo");
    	}else{
    		SectionUpdate.SectionBackupInfo backupInfo = sectionUpdate.getSectionBackupInfo();
    		if(backupInfo != null){
    			String sectionName = sectionUpdate.getSection().getName();    		

    			if (this._getOrphanedPartsMap().containsKey(sectionName)){
    				/*Ensure only adds backup-info once*/
    			}else{
    				if(!backupInfo.getOrphanedParts().isEmpty()){
    					this._getOrphanedPartsMap().put(sectionName, backupInfo.getOrphanedParts());
    				}
    			}
    			
    			
    			if (this._getNewPartsMap().containsKey(sectionName)){
    				/*Ensure only adds backup-info once*/
    			}else{
    				if(!backupInfo.getNewParts().isEmpty()){
    					this._getNewPartsMap().put(sectionName, backupInfo.getNewParts());
    				}
    			}
    		}
    	}
    }    
    
    
	/**
	 * Back up the original Folio, including all Sections/Articles associated with _installation.
	 */
	private void backupOrigFolio(Folio folioToBackup){
		if(folioToBackup == null){
			DpsLog.e(DpsLogCategory.DOWNLOAD, "null input parameter in backupOrigFolio");
		}else{
			_folioInstallationDescriptor = folioToBackup.createFolioInstallationDescriptor();
		}
	}		
	
    /*Clean the cache after update succeeded, delete old parts in orphanedPartsMap.*/
	private void cleanOrigFolio(){		
		try{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.cleanOrigFolio, begins");
			/*Iterate through the orphaned parts, and delete them*/	
			ArrayList<ArrayList<FolioPart<?>>> aggregatedOrphanedParts = new ArrayList<ArrayList<FolioPart<?>>>(_getOrphanedPartsMap().values());
			for(ArrayList<FolioPart<?>> list: aggregatedOrphanedParts){
				for (FolioPart<?> part: list){
					part.delete();
				}
			}			
			/*Empty the installedDescriptor*/
	    	this._folioInstallationDescriptor = null;    
		}catch(Throwable t){
			DpsLog.w(DpsLogCategory.DOWNLOAD, "Warning: cleanOrigFolio fails, message =%s", t.getMessage());
		}
	}	

	
	/*Roll back to the previous version*/
	private void rollbackUpdate(){
		
		try{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "FoliUpdate.rollbackUpdate begins");
			/*1. Iterate through the new parts, and delete them*/
			ArrayList<ArrayList<FolioPart<?>>> aggregatedNewParts = new ArrayList<ArrayList<FolioPart<?>>>(this._getNewPartsMap().values());
			for(ArrayList<FolioPart<?>> list: aggregatedNewParts){
				for (FolioPart<?> part: list){
					part.orphan();
					part.delete();
				}
			}
			
			/*2. Re-associate current folio with orphaned parts*/			
			for(Map.Entry<String, ArrayList<FolioPart<?>>> entry: this._getOrphanedPartsMap().entrySet()){
				String sectionName = entry.getKey();
				ArrayList<FolioPart<?>> orphanedParts = entry.getValue();
				Section correspondingSection = _getFolio().getSections().get(sectionName);	

				DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.rollback, re-associate to section %s", correspondingSection.getLocalStorageId());
				
				for(FolioPart<?> oldPart: orphanedParts){
					oldPart.associateFolio(this._getFolio());
					oldPart.associateSection(correspondingSection, true);
					if(oldPart instanceof OtherFolioPart){
						restoreOtherFolioPartDir((OtherFolioPart)oldPart);
					}
					oldPart.persist();
				}
			}
								
	    	/*3. Restore the associated Folio from the install-descriptor*/
			if(this._folioInstallationDescriptor != null){								
				_getFolio().updateInstallationWith(_key, this._folioInstallationDescriptor);
			}				
			_getFolio().persist();
			/*Empty the installedDescriptor*/
	    	this._folioInstallationDescriptor = null;
			
	    	DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.rollbackUpdate finishes");	    	
		}catch(SQLException e){
			DpsLog.e(DpsLogCategory.DATABASE, "FolioUpdate.rollbackUpdate, catch SQLException, error message ="+e);
		}
	}	
	
	
	/* Renames a backed-up part directory back by stripping its backup suffix. */
	private void restoreOtherFolioPartDir(OtherFolioPart oldPart){
		File orphanedPartFolioFile = oldPart.getRoot();
		if (orphanedPartFolioFile !=null && orphanedPartFolioFile.isDirectory()){
			String orphanedPartFullPath = orphanedPartFolioFile.getAbsolutePath();
			if( orphanedPartFullPath.endsWith("TEMP_BACKUP") ){
				File newFile = new File(orphanedPartFullPath.substring(0, orphanedPartFullPath.length() - 11 ));
				DpsLog.d(DpsLogCategory.DOWNLOAD, "restoreOtherFolioPart:  old filename=%s, new filename=%s", oldPart.getRoot().getAbsolutePath(),
						newFile.getAbsolutePath());
				try{
					boolean renameSuccess = orphanedPartFolioFile.renameTo(newFile);
					if(renameSuccess == true){
						oldPart.setRoot(_key, newFile);
					}else{
						DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newFile.getAbsolutePath());
					}
				}catch(SecurityException se){
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", orphanedPartFolioFile.getAbsolutePath());
				}catch(NullPointerException npe){
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", orphanedPartFolioFile.getAbsolutePath());
				}
			}			
		}
	}	
	
   /**
     * Go through previously downloaded sections and their subparts, if any,   
     * to see if there're updated orphaned and new part info. 
     */
	private void fetchUpdatedParts() {
	  /*For each active Section, fetch the backup info of its running SectionUpdate, if any.*/								
		 for (Section section: this._getActiveSections()){
			 DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.fetchUpdatedParts, inside loop, prepare to get BackupInfo from active sections");
			 Operation currentSectionDownloadOp = section.getCurrentStateChangingOperation();
			 if(currentSectionDownloadOp != null && currentSectionDownloadOp instanceof SectionUpdate) {
    			fetchSectionUpdateBackupInfo((SectionUpdate)currentSectionDownloadOp);
    		 }
		 }
	}

}
