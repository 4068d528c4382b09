package com.elrivik.andersen.patternbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;

import com.elrivik.andersen.patternbook.library.CoverView;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Folio;

import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The program as a publisher ships it, for tests that name it in @Config(application = ...): the
 * shipped settings that MainApplication reads at start, with the publisher's AccountId and
 * IntegratorId set (publisher mode).
 */
public class PublisherApplication extends MainApplication {
    private Resources _resources;

    protected String settings(String shipped) {
        return shipped.replace("<AccountId></AccountId>", "<AccountId>publisher</AccountId><IntegratorId>integrator</IntegratorId>");
    }

    @Override
    public Resources getResources() {
        if (_resources == null) {
            Resources shipped = super.getResources();
            _resources = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    InputStream raw = super.openRawResource(id);
                    try {
                        return id != R.raw.application_settings ? raw
                                : new ByteArrayInputStream(settings(new String(raw.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new Resources.NotFoundException(e.toString());
                    }
                }
            };
        }
        return _resources;
    }

    /** The same with Amazon's store in place of Google Play's. */
    public static class Amazon extends PublisherApplication {
        @Override
        protected String settings(String shipped) {
            return super.settings(shipped).replace("<GooglePlay />", "<Amazon />");
        }
    }

    /**
     * Starts the program at LibraryActivity and waits until its library update is done and the
     * library shows the sold sample folio at its price.
     */
    public static LibraryActivity startLibrary() throws InterruptedException {
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final LibraryModel library = getApplication().getApplicationGraph().get(LibraryModel.class);
        assertTrue(idleUntil(() -> library.getCurrentStateChangingOperation() == null && covers(activity).size() == 2
                && "Patternbook Extra | $1.99".equals(shown(covers(activity).get(1)))));
        return activity;
    }

    public static Folio folio(String id) {
        return getApplication().getApplicationGraph().get(LibraryModel.class).getFolios().get(id);
    }

    /** Idles the main looper until done, for 30 seconds at most; gives done's last answer. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** The covers that the library shows a folio on. */
    public static List<CoverView> covers(LibraryActivity activity) {
        List<CoverView> covers = new ArrayList<CoverView>();
        ProgramStartTest.findCovers(activity.findViewById(R.id.library_fragment), covers);
        return covers;
    }

    /** "title | detail" as the cover shows them. */
    public static String shown(CoverView cover) {
        return ((TextView) cover.findViewById(R.id.title)).getText() + " | " + ((TextView) cover.findViewById(R.id.detail)).getText();
    }
}
