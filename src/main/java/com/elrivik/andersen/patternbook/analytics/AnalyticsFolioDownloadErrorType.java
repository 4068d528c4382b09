/*
 * Download error categories for analytics; toString returns each constant's label rather than its
 * name.
 */
package com.elrivik.andersen.patternbook.analytics;

public enum AnalyticsFolioDownloadErrorType {
   NETWORK_ERROR("Network Error"),
   DISK_ERROR("Disk Space Error"),
   VIEWER_ERROR("Viewer Error"),
   FULFILLMENT_ERROR("Fulfillment Service Error");


   String _errorType;

   private AnalyticsFolioDownloadErrorType(final String errorType) {
      _errorType = errorType;
   }


   @Override
   public String toString() {
      return _errorType;
   }
}
