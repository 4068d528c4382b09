package com.elrivik.andersen.patternbook.analytics;

/**
 * An enum which defines the run mode of the viewer: development or distribution
 */
public enum ViewerType {
    /**
     * We are in development mode.
     */
    DEVELOPMENT("Development"),
    /**
     * We are in distribution mode.
     */
    DISTRIBUTION("Distribution");

    /**
     * The viewer type
     */
    String _type;

    ViewerType(String type) {
        _type = type;
    }

    @Override
    public String toString() {
        return _type;
    }
}
