/*
 * Extends OverlayAction with one stopAtEnd flag, false by default.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class StartOverlayAction extends OverlayAction
{
    public boolean stopAtEnd = false;
}
