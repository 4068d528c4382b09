/*
 * Preference screen for settings built from the settings XML, with its dependencies injected from
 * the application graph at construction. On creation it hides the analytics opt-in unless a stored
 * flag enables it, and hides the storage location entry when no external storage directories
 * exist. Tapping that entry opens a storage selector dialog. Activity creation and each
 * storage-changed signal refresh that entry's summary and enabled state.
 */
package com.elrivik.andersen.patternbook.library.settings;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.StorageLocation;
import com.elrivik.andersen.patternbook.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {
    private Preference _analyticsEnabledPreference = null;
    private Preference _storageLocationPreference = null;

    @Inject
    SettingsService _settingsService;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;

    public SettingsFragment() {
        // Injecting in the constructor means the services are set before onCreate uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        _analyticsEnabledPreference = this.findPreference(getResources().getString(R.string.setting_analytics_enabled));
        _storageLocationPreference = this.findPreference(getResources().getString(R.string.setting_storage_location));

        // A missing setting comes back null and is treated as false, hiding the opt-in.
        Boolean showOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if (showOptIn == null || !showOptIn) {
            this.getPreferenceScreen().removePreference(_analyticsEnabledPreference);
        }

        // This check runs only at creation; refreshUi never adds the entry back, it only enables
        // or disables it.
        if(_storageUtils.getExternalStorageDirs().isEmpty()) {
            this.getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Refreshing here rather than in onCreate means the fragment is attached, so the isAdded
        // check in refreshUi passes.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        if (preference == _storageLocationPreference) {
            final FragmentManager fragmentManager = getFragmentManager();
            // The tag lookup keeps repeated taps from stacking dialogs; executePendingTransactions
            // commits the show at once so a quick second tap already finds it.
            if (fragmentManager.findFragmentByTag("storageSelectorFragmentTag") == null) {
                DialogFragment dialogFragment = new StorageSelectorFragment();
                dialogFragment.show(fragmentManager, "storageSelectorFragmentTag");
                fragmentManager.executePendingTransactions();
            }
        }
        // Returning false leaves default handling of every preference click in place.
        return false;
    }

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>(){
        @Override
        public void onDispatch(Void data) {
            refreshUi();
        }
    };

    private void refreshUi() {
        // The storage signal can fire while the fragment is detached, when getResources would
        // fail, so updates are skipped then.
        if(isAdded()) {
            final String volumeId = _storageUtils.getSelectedLocationVolumeId();
            final StorageLocation location = _storageUtils.getLocation(volumeId);
            // An unknown volume id leaves the summary and enabled state unchanged.
            if (location == null) {
                return;
            }

            if (location.isInternal()) {
                _storageLocationPreference.setSummary(R.string.settings_using_internal_storage);
            } else if (location.canWrite()) {
                // The readable size is computed twice and its two parts fill the two format
                // arguments of the string resource.
                _storageLocationPreference.setSummary(String.format(getResources().getString(R.string.settings_free_space_on_external_storage),
                        _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
                        _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
            } else {
                _storageLocationPreference.setSummary(R.string.settings_external_storage_read_only);
            }

            List<File> externalStorageDirs = _storageUtils.getExternalStorageDirs();
            // Removes null entries from the returned list in place, so only real directories count
            // below.
            externalStorageDirs.removeAll(Collections.singleton(null));

            // Disabled only when the selected location is internal and no non-null external
            // directory exists, since there is then nothing else to choose.
            _storageLocationPreference.setEnabled((externalStorageDirs.size() != 0 || !location.isInternal()));
        }
    }
}
