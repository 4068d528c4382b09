/*
 * Builds the mso1 multi-state overlay through FeaturesPage. One test lays out its second state and
 * drives its lifecycle until the state is fully ready. The other edits the parsed model before the
 * view is built, to check which state is shown first in portrait.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View.MeasureSpec;

import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle.LifecycleState;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle.ReadyState;
import com.elrivik.andersen.patternbook.foliomodel.MultiStateOverlay;
import com.elrivik.andersen.patternbook.model.Orientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: show one state of a multi-state overlay (its overlays placed at their scaled bounds, driven by its lifecycle, ready once they are). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StateViewTest {

    @Test
    public void showsItsOverlaysOnceTheyAreReady() throws Exception {
        MultiStateOverlayView mso = (MultiStateOverlayView) new FeaturesPage().view("mso1", Orientation.PORTRAIT);
        StateView state = (StateView) mso.getChildAt(1);
        ImageOverlayView blue = (ImageOverlayView) state.getChildAt(0);
        assertEquals("s2", state.getName());
        assertEquals("mso1_blue", blue.getData().id);

        // With these scaling arguments and a 150 by 100 box, the blue image is expected to fill
        // the whole state after layout.
        state.setScalingFactor(1f, 0.5f, new Rect(0, 0, 150, 100), true);
        // Measures the state before layout; the child bounds checked below come from this pass.
        state.measure(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        state.layout(0, 0, 150, 100);
        assertEquals(new Rect(0, 0, 150, 100), new Rect(blue.getLeft(), blue.getTop(), blue.getRight(), blue.getBottom()));

        // A state that has not yet been in view reports no readiness.
        assertEquals(ReadyState.NONE, state.getLifecycleDelegate().getReadyState());
        // Calling onInView on the state moves its child overlay to IN_VIEW as well.
        state.getLifecycleDelegate().onInView();
        assertEquals(LifecycleState.IN_VIEW, blue.getLifecycleDelegate().getLifecycleState());
        // Polls for readiness with real 20 ms sleeps between idles of the main looper, for at most
        // five seconds, so work that finishes on other threads can post back. The assertion after
        // the loop fails if the deadline passes first.
        for (long end = System.currentTimeMillis() + 5000; state.getLifecycleDelegate().getReadyState() != ReadyState.FULL
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ReadyState.FULL, state.getLifecycleDelegate().getReadyState());
    }

    @Test
    public void showsAStateOfThisOrientationWhenTheDefaultHasNoneHere() throws Exception {
        FeaturesPage features = new FeaturesPage();
        // Edits the parsed model in place; the view built from it below reflects these changes.
        MultiStateOverlay model = (MultiStateOverlay) features.overlays.get("mso1");
        MultiStateOverlay.State s1 = model.states.get("s1");
        MultiStateOverlay.State s2 = model.states.get("s2");
        // Gives both states landscape children and then empties s2's portrait list, so s2 has
        // content only in landscape.
        s1.landscapeChildren.addAll(s1.portraitChildren);
        s2.landscapeChildren.addAll(s2.portraitChildren);
        s2.portraitChildren.clear();
        model.defaultState = s2; // in landscape only

        MultiStateOverlayView mso = (MultiStateOverlayView) features.view("mso1", Orientation.PORTRAIT);
        // In portrait the view is expected to fall back to s1, the only state that has portrait
        // children.
        assertEquals("s1", mso.getCurrentState().id);
    }
}
