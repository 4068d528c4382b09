/*
 * Lists the logging categories used by DpsLog. Each holds an Android log tag and a flag that
 * DpsLog checks before writing. Categories are enabled unless the two-argument constructor is
 * given false.
 */
package com.elrivik.andersen.patternbook.debug.log;

public enum DpsLogCategory {
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    /**
     * Passing true matches the default, so this only states the flag explicitly.
     */
    BITMAP_POOLING("BITMAP POOLING", true),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    PREVIEW_IMAGES("PREVIEW IMAGES", false), //Off by default
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false), //Off by default
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", true),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML")
    ;

    private final String _tag;
    /**
     * Defaults to true; only the two-argument constructor changes it, and no setter is declared
     * here.
     */
    private boolean _isEnabled = true;

    DpsLogCategory(String tag) {
        String safeTag;
        if (tag == null) {
            // A null tag is replaced with a fixed placeholder, so getTag never returns null.
            safeTag = "INVALIDTAG";
        } else {
            safeTag = tag;
        }

        // Tags are cut to 23 characters, the limit older Android Log versions place on tags;
        // EXTERNAL INTENT HANDLER is exactly 23 characters and stays whole.
        if (safeTag.length() > 23) {
            safeTag = safeTag.substring(0, 23);
        }

        _tag = safeTag;
    }

    DpsLogCategory(String tag, boolean isEnabled) {
        // The one-argument constructor runs first to build the tag, then the flag is overwritten.
        this(tag);
        _isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public String getTag() {
        return _tag;
    }
}
