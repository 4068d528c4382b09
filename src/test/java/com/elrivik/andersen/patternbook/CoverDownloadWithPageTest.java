/*
 * Signs in through the native library, feeds a LibraryAPIReady event into a LibraryApiMediator
 * built on a separate WebView, and checks that tapping the first cover still installs the sample
 * folio.
 */
package com.elrivik.andersen.patternbook;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator;
import com.elrivik.andersen.patternbook.library.CoverView;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
            // The WebView is never added to the activity; only the mediator's handling of the
            // ready event matters here.
            new LibraryApiMediator(new WebView(activity)).out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.1\",\"id\":\"page\"}}");
            // downloadByCoverTap also gives the host file system free space and answers the
            // metered-network dialog.
            assertTrue(LibraryDownloadTest.downloadByCoverTap(cover).isInstalled());
        } finally {
            server.stop();
        }
    }
}
