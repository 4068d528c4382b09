/*
 * Marker interface with no methods; MatchOverlayBinding and OnEventOverlayBinding implement it,
 * and BindableOverlay keeps a list of it.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public interface IOverlayBinding
{
}
