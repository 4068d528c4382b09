package com.elrivik.andersen.patternbook.analytics;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.library.model.Marketplace;

public enum AnalyticsMarketPlace {

   AMAZON_STORE("amazonStore"),   /** amazon app store market place */
   ANDROID_STORE("androidStore"), /** google play store market place */
   SAMSUNG_STORE("samsungStore"), /** samsung app store market place */
   OTHER_STORE("otherStore"),     /** unknown store market place */
   NONE("");                   /** default values for other sales channel */

   String _marketPlace;

   /**
    * Constructor
    *
    * @param marketPlace the market place string
    */
   private AnalyticsMarketPlace(final String marketPlace) {
      _marketPlace = marketPlace;
   }

   @Override
   public String toString() {
      return _marketPlace;
   }

   /**
    * A static method for determining the market place.
    *
    * @param installationSource
    *       The market place source.
    *
    * @return The AnalyticsMarketPlace matching the installation source.
    */
   public static AnalyticsMarketPlace getDistributionChannel(final String installationSource) {
      AnalyticsMarketPlace result;
      if (Strings.isNullOrEmpty(installationSource)) {
         result = AnalyticsMarketPlace.NONE;
      } else if (installationSource.startsWith("com.android.vending")) {
         result = AnalyticsMarketPlace.ANDROID_STORE;
      } else if (installationSource.startsWith("com.amazon.venezia")) {
         result = AnalyticsMarketPlace.AMAZON_STORE;
      } else if (installationSource.startsWith("com.sec.android.app.samsungapps")) {
         result = AnalyticsMarketPlace.SAMSUNG_STORE;
      } else {
         result = AnalyticsMarketPlace.OTHER_STORE;
      }

      return result;
   }

   /**
    * Gets the appropriate AnalyticsMarketplace enumeration value for the given portal {@link Marketplace}.
    *
    * @return the AnalyticsMarketPlace corresponding to the given Marketplace value
    */
   public static AnalyticsMarketPlace getAnalyticsMarketplace(final Marketplace marketplace) {
      return
         marketplace == Marketplace.GOOGLE ? ANDROID_STORE
            : marketplace == Marketplace.AMAZON ? AMAZON_STORE
               : marketplace == Marketplace.SAMSUNG ? SAMSUNG_STORE
                  : AnalyticsMarketPlace.NONE;
   }
}
