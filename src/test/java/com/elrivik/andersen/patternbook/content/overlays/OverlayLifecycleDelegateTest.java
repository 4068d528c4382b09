/*
 * Builds the features page's video view with auto-start on and a 300 ms delay, then calls its
 * lifecycle delegate directly and reads the play state after real-time sleeps. Focus registers the
 * view with the binding service and exiting far removes it.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.delegates.IPlayable.PlayState;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.foliomodel.VideoOverlay;
import com.elrivik.andersen.patternbook.model.Orientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: an overlay in the reader's focus takes part in bindings, and an auto-start overlay starts by itself after its delay once in view. */
@RunWith(RobolectricTestRunner.class)
public class OverlayLifecycleDelegateTest {
    private FeaturesPage _features;
    private VideoOverlayView _video;
    private OverlayLifecycleDelegate _delegate;

    @Before
    public void setUp() throws Exception {
        _features = new FeaturesPage();
        VideoOverlay model = (VideoOverlay) _features.overlays.get("video1");
        // The model is changed before the view is built, so the view is made with auto-start on.
        model.autoStart = true;
        model.autoStartDelay = 300;
        _video = (VideoOverlayView) _features.view("video1", Orientation.PORTRAIT);
        _delegate = _video.getLifecycleDelegate();
    }

    /**
     * Sleeps add up across calls: with the 300 ms delay, a read at 100 ms comes before the start
     * and the next, 1100 ms after onInView, comes after it.
     */
    private PlayState playStateAfter(long ms) throws InterruptedException {
        Thread.sleep(ms);
        return _video.getPlayDelegate().getPlayState();
    }

    @Test
    public void autoStartsAfterItsDelayOnceFocusedAndInView() throws Exception {
        OverlayBindingActionService bindings = MainApplication.getApplication().getApplicationGraph().get(OverlayBindingActionService.class);
        _delegate.onFocus();
        assertSame(_video, bindings.getOverlayById(_features.article, "video1"));

        _delegate.onInView();
        assertEquals(PlayState.RESET, playStateAfter(100));
        assertEquals(PlayState.PLAYING, playStateAfter(1000));

        _delegate.onExitFar();
        assertNull(bindings.getOverlayById(_features.article, "video1"));
    }

    @Test
    public void noAutoStartAfterAManualStartOrLeavingTheView() throws Exception {
        // A manual start before focus means no auto-start even 600 ms after onInView, twice the
        // delay.
        _delegate.manuallyStart();
        _delegate.onFocus();
        _delegate.onInView();
        assertEquals(PlayState.RESET, playStateAfter(600));

        _delegate.onUnfocus();
        _delegate.onFocus();
        // After refocusing, onNear rather than onInView: still nothing plays after 600 ms.
        _delegate.onNear(0, null);
        assertEquals(PlayState.RESET, playStateAfter(600));
    }
}
