package com.elrivik.andersen.patternbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator;
import com.elrivik.andersen.patternbook.library.CoverView;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Folio;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Job: once a page has activated the transaction service, a cover tap in the native library still downloads its folio. */
@RunWith(RobolectricTestRunner.class)
public class CoverDownloadWithPageTest {

    @Test
    public void coverTapDownloadsOnceAPageIsActive() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            CoverView cover = ProgramStartTest.signIn(activity).get(0);
            new LibraryApiMediator(new WebView(activity)).out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.1\",\"id\":\"page\"}}");
            Folio folio = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios().get("sample");
            ShadowStatFs.registerStats(folio.getRoot().getParent(), 100000, 100000, 100000);

            cover.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            for (long end = System.currentTimeMillis() + 30000; !folio.isInstalled() && System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(folio.isInstalled());
        } finally {
            server.stop();
        }
    }
}
