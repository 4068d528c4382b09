/*
 * Adds no state to OverlayAction; only its type sets it apart.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class PauseOverlayAction extends OverlayAction
{
}
