/*
 * Action naming the state to switch to, held as a string.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class ChangeStateOverlayAction extends OverlayAction
{
    public String state;
}
