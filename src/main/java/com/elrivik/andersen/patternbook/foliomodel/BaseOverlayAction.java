package com.elrivik.andersen.patternbook.foliomodel;

public abstract class BaseOverlayAction
{
    // how often the action runs; below zero repeats forever
    public int loopCount = 1;
}
