/*
 * Moves to a neighbouring state in the direction fixed at construction; stopAtEnd defaults to
 * false.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class NextStateOverlayAction extends OverlayAction
{
    public final boolean isForwardDirection;
    public boolean stopAtEnd = false;

    public NextStateOverlayAction(boolean isForwardDirection)
    {
        this.isForwardDirection = isForwardDirection;
    }
}
