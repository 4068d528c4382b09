package com.elrivik.andersen.patternbook.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job: read a folio (FolioActivity opens the sample folio from its folder, pages to the next article, whose slideshow plays, jumps by its contents, and tears down when finished). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolioActivityTest {
    private static final File SAMPLE = new File("stubs/folios/sample").getAbsoluteFile();

    @Test
    public void opensTheSampleFolioAndPagesThroughIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folio_dir", Uri.fromFile(SAMPLE));
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        FolioViewModel viewModel = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class);
        Folio folio = viewModel.getCurrentFolio();
        assertEquals("sample", folio.getId());

        FolioDrawerLayout drawer = (FolioDrawerLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        TocListView toc = drawer.findViewById(R.id.item_toc_list);
        assertEquals(3, toc.getChildCount());
        ScrollView2D pages = (ScrollView2D) drawer.getChildAt(0);
        assertEquals(3, find(pages, ArticleView.class).size());

        pages.scrollToScaledPosition(768, 0); // where a swipe to the next article ends
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        MultiStateOverlayView slideshow = null;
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
        assertEquals(2 * pages.getWidth(), pages.getScrollX());

        controller.get().finish();
        controller.pause().stop().destroy();
        assertNull(viewModel.getCurrentFolio());
        assertEquals(0, pages.getContentView().getChildCount());
    }

    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
