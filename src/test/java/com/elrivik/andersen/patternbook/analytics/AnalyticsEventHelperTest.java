package com.elrivik.andersen.patternbook.analytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the analytics event context names a reader's folio, cut to its byte limit in UTF-8. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventHelperTest {

    @Test
    public void cutsALongNameWithAccentsAtItsByteLimit() {
        TrackEvent event = new TrackEvent(TrackEventType.FOLIO_CONTENT_VIEW);
        // 38 bytes; the folio name's limit of 27 bytes falls after "gl"
        event.folioName = "Crème brûlée et café glacé, été";

        assertEquals("ContView   | Crème brûlée et café gl", AnalyticsEventHelper.getEventContext(event));
    }
}
