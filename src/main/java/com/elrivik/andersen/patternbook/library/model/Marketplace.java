package com.elrivik.andersen.patternbook.library.model;

/**
 * The store the app is configured for (SettingsService.getMarketplace).
 */
public enum Marketplace {
    GOOGLE, AMAZON, SAMSUNG, NONE
}
