/*
 * Device or folio orientations reported to analytics, with a label for each.
 */
package com.elrivik.andersen.patternbook.analytics;

public enum AnalyticsOrientation {
   PORTRAIT("Portrait"),
   PORTRAIT_FLIPPED("PortraitFlipped"),
   LANDSCAPE("Landscape"),
   LANDSCAPE_FLIPPED("LandscapeFlipped"),
   /**
    * toString returns null for OTHER, and isFlipped is false for it.
    */
   OTHER(null);

   String _orientation;

   private AnalyticsOrientation(final String orientation) {
      _orientation = orientation;
   }

   @Override
   public String toString() {
      return _orientation;
   }

   public boolean isFlipped() {
      return (this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED);
   }
}
