/*
 * Runs a SlideshowAnimator directly between the two states of the slideshow1 overlay, and sends
 * play and stop actions through the MultiStateOverlayView that holds those states. Each animator
 * reports finished states into _completed through _handler, so the assertions compare that list
 * with the expected order of handovers. Time moves only when a test idles the main looper's
 * shadow, so the 250 ms fade ends only once a test idles past it.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.overlays.binding.IOverlayActionTarget;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.PlaySlideshowOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.StopOverlayAction;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job: move a slideshow from one state to the next (the new state fades in over the old one; the complete handler gets it),
 * and play it on an action until a stop.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowAnimatorTest {
    /**
     * Rebuilt in setUp for each test, from a fresh FeaturesPage view.
     */
    private MultiStateOverlayView _slideshow;
    private StateView _s1;
    private StateView _s2;
    /**
     * JUnit makes a new test instance for each method, so each test starts with an empty list that
     * only _handler fills.
     */
    private final List<StateView> _completed = new ArrayList<>();
    private final Signal.Handler<StateView> _handler = _completed::add;

    @Before
    public void setUp() throws Exception {
        // Builds the slideshow1 overlay in portrait through FeaturesPage; its first two children
        // are its states.
        _slideshow = (MultiStateOverlayView) new FeaturesPage().view("slideshow1", Orientation.PORTRAIT);
        _s1 = (StateView) _slideshow.getChildAt(0);
        _s2 = (StateView) _slideshow.getChildAt(1);
        // Fails early if the child order changes, because the tests treat _s1 as the shown state
        // and _s2 as the next one.
        assertEquals(Arrays.asList("S1", "S2"), Arrays.asList(_s1.getName(), _s2.getName()));
    }

    private SlideshowAnimator animator(StateView newView, StateView oldView) {
        // Uses a 250 ms duration: the 300 ms idle below outlasts it, and the 100 ms idle stops
        // partway through it.
        SlideshowAnimator animator = new SlideshowAnimator(_slideshow, newView, oldView, 250,
                MainApplication.getApplication().getApplicationGraph().get(SignalFactory.class), new Object());
        animator.setAnimationsCompleteHandler(_handler);
        return animator;
    }

    @Test
    public void fadesInTheNewStateAndHandsItOver() {
        // S2 starts hidden, so the VISIBLE check after start shows that the animator reveals it.
        assertEquals(View.INVISIBLE, _s2.getVisibility());
        animator(_s2, _s1).start();
        // Start sets the new state's alpha to 0 and reveals it, and it does not call the handler
        // at once.
        assertEquals(0f, _s2.getAlpha(), 0f);
        assertEquals(View.VISIBLE, _s2.getVisibility());
        assertTrue(_completed.isEmpty());

        // 300 ms is longer than the 250 ms fade, so the fade ends and the handler gets _s2 once,
        // at full alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList(_s2), _completed);
        assertEquals(1f, _s2.getAlpha(), 0f);
    }

    @Test
    public void cancelStillHandsOverTheNewState() {
        SlideshowAnimator running = animator(_s2, _s1);
        running.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Cancels partway through the fade; the new state still goes to the handler and jumps to
        // alpha 1.
        running.cancel();
        assertEquals(Arrays.asList(_s2), _completed);
        assertEquals(1f, _s2.getAlpha(), 0f);

        // Runs in the reverse direction and is cancelled before it starts. The later start leaves
        // it cancelled, yet _s1 is still handed over, so the list reads [_s2, _s1].
        SlideshowAnimator unstarted = animator(_s1, _s2);
        unstarted.cancel();
        unstarted.start();
        assertTrue(unstarted.isCanceled());
        assertEquals(Arrays.asList(_s2, _s1), _completed);
        assertEquals(1f, _s1.getAlpha(), 0f);
    }

    @Test
    public void stoppingThePlayCancelsTheActionThatStartedIt() {
        List<String> calls = new ArrayList<>();
        // Records calls in order, so the assertion can tell which action was cancelled and which
        // was done.
        IOverlayActionTarget.ExecutionDelegate delegate = new IOverlayActionTarget.ExecutionDelegate() {
            public void cancel() { calls.add("cancel"); }
            public void done() { calls.add("done"); }
        };
        // The play stays open: it calls neither cancel nor done until something stops it.
        _slideshow.executePlayAction(new PlaySlideshowOverlayAction(), delegate, OnEventOverlayBinding.Type.CLICK);
        assertTrue(calls.isEmpty());
        _slideshow.executeAction(new StopOverlayAction(), delegate, OnEventOverlayBinding.Type.CLICK);
        assertEquals(Arrays.asList("cancel", "done"), calls); // the play is cancelled, the stop is done
    }

    @Test
    public void playingAgainResumesAPlayThatAPausedScreenStopped() {
        List<String> calls = new ArrayList<>();
        IOverlayActionTarget.ExecutionDelegate again = new IOverlayActionTarget.ExecutionDelegate() {
            public void cancel() { calls.add("cancel"); }
            public void done() { calls.add("done"); }
        };
        // The first play gets a delegate that ignores its calls; only the second play is recorded.
        _slideshow.executePlayAction(new PlaySlideshowOverlayAction(), new IOverlayActionTarget.ExecutionDelegate() {
            public void cancel() { }
            public void done() { }
        }, OnEventOverlayBinding.Type.CLICK);
        // Builds, sets up and pauses a separate activity while the first play is running.
        Robolectric.buildActivity(Activity.class).setup().pause();

        _slideshow.executePlayAction(new PlaySlideshowOverlayAction(), again, OnEventOverlayBinding.Type.CLICK);
        _slideshow.executeAction(new StopOverlayAction(), again, OnEventOverlayBinding.Type.CLICK);
        assertEquals(Arrays.asList("cancel", "done"), calls); // the second play ran until the stop
    }
}
