package com.elrivik.andersen.patternbook.model;

/**
 * A model object that holds folio parts keyed by part id (a Folio or one of its Sections).
 */
public interface PartGroup<T> {
}
