package com.elrivik.andersen.patternbook.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Functional namespace for JSON utility functions
 */
@Singleton
public class JsonUtils
{
    //--------------------------------------------------
    // CONSTRUCTION - DI
    //--------------------------------------------------
    @Inject
    public JsonUtils() {}
}
