/*
 * Base for overlays that carry bindings, which are kept in a final list created empty and filled
 * in place.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay
{
    public final List<IOverlayBinding> bindings;

    public BindableOverlay(String id)
    {
        super(id);
        bindings = new ArrayList<>();
    }
}
