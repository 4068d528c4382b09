package com.elrivik.andersen.patternbook.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Map;

/** Job: the program reads its shipped application settings (res/raw) at start. */
@RunWith(RobolectricTestRunner.class)
public class LocalSettingsReaderTest {

    @Test
    public void readsShippedSettingsPointingAtThisMachine() {
        Map<String, Object> settings = new LocalSettingsReader(RuntimeEnvironment.getApplication()).getSettings();

        assertEquals("GooglePlay", settings.get("Marketplace"));
        assertTrue(settings.get("Endpoints/FulfillmentEdge").toString().startsWith("http://127.0.0.1:"));
        Collection<?> renditions = (Collection<?>) settings.get("SupportedRenditions");
        assertFalse(renditions.isEmpty());
        // Only the first rendition's type is checked; the count and values stay free.
        assertTrue(renditions.iterator().next() instanceof TargetDimension);
    }
}
