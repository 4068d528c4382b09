package com.elrivik.andersen.patternbook.analytics;

/**
 * The possible destination for open an URL action
 */
public enum UrlDestination {
    IN_APP_VIEWER("InAppViewer"), IN_DEVICE_BROWSER("InDeviceBrowser"),
    IN_WEB_VIEWER("InWebViewer");

    private String _destination;

    UrlDestination(String destination) {
        _destination = destination;
    }

    public String toString() {
        return _destination;
    }
}
