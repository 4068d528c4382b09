/*
 * Online and offline states whose toString returns a lowercase label, so joining a constant into a
 * string yields "online" or "offline".
 */
package com.elrivik.andersen.patternbook.analytics;

/**
 * Used to inform analytics whether a device is reported as online or offline.
 */
public enum NetworkStatus {
    ONLINE("online"),
    OFFLINE("offline");

    String _status;
    NetworkStatus(String status) {
        _status = status;
    }

    @Override
    public String toString() {
        return _status;
    }
}
