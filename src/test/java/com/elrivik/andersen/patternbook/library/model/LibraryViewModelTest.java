/*
 * Checks LibraryViewModel against the graph's LibraryModel, with the content server serving
 * stubs/folios. Before sign-in the displayable list is empty. After authenticate and
 * LibraryModel.update, the changed signal fires and the list holds the one sample folio. The
 * handler counts dispatches, so a further updateDisplayableFolios with nothing new must not fire
 * the signal again.
 */
package com.elrivik.andersen.patternbook.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.signal.Signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import contentserver.ContentServer;
import dagger.ObjectGraph;

/** Job: list the LibraryModel's folios for the native library and signal when that list changes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewModelTest {
    @Test
    public void listsTheLibraryFoliosAndSignalsTheirChange() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios").getAbsoluteFile(), 8765);
        server.start();
        try {
            ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
            LibraryViewModel viewModel = graph.get(LibraryViewModel.class);
            viewModel.updateDisplayableFolios();
            assertTrue(viewModel.getDisplayableFolios().isEmpty());

            // The latch lets the test wait up to 20 seconds for the first dispatch; dispatches
            // counts all of them for the check at the end.
            final CountDownLatch changed = new CountDownLatch(1);
            final AtomicInteger dispatches = new AtomicInteger();
            Signal.Handler<Void> handler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void message) {
                    dispatches.incrementAndGet();
                    changed.countDown();
                }
            };
            // The handler is added before update, so the dispatch that update leads to is not
            // missed.
            viewModel.getChangedSignal().add(handler);

            assertTrue(graph.get(DistributionService.class).authenticate("reader@example.com", "patternbook", null));
            graph.get(LibraryModel.class).update();

            assertTrue(changed.await(20, TimeUnit.SECONDS));
            assertEquals(1, viewModel.getDisplayableFolios().size());
            assertEquals("sample", viewModel.getDisplayableFolios().get(0).getId());
            // Called again with the list unchanged, this must not dispatch, so the count stays at
            // 1.
            viewModel.updateDisplayableFolios();
            assertEquals(1, dispatches.get());
        } finally {
            server.stop();
        }
    }
}
