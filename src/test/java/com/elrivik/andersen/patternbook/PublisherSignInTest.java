/*
 * Drives the library's sign-in dialog under PublisherApplication's publisher settings, with a
 * content server on port 8765, and checks the second cover's text and the library model's
 * signed-in flag after each step. The refused sign-in, the accepted one and the sign-out run in
 * that order on one activity, so each check sees the state the step before left.
 */
package com.elrivik.andersen.patternbook;

import static com.elrivik.andersen.patternbook.PublisherApplication.covers;
import static com.elrivik.andersen.patternbook.PublisherApplication.idleUntil;
import static com.elrivik.andersen.patternbook.PublisherApplication.shown;
import static com.elrivik.andersen.patternbook.PublisherApplication.startLibrary;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.elrivik.andersen.patternbook.library.model.LibraryModel;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Job: sign in in publisher mode. The sign-in stand-in refuses wrong credentials, and the dialog says
 * so; signing in through the library's dialog entitles the account's folios, and signing out removes
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PublisherApplication.class)
public class PublisherSignInTest {

    @Test
    public void signingInEntitlesTheAccountsFoliosAndSigningOutRemovesThem() throws Exception {
        // The server is started before startLibrary, which waits for the library update to list
        // the sample folio at its price.
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            final LibraryActivity activity = startLibrary();
            final LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);

            // The dialog view is kept because its error text is read later, while the main looper
            // idles.
            final View dialog = signIn(activity, "subscriber@example.com", "wrong");
            assertTrue(idleUntil(() -> activity.getString(R.string.auth_msg_invalid_credentials).equals(((TextView) dialog.findViewById(R.id.error)).getText().toString())));
            assertFalse(library.isSignedIn());

            signIn(activity, "subscriber@example.com", "patternbook");
            // Once signed in, the sold folio's detail changes from its price to "Included".
            assertTrue(idleUntil(() -> "Patternbook Extra | Included".equals(shown(covers(activity).get(1)))));

            shadowOf(activity).clickMenuItem(R.id.library_menu_sign_out);
            assertTrue(idleUntil(() -> "Patternbook Extra | $1.99".equals(shown(covers(activity).get(1)))));
            assertFalse(library.isSignedIn());
        } finally {
            // Stopping in finally frees port 8765 even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Opens the dialog, fills it and clicks sign in without idling; the outcome appears only as
     * the caller idles the main looper.
     */
    private static View signIn(LibraryActivity activity, String email, String password) {
        activity.showAuthentication();
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("authDialog")).getDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.email)).setText(email);
        ((TextView) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.sign_in_button).performClick();
        return dialog;
    }
}
