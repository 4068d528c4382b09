/*
 * Folio download states reported to analytics. toString gives each label, and fromString maps a
 * label back to its constant.
 */
package com.elrivik.andersen.patternbook.analytics;

public enum AnalyticsFolioDownloadPathingState {


   USER_STARTED("user started"),
   PAUSED_BY_ERROR("paused by error"),
   PAUSED_BY_USER("user paused"),
   PAUSED_BY_DOWNLOAD("paused by another download"),
   FAILED("terminated"),
   CANCELLED("cancelled"),
   COMPLETED("completed"),
   /**
    * These four labels match those of AnalyticsFolioDownloadErrorType.
    */
   NETWORK_ERROR("Network Error"),
   DISK_ERROR("Disk Space Error"),
   VIEWER_ERROR("Viewer Error"),
   FULFILLMENT_ERROR("Fulfillment Service Error");


   String _downloadStatus;


   private AnalyticsFolioDownloadPathingState(final String downloadStatus) {
      _downloadStatus = downloadStatus;
   }

   @Override
   public String toString() {
      return _downloadStatus;
   }

   /**
    * Matching ignores case, so "Completed" returns COMPLETED; null or an unknown label throws
    * IllegalArgumentException.
    */
   public static AnalyticsFolioDownloadPathingState fromString(final String status) {
      if (status != null) {
         for (AnalyticsFolioDownloadPathingState value : AnalyticsFolioDownloadPathingState.values()) {
            if (status.equalsIgnoreCase(value.toString())) {
               return value;
            }
         }
      }
      throw new IllegalArgumentException("Unknown Pathing State");
   }
}
