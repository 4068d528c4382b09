package com.elrivik.andersen.patternbook.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction
{
    // id of the overlay acted upon; null means the overlay that owns the binding
    public String target;
}
