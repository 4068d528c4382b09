/*
 * Makes sure a folio's library preview image for one orientation is in the image loader's disk
 * cache, downloading it if needed, and records the cached file's path. It runs as an Operation
 * with Void progress. The constructor stores the folio and orientation, and postConstruct
 * registers the operation with the folio as owner. doWork is called from Operation.run on an
 * executor thread and does the lookup; getPreviewImagePath is filled only after doWork succeeds.
 */
package com.elrivik.andersen.patternbook.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void>
{
	@Inject FolioViewUtils _folioViewUtils;
	@Inject LibraryModel _libraryModel;
	@Inject ImageLoader _imageloader;
	@Inject DistributionService _distributionService;
	
	private String _previewImagePath;
	private Folio _folio;
	private Orientation _orientation;
	
	protected LoadPreview(Folio folio, Orientation orientation, int priority, int displayProgress) 
	{
		super(false);
		_folio = folio;
		_orientation = orientation;
		// Gives the operation a loader before injection runs; injectMembers later replaces it with
		// the bound one.
		_imageloader = ImageLoader.getInstance();
	}

	@Override
	public void postConstruct() 
	{
		super.postConstruct();
		// Runs after the base class has created the signals and registered with OperationManager;
		// setOwner ignores a null folio.
		setOwner(_folio);
	}
 
	@Override
	protected void doWork() throws Throwable 
	{
		/**
		 * Check to see if the folio's preview is already available in the 
		 * file system. If it is not downloaded yet, download it
		 */
		String libraryPreviewURL = _distributionService.getLibraryPreviewURL(_folio, _orientation);
		
		File imagePath = _imageloader.getDiscCache().get(libraryPreviewURL);
		if(!imagePath.exists())
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", Process.myTid(), _folio.getId());
			Bitmap bitmap = _imageloader.loadImageSync(libraryPreviewURL);
			
			if(bitmap == null)
			{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", Process.myTid(), _folio.getId());
				// Operation.run catches this, stores it as the throwable and sets FAILED, so
				// _previewImagePath stays null.
				throw new FileNotFoundException(_folio.getId() + " download failed.");
			}
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", Process.myTid(), _folio.getId());
		}
		
		// Reached on a cache hit or after a successful download; either way the path is the disc
		// cache file for the URL.
		_previewImagePath = imagePath.getAbsolutePath();
		
	}
	
	public String getPreviewImagePath()
	{
		return _previewImagePath;
	}
}
