package com.elrivik.andersen.patternbook.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController {
	@Inject SettingsService _settingsService;

	// Boolean object instead of primitive so we can detect uninitialized state
	private Boolean _autoOpenConfig = null;

	@Inject
	public FolioOpenController() {}

	/**
	 * Determines whether the Library should automatically open a folio after successfully extracting.
	 * @return true if the Library should auto-open a folio
	 */
	public boolean canAutoOpenFolio(Folio folio) {
		if (_autoOpenConfig == null) {
			_autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
			if (_autoOpenConfig == null) {
				_autoOpenConfig = false;
			}
		}
		return _autoOpenConfig && folio.isViewable();
	}

	/**
	 * Starts a new instance of FolioActivity using the given folio.
	 */
	public void openFolio(Folio folio) {
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			Intent intent = new Intent(currentActivity, FolioActivity.class);
			intent.putExtra("folioId", folio.getId());

			// Add this flag so that if this is not the current task, the device will navigate to the existing task
			// instead of starting a new instance of FolioActivity
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			currentActivity.startActivity(intent);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}

	public void openFolio(File folioDirectory) {
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			Intent intent = new Intent(currentActivity, FolioActivity.class);
			intent.putExtra("folio_dir", Uri.fromFile(folioDirectory));
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			currentActivity.startActivity(intent);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}
}
