/*
 * Starts FolioActivity on the sample folder through the folio_dir extra, then checks the shared
 * FolioViewModel and the view tree. The first test pages by scrolling ScrollView2D, waits for the
 * slideshow to reach its second state, jumps through the contents list and then tears the activity
 * down. The second drags with Reader and draws frames so the snap animation runs. The third
 * expects activities opened on folders or ids that cannot be shown to finish in onCreate. Because
 * the view model comes from the application graph, its current folio shows what is open and what
 * has been cleared.
 */
package com.elrivik.andersen.patternbook.folioview;

import static com.elrivik.andersen.patternbook.folioview.Reader.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.content.overlays.MultiStateOverlayView;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.folioview.toc.TocListView;
import com.elrivik.andersen.patternbook.folioview.view.ArticleView;
import com.elrivik.andersen.patternbook.folioview.view.FolioDrawerLayout;
import com.elrivik.andersen.patternbook.folioview.view.ScrollView2D;
import com.elrivik.andersen.patternbook.model.Folio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** Job: read a folio (FolioActivity opens the sample folio from its folder, pages to the next article, whose slideshow plays, jumps by its contents, and tears down when finished; a swipe settles on the next or previous article; a folio it cannot show is refused with a clean close). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolioActivityTest {
    private static final File SAMPLE = new File("stubs/folios/sample").getAbsoluteFile();

    @Test
    public void opensTheSampleFolioAndPagesThroughIt() throws Exception {
        // The folio folder is passed as a file URI in the folio_dir extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folio_dir", Uri.fromFile(SAMPLE));
        // setup runs the activity through create, start and resume, so the views exist when the
        // assertions run.
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        FolioViewModel viewModel = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class);
        Folio folio = viewModel.getCurrentFolio();
        assertEquals("sample", folio.getId());

        // The drawer is the first child of the content frame; the pages and the contents list sit
        // inside it.
        FolioDrawerLayout drawer = (FolioDrawerLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        TocListView toc = drawer.findViewById(R.id.item_toc_list);
        // Expects one row in the contents list and one ArticleView for each of the sample's three
        // articles.
        assertEquals(3, toc.getChildCount());
        ScrollView2D pages = (ScrollView2D) drawer.getChildAt(0);
        assertEquals(3, find(pages, ArticleView.class).size());

        // 768 is one page width in the sample's portrait layout, so the focus moves to article 1.
        pages.scrollToScaledPosition(768, 0); // where a swipe to the next article ends
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        MultiStateOverlayView slideshow = null;
        // Searches for the slideshow again on each pass, for up to ten seconds, because its view
        // may appear only after scrolling. The loop stops once it shows S2.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (MultiStateOverlayView mso : find(pages, MultiStateOverlayView.class)) {
                if (mso.getData().id.equals("slideshow1")) slideshow = mso;
            }
            if (slideshow != null && slideshow.getCurrentState().id.equals("S2")) break;
        }
        assertEquals("S2", slideshow.getCurrentState().id);

        toc.performItemClick(toc.getChildAt(2), 2, 2); // the third article in the contents
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, folio.getScrollPosition().getFocusIndex());
        // After the jump the scroll offset is two page widths.
        assertEquals(2 * pages.getWidth(), pages.getScrollX());

        // Finishing and then driving the lifecycle to destroy is expected to clear the current
        // folio and remove the page views.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertNull(viewModel.getCurrentFolio());
        assertEquals(0, pages.getContentView().getChildCount());
    }

    @Test
    public void aSwipeSettlesOnTheNextOrPreviousArticleAndAShortDragSpringsBack() throws Exception {
        // Opens the sample folder through Reader, which also idles for 100 ms.
        Reader reader = new Reader(SAMPLE);
        reader.pages.scrollToScaledPosition(768, 0); // the features article
        Reader.idle(100);
        // One article fills one view width, so page widths measure scroll offsets.
        int page = reader.pages.getWidth();

        // Moves the finger 200 px to the left in ten 10 ms steps, a quick swipe toward the next
        // article.
        reader.drag(250, 50, 200, 10, 10);
        Reader.idle(500);
        // The swipe starts the snap to the next article, which Android animates in computeScroll() from each drawn
        // frame; Robolectric's window has no hardware renderer and no valid surface, so ViewRootImpl draws no frame.
        assertFalse(reader.pages.getViewRootImpl().isHardwareEnabled());
        assertFalse(reader.pages.getViewRootImpl().mSurface.isValid());
        // Without drawn frames, the scroll stays at the 200 px the finger dragged.
        assertEquals(page + 200, reader.pages.getScrollX());
        // Drawing 500 ms of frames runs the snap to the next article, at two page widths.
        reader.frames(500);
        assertEquals(2 * page, reader.pages.getScrollX());
        assertEquals(2, reader.folio.getScrollPosition().getFocusIndex());

        // A swipe of the same length to the right snaps back to the features article.
        reader.drag(50, 250, 200, 10, 10);
        reader.frames(500);
        assertEquals(page, reader.pages.getScrollX());
        assertEquals(1, reader.folio.getScrollPosition().getFocusIndex());

        // Drags only 30 px, in ten 50 ms steps, so the pages spring back and the focus stays on
        // article 1.
        reader.drag(150, 120, 200, 10, 50);
        reader.frames(500);
        assertEquals(page, reader.pages.getScrollX());
        assertEquals(1, reader.folio.getScrollPosition().getFocusIndex());
    }

    @Test
    public void refusesAFolioItCannotShowAndClosesCleanly() throws Exception {
        // Copies only the sample's Folio.xml, with its portrait orientation changed to none.
        File none = Files.createTempDirectory("none").toFile();
        String xml = new String(Files.readAllBytes(new File(SAMPLE, "Folio.xml").toPath()), "UTF-8");
        try (FileOutputStream out = new FileOutputStream(new File(none, "Folio.xml"))) {
            out.write(xml.replace("orientation=\"portrait\"", "orientation=\"none\"").getBytes("UTF-8"));
        }
        Intent noOrientation = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folio_dir", Uri.fromFile(none));
        // An empty folder has no Folio.xml to read.
        Intent noFolioXml = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folio_dir", Uri.fromFile(Files.createTempDirectory("empty").toFile()));
        Intent unknownId = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folioId", "unknown");

        for (Intent intent : new Intent[] {noOrientation, noFolioXml, unknownId}) {
            // Resets the toast shadow so the latest toast belongs to the intent under test.
            ShadowToast.reset();
            // an activity that finishes in onCreate goes straight to onDestroy
            ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).create();
            assertTrue(controller.get().isFinishing());
            controller.destroy();
            // Only the unsupported orientation shows the unsupported-folio toast; the other two
            // cases show none.
            assertEquals(intent == noOrientation ? controller.get().getString(R.string.unsupported_folio_toast) : null,
                    ShadowToast.getTextOfLatestToast());
        }
        // After all three refusals, no folio is left as the current one.
        assertNull(MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio());
    }
}
