/*
 * Adds nothing to OverlayAction; the type alone identifies it.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class StopOverlayAction extends OverlayAction
{
}
