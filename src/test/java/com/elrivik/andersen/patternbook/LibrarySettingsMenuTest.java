/*
 * Builds LibraryActivity, selects its Settings options item by hand and checks the intent started
 * for a result: SettingsActivity with the reorder-to-front flag as its only flag.
 */
package com.elrivik.andersen.patternbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.Window;

import com.elrivik.andersen.patternbook.library.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: the native library's menu opens the settings screen, as a page's displaySettingsDialog does. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySettingsMenuTest {

    @Test
    public void settingsItemOpensSettings() {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        MenuItem settings = shadowOf(activity).getOptionsMenu().findItem(R.id.library_menu_settings);
        // The title comes from resources, so this assertion ties the test to the English string.
        assertEquals("Settings", settings.getTitle().toString());

        // onMenuItemSelected returns true only when the activity handled the item.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, settings));
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        // assertEquals on getFlags fails if any other flag is added, not just when this one is
        // missing.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, open.getFlags());
    }
}
