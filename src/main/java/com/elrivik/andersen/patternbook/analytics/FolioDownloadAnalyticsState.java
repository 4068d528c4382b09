/*
 * Two folio download states whose toString gives a label string instead of the constant name, for
 * example DOWNLOAD_PAUSED prints "DownloadPaused".
 */
package com.elrivik.andersen.patternbook.analytics;

public enum FolioDownloadAnalyticsState {
    DOWNLOAD_RUNNING("DownloadRunning"),
    DOWNLOAD_PAUSED("DownloadPaused");

    String _downloadState;
    FolioDownloadAnalyticsState(String downloadState) {
        _downloadState = downloadState;
    }

    @Override
    public String toString() {
        return _downloadState;
    }
}
