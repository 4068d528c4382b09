package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;

/**
 * A model object that holds folio parts keyed by part id (a Folio or one of its Sections).
 */
public interface PartGroup<T> {
    SignalingMap<String, FolioPart<?>> getPartsMap();
}
