/*
 * Holds one tile: its index, a content asset, two thumbnail assets and a bounds rectangle. It also
 * has an overlay list that starts empty, so callers must add overlays to it after construction.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile
{
    /*
     * Object members.
     */

    public final int index;
    public final Asset content;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;
    public final Rect bounds;
    public final List<Overlay> overlays;

    /*
     * Constructors.
     */

    public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail)
    {
        overlays = new ArrayList<>();
        this.index = index;
        this.content = content;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
}
