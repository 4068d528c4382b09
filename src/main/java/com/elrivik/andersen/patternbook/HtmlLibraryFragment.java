/*
 * Fragment that shows the HTML library layout and, on each resume, may prompt the user to opt into
 * usage tracking. Its constructor fills its three services from the application graph, so
 * MainApplication must have built that graph before the fragment is created.
 */
package com.elrivik.andersen.patternbook;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment
{

	/**
	 * Package-visible rather than private so the inject adapter in this package can assign them
	 * directly.
	 */
	@Inject SettingsService _settingsService;
	@Inject PreferencesService _preferencesService;
	@Inject TrackerServiceUtils _trackerServiceUtils;

	public HtmlLibraryFragment() {

        MainApplication.getApplication().getApplicationGraph().inject(this);

		// Keep this fragment instance across configuration changes such as orientation changes.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();

		// The prompt shows only when this setting is true and nothing is stored yet under
		// prefs_analytics_enabled; a null or false setting, or any stored true or false value,
		// skips it.
		Boolean showUsageTrackingOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");

		// The null check must come first: comparing a null Boolean with true unboxes it and
		// throws.
		if( showUsageTrackingOptIn != null   &&
			showUsageTrackingOptIn == true   &&
			_preferencesService.getBoolean(R.string.prefs_analytics_enabled) == null )
		{
			_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Passing false keeps the view detached; the container only supplies layout parameters and
		// the fragment manager attaches the view itself.
		View view = inflater.inflate(R.layout.fragment_html_library, container, false);
		return view;
	}
}
