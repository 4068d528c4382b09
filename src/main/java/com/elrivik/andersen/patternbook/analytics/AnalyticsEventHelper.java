package com.elrivik.andersen.patternbook.analytics;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class AnalyticsEventHelper {
   /**
    * Returns the products string.
    * Will be null if not a purchase related event type.
    * 
    * @param event TrackEvent
    */
   public static String getProductsString(TrackEvent event) {

      String productsString = null;

      if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) ||
         event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
         productsString = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);

         if (event.marketplace != null && !Strings.isNullOrEmpty(event.marketplace.toString())) {
            productsString = String.format(Locale.US, "%s.%s", productsString, event.marketplace.toString());
         }

         if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            productsString = String.format(Locale.US, "%s;%d;%s", productsString, event.units, Strings.nullToEmpty(event.price));
         }
      }

      return productsString;
   }

   public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
      int MICRO_UNIT = 1000000;

      double price = Double.parseDouble(priceAmountMicros) / MICRO_UNIT;
      DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
      return df.format(price);
   }

   private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
      Locale appLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;

      if (formattedPrice != null) {
         String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");

         for (Locale locale : NumberFormat.getAvailableLocales()) {
            if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale).equals(currencySymbol) ||
               NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol().equals(currencySymbol)) {

               return locale;
            }
         }

         DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback " +
            "locale will be used: %s.", formattedPrice, appLocale.toString());
      }

      return appLocale;
   }

   /**
    * Constructs a currency code from the formatted price by cross-referencing with available currencies.
    * The currency symbol can be the same for various locales, but the currency code is unique
    * per currency, therefore we need to find the correct currency code that
    * fits the currency symbol in the formatted price.
    *
    * @return ISO 4217 currency code
    */
   public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
      return NumberFormat.getCurrencyInstance(getLocaleOfFormattedPrice(formattedPrice)).getCurrency().getCurrencyCode();
   }

   public static String getPriceFromFormattedPrice(String formattedPrice) {
      if (formattedPrice == null) {
         return null;
      }

      String formattedPriceWithoutWhiteSpaces = formattedPrice.trim();

      String currencySymbol = formattedPriceWithoutWhiteSpaces.replaceAll("[0-9.,\\s+]", "");

      int currencySymbolIndex = formattedPriceWithoutWhiteSpaces.indexOf(currencySymbol);
      String priceValue;
      if (currencySymbolIndex == 0) {
         // formatted price begins with the currency symbol
         priceValue = formattedPriceWithoutWhiteSpaces.substring(currencySymbol.length()).trim();
      } else {
         priceValue = formattedPriceWithoutWhiteSpaces.substring(0, currencySymbolIndex).trim();
      }

      // a separator before a group of three digits groups thousands; the one left marks the decimals
      priceValue = priceValue.replaceAll("[.,](?=\\d{3}(\\D|$))", "").replaceAll(",", ".");

      return priceValue;
   }

   public static AnalyticsOrientation getOrientationForFolio(final SupportedOrientations folioSupportedOrientations,
                                                      final AnalyticsOrientation deviceOrientation) {
      AnalyticsOrientation orientationValue = deviceOrientation;
      if (folioSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
         orientationValue = deviceOrientation.isFlipped() ?
                 AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
      } else if (folioSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
         orientationValue = deviceOrientation.isFlipped() ?
                 AnalyticsOrientation.PORTRAIT_FLIPPED  :  AnalyticsOrientation.PORTRAIT;
      }
      return orientationValue;
   }

   public static void updateNetworkAndOrientationForCachedEvent(final TrackEvent eventToUpdate,
                                                 final TrackEvent notificationEvent) {

      eventToUpdate.networkStatus = notificationEvent.networkStatus;

      if (TrackEventType.isFolioRelatedEvent(eventToUpdate.eventTypes.get(0))) {
         eventToUpdate.orientation = getOrientationForFolio(eventToUpdate.folioSupportedOrientations,
                 notificationEvent.orientation);
      } else {
         eventToUpdate.orientation = notificationEvent.orientation;
      }
   }

   /**
    * Format the omniture page name string
    *
    * If this event is a reader event, the format is the following:
    * event_type | folio_name | article_name
    *
    * If this event is not a reader event, the format used is the following:
    * event_type
    *
    * @param event the TrackEvent for which to return the page name
    * @return the page name which will be set for Omniture for the given event
    */
   public static String getOmniturePageName(TrackEvent event) {
      String pageName = event.getName();

      if (!Strings.isNullOrEmpty(event.folioName)) {
         pageName = pageName + " | " + event.folioName;

         if (!Strings.isNullOrEmpty(event.stackTitle)) {
            pageName = pageName + " | " + event.stackTitle;
         } else if (!Strings.isNullOrEmpty(event.stackId)) {
            pageName = pageName + " | " + event.stackId;
         }
      }

      return pageName;
   }

   /**
    * Format the product string for article view events
    *
    * If this is an article view event on a reader, the format is the following:
    * page name (shortened) | folio_name | article_name | elxView | overlay
    *
    * Returns null if the event type has no short event name
    *
    * @param event the TrackEvent for which to construct the product string
    * @return the product string which will be set for the given event
    */
   public static String getEventContext(TrackEvent event) {
      final int MAX_PAGE_NAME_BYTES_LENGTH = 10;
      final int MAX_FOLIO_NAME_BYTES_LENGTH = 27;
      final int MAX_STACK_TITLE_BYTES_LENGTH = 25;
      final int MAX_SCREEN_ID_BYTES_LENGTH = 3;
      final int MAX_OVERLAY_NAME_BYTES_LENGTH = 25;

      String pageName = event.eventTypes.get(0).getShortEventName();
      if (pageName == null || pageName.length() <= 0) {
         return null;
      }

      pageName = trim(pageName, MAX_PAGE_NAME_BYTES_LENGTH);

      if (!Strings.isNullOrEmpty(event.folioName)) {
         pageName += " | " + trim(event.folioName, MAX_FOLIO_NAME_BYTES_LENGTH);

         boolean addStackInfo = true;
         if (!Strings.isNullOrEmpty(event.stackTitle)) {
            pageName += " | " + trim(event.stackTitle, MAX_STACK_TITLE_BYTES_LENGTH);
         } else if (!Strings.isNullOrEmpty(event.stackId)) {
            pageName += " | " + trim(event.stackId, MAX_STACK_TITLE_BYTES_LENGTH);
         } else {
            addStackInfo = false;
         }

         if (addStackInfo) {
            if (!Strings.isNullOrEmpty(event.screenId)) {
               pageName += " | " + trim(event.screenId, MAX_SCREEN_ID_BYTES_LENGTH);

            }

            if (!Strings.isNullOrEmpty(event.overlayName)) {
               pageName += " | " + trim(event.overlayName, MAX_OVERLAY_NAME_BYTES_LENGTH);
            }
         }
      }

      return pageName;
   }

   /**
    * Trim the given string so that string length in terms of characters matches the bytes length equivalent.
    * This is important because some overlay names (and any other fields) might have
    * non-ASCII characters which have a different length in terms of bytes.
    *
    * @param inputString the String to be trimmed
    * @param numBytes the number of bytes available for the supplied string
    * @return the corresponding number of characters that fit in the specified number of bytes
    */
   private static String trim(String inputString, final int numBytes) {
      String result;
      try {
         byte[] byteData = inputString.getBytes("UTF-8");
         if (byteData.length > numBytes) {
            int currentCharIndex = 0, currentByteIndex = 0;
            while (true) {
               int charUnits = 1;
               if ((byteData[currentByteIndex] & 0x80) == 0) {
                  currentByteIndex++;
               } else if ((byteData[currentByteIndex] & 0xE0) == 0xC0) {
                  currentByteIndex += 2;
               } else if ((byteData[currentByteIndex] & 0xF0) == 0xE0) {
                  currentByteIndex += 3;
               } else {
                  currentByteIndex += 4;
                  charUnits = 2;
               }

               if (currentByteIndex <= numBytes) {
                  currentCharIndex += charUnits;
               } else {
                  break;
               }
            }

            result = inputString.substring(0, currentCharIndex);
         } else {
            result = inputString;
         }
      } catch (UnsupportedEncodingException e) {
         result = "";
      }

      return result;
   }

   /**
    * Checks if the event type is persisted data
    *
    * @return true if persisted data
    */
   public static boolean isPersistedData(int eventType) {
      return eventType == 2 ||
              eventType == 30 ||
              eventType == 18 ||
              eventType == 3 ||
              eventType == 33 ||
              eventType == 42 ||
              eventType == 25;
   }
}
