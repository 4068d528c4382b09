/*
 * Signs in, downloads the sample folio by tapping its cover, then taps the installed cover again
 * and starts the FolioActivity from the intent that tap produced. The reader's table of contents
 * must list three entries for the served sample folio. CoverDownloadWithPageTest reuses
 * downloadByCoverTap.
 */
package com.elrivik.andersen.patternbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.folioview.toc.TocListView;
import com.elrivik.andersen.patternbook.library.CoverView;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Folio;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Job: download a folio from the library, article by article, and open it in the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryDownloadTest {

    @Test
    public void downloadsTheFolioAndOpensIt() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            CoverView cover = ProgramStartTest.signIn(activity).get(0);
            assertTrue(downloadByCoverTap(cover).isInstalled());

            // A tap on an installed cover opens it; Robolectric only records the resulting intent
            // and does not launch it.
            cover.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
            // So the reader is built by hand from that recorded intent, then idled to let its
            // contents load.
            FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, open).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            TocListView toc = reader.findViewById(R.id.item_toc_list);
            assertEquals(3, toc.getAdapter().getCount());
        } finally {
            server.stop();
        }
    }

    /** Taps the cover of the sample folio to download it, and waits for the download. */
    static Folio downloadByCoverTap(CoverView cover) throws InterruptedException {
        // Looks the folio up by id through the application graph, so its install state can be
        // polled after the tap.
        Folio folio = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios().get("sample");
        // the host's file system has no free space until it is given some
        ShadowStatFs.registerStats(folio.getRoot().getParent(), 100000, 100000, 100000);

        cover.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's network is metered: download, and don't ask again
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Polls every 100 ms for up to 30 seconds, idling the main looper each pass so results
        // posted by the download are handled. On timeout the folio is returned uninstalled, and
        // the caller's isInstalled assertion fails.
        for (long end = System.currentTimeMillis() + 30000; !folio.isInstalled() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return folio;
    }
}
