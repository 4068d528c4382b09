/*
 * Base overlay model with a mutable id set at construction, plus bounds for each orientation and a
 * description, all null until set.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.graphics.Rect;

public abstract class Overlay
{
    public String id;
    public Rect portraitBounds;
    public Rect landscapeBounds;
    public String contentDescriptionForAutomation;

    public Overlay(String id)
    {
        this.id = id;
    }
}
