/*
 * Asks the features page's OverlayFactory for a portrait view of each overlay and compares each
 * view's exact class with the kind expected for its id. A second test shows an image overlay gets
 * no view in an orientation without its asset, and a crossfade view once it has one.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrivik.andersen.patternbook.content.overlays.web.WebOverlayView;
import com.elrivik.andersen.patternbook.foliomodel.ImageOverlay;
import com.elrivik.andersen.patternbook.model.Orientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Job: give each overlay of a page the view of its kind (a button for a hyperlink). */
@RunWith(RobolectricTestRunner.class)
public class OverlayFactoryTest {

    @Test
    public void givesEachOverlayKindItsView() throws Exception {
        FeaturesPage features = new FeaturesPage();
        Map<String, Class<?>> kinds = new HashMap<>();
        kinds.put("image1", ImageOverlayView.class);
        kinds.put("video1", VideoOverlayView.class);
        kinds.put("mso1", MultiStateOverlayView.class);
        kinds.put("frame1", ScrollableFrameOverlayView.class);
        kinds.put("button1", ButtonOverlayView.class);
        kinds.put("audio1", AudioOverlayView.class);
        kinds.put("web1", WebOverlayView.class);
        kinds.put("pan1", ImagePanOverlayView.class);
        kinds.put("slideshow1", MultiStateOverlayView.class);
        kinds.put("sequence1", ImageSequenceOverlayView.class);
        kinds.put("link1", ButtonOverlayView.class);
        // The id sets are compared first, so an overlay added to or removed from the page fails
        // here instead of going unchecked in the loop.
        assertEquals(kinds.keySet(), features.overlays.keySet());

        for (String id : kinds.keySet()) {
            IOverlayView view = features.view(id, Orientation.PORTRAIT);
            // A null view becomes a null class, so a missing view fails with its id as the message
            // rather than throwing.
            assertEquals(id, kinds.get(id), view == null ? null : view.getClass());
        }
    }

    @Test
    public void makesAnImageOverlayFromItsAssetInThisOrientation() throws Exception {
        FeaturesPage features = new FeaturesPage();
        assertNull(features.view("image1", Orientation.LANDSCAPE));

        ((ImageOverlay) features.overlays.get("image1")).portraitAsset = features.page.content;
        assertTrue(features.view("image1", Orientation.PORTRAIT) instanceof CrossfadeOverlayView);
    }
}
