/*
 * Carries no fields of its own; the subclass itself is the information.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class ResetOverlayAction extends OverlayAction
{
}
