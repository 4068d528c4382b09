/*
 * Keeps the list of storage locations the app can use and the user's selected location, and
 * signals when either changes. The selected volume id and capacity are cached in fields and
 * persisted in the "StoragePrefs" preferences, and a preference change to the id fires the
 * storage-changed signal. Activity resume and pause signals drive monitoring: resume registers a
 * media broadcast receiver and refreshes the list, and pause unregisters it. refreshLocations
 * rebuilds one shared list from the app's external files directory and the directories named by
 * environment variables, then dispatches the same signal.
 */
package com.elrivik.andersen.patternbook.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	FileUtils _fileUtils;
	
	@Inject
	StorageLocationFactory _storageLocationFactory;
	
	private List<StorageLocation> _locations = null;
	/**
	 * Captured once at construction and used to register and unregister the media receiver.
	 */
	Context _context = MainApplication.getAppContext();
	private String _selectedId = null;
	private Long _selectedCapacity = null;
	
	private SharedPreferences _sharedPreferences = null;

	@Inject 
	public StorageUtils(
			SharedPreferencesFactory sharedPreferencesFactory, 
			BackgroundExecutor backgroundExecutor,
			SignalFactory signalFactory,
			ActivityLifecycleService lifecycleService) {
		
		// Field initializers run before the constructor body, so both handlers already exist here.
		lifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		lifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		
		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		_storageChangedSignal = signalFactory.createSignal();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences prefs, 
			String key) {
		
		// Only the volume id key fires the signal; writes to the capacity key do not.
		if (key.equals("selectedStorageId")) {
			_storageChangedSignal.dispatch(null);
		}
	}

	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;
	public Signal<Void> getStorageChangedSignal() {
		
		return _storageChangedSignal;
	}

	public void setSelectedLocationVolumeId(String id) {
		
		// Writes only when the value differs from the cache or nothing is cached yet. A null id
		// removes the key, after which the getter reports "internal".
		if (_selectedId == null || !_selectedId.equals(id)) {
			_selectedId = id;
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (id != null) {
				editor.putString("selectedStorageId", id);
			} else {
				editor.remove("selectedStorageId");
			}
			editor.apply();
		}
	}
	
	public String getSelectedLocationVolumeId() {
		
		if (_selectedId == null) {
			// Read lazily once; later calls return the cached value without consulting
			// preferences.
			_selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
		}
		
		return _selectedId;
	}
	
	public void setSelectedLocationCapacity(Long capacity) {
		
		if (_selectedCapacity == null || !_selectedCapacity.equals(capacity)) {
			
			_selectedCapacity = capacity;
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (capacity != null) {
				
				editor.putLong("selectedStorageCapacity", capacity);
			} else {
				
				editor.remove("selectedStorageCapacity");
			}
			editor.apply();
		}
	}
	
	public long getSelectedLocationCapacity() {
		
		if (_selectedCapacity == null) {
			
			// Defaults to 0 when no capacity has been stored.
			_selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0L);
		}
		
		return _selectedCapacity;
	}

	/**
	 * Builds the list on first use and returns the same list object that refreshLocations later
	 * clears and refills.
	 */
	public synchronized List<StorageLocation> getLocations() {
		
		if (_locations == null) {
			
			refreshLocations();
		}
		
		return _locations;
	}
	
	/**
	 * Linear search where the first match wins; Objects.equal also matches a null volumeId against
	 * a null id.
	 */
	public synchronized StorageLocation getLocation(String volumeId) {
		
		StorageLocation result = null;
		for (StorageLocation location : getLocations()) {
			
			if (Objects.equal(location.getVolumeId(), volumeId)) {
				
				result = location;
				break;
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public List<File> getExternalStorageDirs() {

		List<String> rawExternalDirs = new ArrayList<String>();
		List<File> externalDirs = new ArrayList<File>();
		// SECONDARY_STORAGE may hold several paths joined by File.pathSeparator, while
		// EXTERNAL_STORAGE2 is taken as a single path.
		String storageEnvSecondary = _deviceUtils.getEnv("SECONDARY_STORAGE");
		if (!Strings.isNullOrEmpty(storageEnvSecondary)) {
			
			rawExternalDirs.addAll(Arrays.asList(storageEnvSecondary.split(File.pathSeparator)));
		}
	
		String storageEnvExternal2 = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
		if (!Strings.isNullOrEmpty(storageEnvExternal2)) {
			
			rawExternalDirs.add(storageEnvExternal2);
		}
		
		for (String dirName : rawExternalDirs) {
			File dir = _fileUtils.createFile(dirName);
			dir = _fileUtils.buildPath(dir, "Android", "data", _deviceUtils.getApplicationId(), "files");
			dir= _fileUtils.ensureDirExists(dir);
			// A null is added instead of skipping the entry, so the result has one element per raw
			// path; refreshLocations drops the nulls.
			if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(dir)) {
				
				externalDirs.add(dir);
			} else {
				
				externalDirs.add(null);
			}
		}
		
		return externalDirs;
	}
	
	//------------
	// Storage monitoring stuff
	//------------

	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {

		@Override
		public void onDispatch(Activity activity) {

			monitorStorage();			
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {

		@Override
		public void onDispatch(Activity activity) {

			stopMonitoringStorage();
		}
	};
	
	private BroadcastReceiver _storageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(
				Context context, 
				Intent intent) {
			
			DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
			refreshLocations();
		}
	};
	
	private void monitorStorage() {
		
		IntentFilter filter = new IntentFilter();
		// The file data scheme is needed because these media broadcasts carry a file URI, and a
		// filter without a scheme would not match intents that have data.
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addDataScheme("file");
		
		_context.registerReceiver(_storageReceiver, filter);
		refreshLocations();      // Make sure we get an initial list immediately - don't wait for an intent to be received
	}

	private void stopMonitoringStorage() {

		try {
			
			// Unregistering a receiver that was never registered throws IllegalArgumentException.
			// The exception is swallowed, so a pause without a prior resume does nothing.
			_context.unregisterReceiver(_storageReceiver);
		} catch (IllegalArgumentException ex) {
			
			// The receiver wasn't registered
		}
	}

	private synchronized void refreshLocations() {

		if (_locations == null) {
			// This is an instantiation for the first time. Create a new _locations.
			_locations = new ArrayList<StorageLocation>();
		}
		
		// The list is cleared in place rather than replaced, so lists already returned by
		// getLocations see the new contents.
		_locations.clear();
		
		File rootPath = MainApplication.getAppContext().getExternalFilesDir(null);
		if (rootPath != null) {
			
			_locations.add(_storageLocationFactory.createStorageLocation(rootPath));
		}
		
		for (File file : getExternalStorageDirs()) {
			
			if (file != null) {
				
				StorageLocation location = _storageLocationFactory.createStorageLocation(file);
				if (location != null) {
					
					_locations.add(location);
				}
			}
		}
		
		// Ensure the currently selected volume id is actually among the available volume ids
		String activeVolumeId = getSelectedLocationVolumeId();
		// getLocation re-enters this monitor and finds _locations non-null, so it triggers no
		// nested refresh. If the id is missing, for example the default "internal" with no
		// matching volume, a placeholder built from the id and the stored capacity (0 if none) is
		// appended so the selection still resolves.
		if (getLocation(activeVolumeId) == null) {
			
			_locations.add(_storageLocationFactory.createStorageLocation(activeVolumeId, getSelectedLocationCapacity()));
		}
		_storageChangedSignal.dispatch(null);
	}
}
