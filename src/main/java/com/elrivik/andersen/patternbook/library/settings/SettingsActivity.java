/*
 * Shows a SettingsFragment as the whole content view.
 */
package com.elrivik.andersen.patternbook.library.settings;

import android.os.Bundle;

import com.elrivik.andersen.patternbook.utils.DpsActivity;

/**
 * Hosts the SettingsFragment (started by the JavaScript settings API).
 */
public class SettingsActivity extends DpsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}
}
