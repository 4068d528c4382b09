/*
 * Contract for storing an arbitrary object against an overlay and reading it back later for the
 * same overlay.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.foliomodel.Overlay;

public interface IOverlayDataStore
{
	public Object retrieveDataForOverlay(Overlay overlay);
	public void storeDataForOverlay(Overlay overlay, Object data);
}
