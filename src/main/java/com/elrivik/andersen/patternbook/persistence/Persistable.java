package com.elrivik.andersen.patternbook.persistence;

/**
 * Marker interface for objects that can be persisted.
 */
public interface Persistable
{
}
