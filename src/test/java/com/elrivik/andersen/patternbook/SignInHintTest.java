package com.elrivik.andersen.patternbook;

import static com.elrivik.andersen.patternbook.PublisherApplication.startLibrary;
import static org.junit.Assert.assertEquals;

import android.view.View;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Job: the library's "Sign in to see the issues you own" hint shows only where signing in is what
 * lists the folios (viewer mode, as ProgramStartTest shows): not in publisher mode, signed out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PublisherApplication.class)
public class SignInHintTest {

    @Test
    public void publisherLibraryShowsNoSignInHint() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            LibraryActivity activity = startLibrary();
            assertEquals(View.GONE, activity.findViewById(R.id.library_info_sign_in).getVisibility());
        } finally {
            server.stop();
        }
    }
}
