/*
 * Lists every trackable event, each with a display name returned by toString, a short name, and a
 * numeric index that getKey turns into a reporting key such as "event8". Entries with index 0 and
 * a null short name are internal helpers: getKey gives "event0" for them and getShortEventName
 * gives null. A static set marks which types count as folio-related.
 */
package com.elrivik.andersen.patternbook.analytics;

import java.util.EnumSet;

/**
 * The type of the event being tracked
 */
public enum TrackEventType {
    ANALYTICS_ENABLED("Helper Event", null, 0),
    APP_INSTALL("App Installation", "AppInstall", 3), // {events=3}
    APP_START("App Startup", "AppStartup", 1), // {events=1}
    /**
     * Many short names are right-padded with spaces to ten characters, as in "AppClose  ". Some,
     * such as "DldPause" or "CustEvent10", are not, so any comparison against them must keep the
     * exact spacing.
     */
    APP_CLOSE("App Close", "AppClose  ", 5), // {events=5}
    APP_URL_CLICK("URL Clicks", "URLClicks ", 31), // {events=31}
    FOLIO_PURCHASE_START("Issue Purchase Started", "PurStart  ", 6), // {events=6}
    FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed", "PurComplet", 7), // {events=7}
    FOLIO_DOWNLOAD_START("Issue Download Started", "DldStart  ", 8), // {events=8}
    FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed", "DldComplet", 9), // {events=9}
    FOLIO_DOWNLOAD_FAIL("Issue Download Terminal Error", "DldTermErr", 10), // {events=10}
    /**
     * AUDIO_STARTED and FOLIO_AUDIO_START share name, short name and index 13, so their getKey and
     * toString results are identical. APP_URL_CLICK and FOLIO_URL_CLICK share index 31 in the same
     * way but differ in short-name padding.
     */
    AUDIO_STARTED("Audio Started", "AudioStart", 13), // {events=13}
    AUDIO_STOPPED("Audio Stopped", "AudioStop ", 14), // {events=14}
    FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error", "DldRecErr ", 28), // {events=28}
    FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled", "DldCancel ", 26), // {events=26}
    FOLIO_DOWNLOAD_HELPER("Issue Download State", "DldState  ", 29), // {events=29}

    /**
     * Index 0 makes getKey return "event0" for these helpers even though they carry a short name.
     */
    FOLIO_DOWNLOAD_RESUME("Issue Download Resume", "DldResume ", 0), // Internal Helper Event
    FOLIO_DOWNLOAD_PAUSE("Issue Download Pause (Helper)", "DldPause", 0), // Internal Helper Event
    FOLIO_LOADED("Helper Event", null, 0),
    FOLIO_CONTENT_VIEW("Content View", "ContView  ", 2), // {events=2}
    FOLIO_CONTENT_BROWSE("Content Browse", "ContBrowse", 4), // {events=4}
    FOLIO_AD_VIEW("Ad View", "AdView    ", 24), // {events=24}
    FOLIO_EDIT_VIEW("Edit View", "EditView  ", 35), // {events=35}

    FOLIO_VIDEO_START("Video Started", "VideoStart", 11), // {events=11}
    FOLIO_VIDEO_RESUME("Video Resume (Helper)", "VideoResum", 0), // Internal Helper Event
    FOLIO_VIDEO_SEGMENT("Video Segment", "VideoSeg  ", 0),
    FOLIO_VIDEO_PAUSE("Video Pause (Helper)", "VideoPause", 0),   // Internal Helper Event
    FOLIO_VIDEO_STOP("Video Stopped", "VideoStop", 12), // {events=12}

    FOLIO_AUDIO_START("Audio Started", "AudioStart", 13), // {events=13}
    FOLIO_AUDIO_STOP("Audio Stopped", "AudioStop ", 14), // {events=14}

    FOLIO_OVERLAY_START("Overlay Started", "OverStart", 15), // {events=15}
    FOLIO_OVERLAY_STOP("Overlay Stopped", "OverStop", 16), // {events=16}

    FOLIO_SOCIAL_SHARE("Article Social Share", "SocialShar", 27), // {events=27}
    FOLIO_ARTICLE_END_REACHED("End of article reached", "EndArticle", 30), // {events=30}
    FOLIO_URL_CLICK("URL Clicks", "URLClicks", 31), // {events=31}

    CUSTOM("Helper Event", null, 0),
    /**
     * The custom events use indexes 46 to 50 and then 96 to 100, so their keys are not
     * consecutive; for example CUSTOM_EVENT6 gives "event96".
     */
    CUSTOM_EVENT1("Custom Event 1", "CustEvent1", 46),
    CUSTOM_EVENT2("Custom Event 2", "CustEvent2", 47),
    CUSTOM_EVENT3("Custom Event 3", "CustEvent3", 48),
    CUSTOM_EVENT4("Custom Event 4", "CustEvent4", 49),
    CUSTOM_EVENT5("Custom Event 5", "CustEvent5", 50),
    CUSTOM_EVENT6("Custom Event 6", "CustEvent6", 96),
    CUSTOM_EVENT7("Custom Event 7", "CustEvent7", 97),
    CUSTOM_EVENT8("Custom Event 8", "CustEvent8", 98),
    CUSTOM_EVENT9("Custom Event 9", "CustEvent9", 99),
    CUSTOM_EVENT10("Custom Event 10", "CustEvent10", 100),

    ACTIVITY_START("Helper Start Activity", null, 0),
    ACTIVITY_PAUSE("Helper Pause Activity", null, 0),
    ACTIVITY_RESUME("Helper Resume Activity", null, 0),
    ACTIVITY_STOP("Helper Stop Activity", null, 0),
    ACTIVITY_DESTROYED("Helper Event", null, 0);


    private final String _name;
    private final String _shortName;
    private final int _index;

    TrackEventType(String name, String shortName, int index) {
        _name = name;
        _shortName = shortName;
        _index = index;
    }

    /**
     * @return true, if the event type belongs to the folio related events
     */
    public static boolean isFolioRelatedEvent(TrackEventType eventType) {
        // Membership is a fixed EnumSet lookup. Download, purchase, FOLIO_LOADED and
        // FOLIO_VIDEO_SEGMENT are not in the set, so they return false despite their FOLIO_
        // prefix.
        return folioRelatedEvents.contains(eventType);
    }

    /**
     * Can be declared after the constants it names because enum constants are initialized before
     * the enum's other static fields.
     */
    private  static EnumSet<TrackEventType> folioRelatedEvents =
            EnumSet.of(FOLIO_AD_VIEW, FOLIO_AUDIO_START, FOLIO_AUDIO_STOP,
                    FOLIO_CONTENT_BROWSE, FOLIO_CONTENT_VIEW, FOLIO_EDIT_VIEW,
                    FOLIO_OVERLAY_START, FOLIO_OVERLAY_STOP, FOLIO_SOCIAL_SHARE,
                    FOLIO_URL_CLICK, FOLIO_VIDEO_PAUSE, FOLIO_VIDEO_START, FOLIO_VIDEO_STOP,
                    FOLIO_VIDEO_RESUME, FOLIO_ARTICLE_END_REACHED);

    public String toString() {
        return _name;
    }

    /**
     * returns "event" + index
     */
    public String getKey() {
        return "event" + _index;
    }

    public String getShortEventName() {

        return _shortName;
    }

}
