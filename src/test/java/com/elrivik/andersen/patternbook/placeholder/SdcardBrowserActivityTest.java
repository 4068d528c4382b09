/*
 * Checks that the package's launcher activities include both LibraryActivity and
 * SdcardBrowserActivity. It then copies the sample folio under Folios/sample on external storage
 * and builds the browser. Clicks on the Folios row and then the sample row of its list must start
 * FolioActivity. Building that activity from the intent must make sample the FolioViewModel's
 * current folio.
 */
package com.elrivik.andersen.patternbook.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.ListView;

import com.elrivik.andersen.patternbook.LibraryActivity;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.folioview.Reader;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Job: open a folio from a folder: the folder browser has a launcher entry of its own, and opens the folder holding a Folio.xml in the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdcardBrowserActivityTest {

    @Test
    public void opensAFolioFromAFolder() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(info.activityInfo.name);
        }
        assertTrue(entries.contains(LibraryActivity.class.getName()));
        assertTrue(entries.contains(SdcardBrowserActivity.class.getName()));

        // the sample folio in a folder on the storage card
        Path sample = new File("stubs/folios/sample").toPath();
        Path folder = new File(Environment.getExternalStorageDirectory(), "Folios/sample").toPath();
        // Only the parent folder is created here: Files.walk yields sample itself first, and
        // copying it creates the target folder before its children are copied in.
        Files.createDirectories(folder.getParent());
        try (var files = Files.walk(sample)) {
            // The cast lets the stream's iterator drive a for-each loop, so an IOException from
            // Files.copy is thrown straight out instead of having to be caught inside a lambda.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, folder.resolve(sample.relativize(file).toString()));
            }
        }

        // The launcher intent, now aimed at the browser class, is the intent the activity starts
        // with.
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class, launcher.setClass(RuntimeEnvironment.getApplication(), SdcardBrowserActivity.class)).setup().get();
        ListView list = Reader.find(browser.getWindow().getDecorView(), ListView.class).get(0);
        // Each click looks up the row's index by file name at that moment, so the list is read
        // again after the first click changes folder; a name that is not found gives -1.
        list.performItemClick(null, entries(list).indexOf("Folios"), 0);
        list.performItemClick(null, entries(list).indexOf("sample"), 0);

        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and built by hand.
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(FolioActivity.class, open).setup();
        assertEquals("sample", MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio().getId());
    }

    /**
     * Every adapter item is cast to File, so the browser's adapter must hold File entries.
     */
    private static List<String> entries(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}
