/*
 * Starts LibraryActivity against a local ContentServer and checks that the native library fragment
 * is shown with its sign-in prompt. It then signs in, checks the listed covers, and checks that
 * preferences keep a distribution ticket but not the password. Finally it lets the UI settle for
 * two seconds and draws the decor view into target/library.png. The download tests reuse signIn
 * and findCovers.
 */
package com.elrivik.andersen.patternbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrivik.andersen.patternbook.library.CoverView;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job: start the program. With the content server replacement on this machine, Android's launch
 * (MainApplication, then the manifest's launcher LibraryActivity) shows the native library with the
 * served folios. README's start command runs this: it prints the covers and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartTest {

    @Test
    public void startShowsTheLibrary() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            // HtmlLibraryTest finds an HtmlLibraryView under this same fragment tag; without a
            // library page in the assets, the tag holds NativeLibraryFragment.
            assertTrue(activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof NativeLibraryFragment);

            View library = activity.findViewById(R.id.library_fragment);
            // Idles so posted layout and state updates reach the views before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Library, signed out: " + ((TextView) library.findViewById(R.id.library_info_sign_in)).getText());
            assertEquals(View.VISIBLE, library.findViewById(R.id.library_info_sign_in).getVisibility());

            StringBuilder shown = new StringBuilder();
            for (CoverView cover : signIn(activity)) {
                shown.append(((TextView) cover.findViewById(R.id.title)).getText()).append(" | ")
                        .append(((TextView) cover.findViewById(R.id.detail)).getText()).append('\n');
            }
            System.out.print("Library, signed in:\n" + shown);
            // Exactly one folio, with the trailing newline the loop appends.
            assertEquals("Patternbook Sample | Free\n", shown.toString());
            // signed in with a ticket; the password is not saved
            assertTrue(activity.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE).contains("distributionTicket"));
            assertFalse(activity.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE).contains("distributionPassword"));

            // Idles repeatedly for two seconds so background work can post its results before the
            // screenshot; a single idle() only runs what is already queued.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screenshot));
            try (OutputStream out = new FileOutputStream("target/library.png")) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Signs in through the library's sign-in dialog, as the viewer-mode library lists a reader's
     * folios once signed in, and gives the covers that show a folio.
     */
    static List<CoverView> signIn(LibraryActivity activity) throws InterruptedException {
        // showAuthentication puts the dialog fragment under the tag authDialog, which the next
        // line uses to reach its views.
        activity.showAuthentication();
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("authDialog")).getDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.email)).setText("reader@example.com");
        ((TextView) dialog.findViewById(R.id.password)).setText("patternbook");
        dialog.findViewById(R.id.sign_in_button).performClick();

        List<CoverView> covers = new ArrayList<CoverView>();
        // Polls for up to 20 seconds, idling the main looper and rescanning, and stops once any
        // titled cover appears. A list that fills in over several passes may come back
        // part-filled, and a timeout returns it empty, so a caller's get(0) then throws.
        for (long end = System.currentTimeMillis() + 20000; covers.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            findCovers(activity.findViewById(R.id.library_fragment), covers);
        }
        return covers;
    }

    /**
     * Walks the view tree depth-first and collects visible CoverViews with a non-empty title, in
     * child order. A hidden view skips its whole subtree, and a CoverView's own children are not
     * searched.
     */
    static void findCovers(View view, List<CoverView> covers) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        } else if (view instanceof CoverView) {
            // a row's columns past the last folio are empty covers
            if (((TextView) view.findViewById(R.id.title)).getText().length() > 0) {
                covers.add((CoverView) view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findCovers(((ViewGroup) view).getChildAt(i), covers);
            }
        }
    }
}
