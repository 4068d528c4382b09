package com.elrivik.andersen.patternbook.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle.LifecycleState;
import com.elrivik.andersen.patternbook.content.overlays.web.WebOverlayView;
import com.elrivik.andersen.patternbook.folioview.Reader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.concurrent.locks.LockSupport;

/**
 * Job: the overlays of a page in the reader: a hyperlink shows its art and opens its link, an auto-start image sequence
 * plays its frames, a video shows its controls by default, an auto-start web overlay loads at its bounds. The small
 * folio in src/test/resources has the overlays that the sample lacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderOverlaysTest {
    private static final File SAMPLE = new File("stubs/folios/sample");
    private static final File OVERLAYS = new File("src/test/resources/folios/overlays");

    @Test
    public void aHyperlinkShowsItsArtAndOpensItsLink() throws Exception {
        Reader reader = new Reader(OVERLAYS);
        ButtonOverlayView next = reader.overlay("next", ButtonOverlayView.class);
        ButtonOverlayView outside = reader.overlay("outside", ButtonOverlayView.class);
        Reader.await(() -> next.getDrawable() != null && next.getVisibility() == View.VISIBLE && outside.getVisibility() == View.VISIBLE);
        assertEquals(2, ((StateListDrawable) next.getDrawable()).getStateCount()); // up and down art

        // a browser on the device takes the outside link, once the reader has asked
        Uri link = Uri.parse("http://example.com/");
        shadowOf(reader.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(link, null), new ResolveInfo());
        reader.tap(outside);
        Reader.await(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(reader.activity.getString(R.string.are_you_sure), shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Reader.idle(0);
        Intent view = shadowOf(reader.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getData());

        // a hyperlink without a link opens nothing
        ButtonOverlayView unlinked = reader.overlay("unlinked", ButtonOverlayView.class);
        Reader.await(() -> unlinked.getVisibility() == View.VISIBLE);
        reader.tap(unlinked);
        Reader.idle(100);
        assertNull(shadowOf(reader.activity).getNextStartedActivity());

        reader.tap(next); // navto://end
        Reader.await(() -> reader.folio.getScrollPosition().getFocusIndex() == 1);
        assertEquals(1, reader.folio.getScrollPosition().getFocusIndex());
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void anAutoStartImageSequenceOfOneFrameShowsIt() throws Exception {
        Path folio = temp.getRoot().toPath();
        try (Stream<Path> files = Files.walk(OVERLAYS.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, folio.resolve(OVERLAYS.toPath().relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path page = folio.resolve("page/Folio.xml");
        Files.writeString(page, Files.readString(page).replaceFirst("(</overlayAsset>)(\\s*<overlayAsset[^/]*/overlayAsset>){3}", "$1"));

        Reader reader = new Reader(folio.toFile());
        ImageSequenceOverlayView sequence = reader.overlay("sequence", ImageSequenceOverlayView.class);
        Reader.await(() -> sequence.getCurrentDrawnFrame() == 0);
        assertEquals(0, sequence.getCurrentDrawnFrame());
    }

    @Test
    public void anAutoStartImageSequencePlaysItsFrames() throws Exception {
        Reader reader = new Reader(OVERLAYS);
        ImageSequenceOverlayView sequence = reader.overlay("sequence", ImageSequenceOverlayView.class);
        Reader.await(() -> sequence.getCurrentDrawnFrame() == 0);
        // The drawing thread shows the next frame once onDraw() has drawn the last one, or after three seconds;
        // Robolectric draws no frame (see Reader), so without frames the sequence stays on frame 0.
        Thread.sleep(1000);
        Reader.idle(1000);
        assertEquals(0, sequence.getCurrentDrawnFrame());

        // drawn frames let it play, each frame at most until the next one is drawn: watch for every frame it shows
        List<Integer> shown = Collections.synchronizedList(new ArrayList<>(List.of(0)));
        Thread watch = new Thread(() -> {
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; LockSupport.parkNanos(200000)) {
                int frame = sequence.getCurrentDrawnFrame();
                if (shown.get(shown.size() - 1) != frame) shown.add(frame);
            }
        });
        watch.start();
        while (watch.isAlive()) {
            reader.frames(16);
            Thread.sleep(10);
        }
        assertEquals(List.of(0, 1, 2, 3, 0), shown); // its four frames, one loop
    }

    @Test
    public void aVideoShowsItsControlsByDefault() throws Exception {
        Reader reader = new Reader(SAMPLE);
        reader.pages.scrollToScaledPosition(768, 0); // the features article
        Reader.idle(100);
        VideoOverlayView video = reader.overlay("video1", VideoOverlayView.class);
        View controls = video.findViewById(R.id.videoControls);
        Reader.await(() -> video.getVisibility() == View.VISIBLE && video.getLifecycleDelegate().getLifecycleState() == LifecycleState.IN_VIEW);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        reader.tap(video); // plays it in place
        assertEquals(View.VISIBLE, video.findViewById(R.id.videoContainer).getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void anAutoStartWebOverlayLoadsAtItsBounds() throws Exception {
        Reader reader = new Reader(OVERLAYS);
        WebOverlayView web = reader.overlay("web", WebOverlayView.class);
        Reader.await(() -> shadowOf(web).getLastLoadedUrl() != null && web.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/page/page.html"));
        assertEquals(View.VISIBLE, web.getVisibility());

        // The page measures the overlay at its bounds, 300 x 200 at the page's scale.
        float scale = reader.pages.getWidth() / 768f;
        assertEquals(Math.round(300 * scale), web.getMeasuredWidth());
        assertEquals(Math.round(200 * scale), web.getMeasuredHeight());
        // Its frame stays 0 x 0: WebView hands setFrame() to its provider, which in Robolectric is a proxy that does
        // nothing, so a WebView takes no layout there.
        web.layout(0, 0, 10, 10);
        assertEquals(0, web.getWidth());
    }
}
