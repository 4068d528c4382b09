package com.elrivik.andersen.patternbook.analytics;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the analytics event context names a reader's folio, cut to its byte limit in UTF-8, and a
 * purchase's price is sent with a decimal point.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventHelperTest {

    @Test
    public void cutsALongNameWithAccentsAtItsByteLimit() {
        TrackEvent event = new TrackEvent(TrackEventType.FOLIO_CONTENT_VIEW);
        // 38 bytes; the folio name's limit of 27 bytes falls after "gl"
        event.folioName = "Crème brûlée et café glacé, été";

        assertEquals("ContView   | Crème brûlée et café gl", AnalyticsEventHelper.getEventContext(event));
    }

    @Test
    public void cutsANameOfFourByteCharactersWithoutSplittingThem() {
        TrackEvent event = new TrackEvent(TrackEventType.FOLIO_CONTENT_VIEW);
        // eight 4-byte characters, two UTF-16 units each; six fit in 27 bytes
        event.folioName = "\uD83D\uDCD6\uD83D\uDCD6\uD83D\uDCD6\uD83D\uDCD6\uD83D\uDCD6\uD83D\uDCD6\uD83D\uDCD6\uD83D\uDCD6";

        assertEquals("ContView   | " + event.folioName.substring(0, 12), AnalyticsEventHelper.getEventContext(event));
    }

    @Test
    public void sendsAPriceWithADecimalPointWhateverTheDeviceLocale() {
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0.99", AnalyticsEventHelper.getPriceFromPriceAmountMicros("990000"));
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void sendsAFormattedPriceOfAThousandOrMoreWithoutItsGroupingSeparators() {
        assertEquals("1299.99", AnalyticsEventHelper.getPriceFromFormattedPrice("$1,299.99"));
        assertEquals("1299.99", AnalyticsEventHelper.getPriceFromFormattedPrice("1.299,99 €"));
    }
}
