/*
 * Marker interface with no methods; OnEventOverlayBinding and OverlayActionGroup implement it.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public interface IOverlayActionContainer
{
}
