/*
 * Holds a scrollable frame overlay's configuration: scroll permissions, indicator visibility, and
 * for each orientation a child list, scrollable bounds and a chunk grid. The constructor creates
 * both child lists empty and final, turns scrolling off on both axes and shows indicators. Bounds
 * and grids stay null until assigned.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay
{
    public boolean allowHorizontalScroll;
    public boolean allowVerticalScroll;
    public boolean showScrollIndicators;
    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;
    public Rect portraitScrollableBounds;
    public Rect landscapeScrollableBounds;
    // chunks of frame size, indexed [x][y], each holding the children that intersect it
    public Overlay[][][] portraitOverlayChunkGrid;
    public Overlay[][][] landscapeOverlayChunkGrid;

    public ScrollableFrameOverlay(String id)
    {
        super(id);
        allowHorizontalScroll = false;
        allowVerticalScroll = false;
        showScrollIndicators = true;
        portraitChildren = new ArrayList<>();
        landscapeChildren = new ArrayList<>();
    }
}
