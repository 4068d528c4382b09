/*
 * Builds SettingsActivity through its lifecycle with Robolectric and checks that the platform
 * fragment manager holds a SettingsFragment in android.R.id.content, the activity's root content
 * container.
 */
package com.elrivik.andersen.patternbook.library.settings;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: show the settings screen (the activity hosts the SettingsFragment). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void hostsTheSettingsFragment() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
    }
}
