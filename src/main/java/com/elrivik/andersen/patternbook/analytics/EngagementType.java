/*
 * Two engagement kinds whose toString returns an analytics label instead of the constant name, for
 * example AUTO_STARTED prints "auto-start".
 */
package com.elrivik.andersen.patternbook.analytics;

/**
 * Denotes what kind of engagement a user might have with a particular overlay
 * or folio: started by the user or started automatically.
 */
public enum EngagementType {
    USER_INITIATED("user initiated"),
    AUTO_STARTED("auto-start");

    private String _name;
    private EngagementType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
