package com.elrivik.andersen.patternbook.folioview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.overlays.IOverlayView;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.folioview.view.ScrollView2D;
import com.elrivik.andersen.patternbook.model.Folio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A folio folder open in FolioActivity, as FolioOpenController opens it, touched as a user does. Robolectric draws no
 * frames: its window has no hardware renderer and no valid surface, so ViewRootImpl never draws the views, and
 * computeScroll() and onDraw(), which Android runs in every frame, never run. {@link #frames} draws them as Android does.
 */
public class Reader {
    public final ActivityController<FolioActivity> controller;
    public final FolioActivity activity;
    public final Folio folio;
    public final ScrollView2D pages;

    public Reader(File folioDirectory) {
        // Robolectric's native runtime aborts the JVM ("JniConstants: Class not found: java/nio/...") when its first
        // decode of a file runs on another thread than the main one, as an image sequence's decodes do.
        android.graphics.BitmapFactory.decodeFile(new File(folioDirectory, "Folio.xml").getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
                .putExtra("folio_dir", Uri.fromFile(folioDirectory.getAbsoluteFile())).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        activity = controller.get();
        folio = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
        pages = (ScrollView2D) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        idle(100);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds, while background threads work. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle(20);
        }
    }

    /** Draws the window in 16 ms frames, as ViewRootImpl does on a device, for the given time. */
    public void frames(long ms) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (long time = 0; time < ms; time += 16) {
            idle(16);
            window.draw(canvas);
        }
    }

    /** A finger on the screen from one x to another at y, in steps of the given time. */
    public void drag(int fromX, int toX, int y, int steps, long stepMs) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= steps; step++) {
            idle(stepMs);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / steps, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** A single tap on the middle of the view, confirmed once the double tap time has passed. */
    public void tap(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0] + view.getWidth() / 2;
        int y = location[1] + view.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(50);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    /** The view of the overlay with this id on the pages. */
    public <T extends IOverlayView> T overlay(String id, Class<T> type) {
        for (T view : find(pages, type)) {
            if (view.getData().id.equals(id)) return view;
        }
        return null;
    }

    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
