/*
 * Button overlay model with a normal, down, selected and disabled asset for each orientation, all
 * null until set; stateTransitionDuration defaults to 500.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class ButtonOverlay extends BindableOverlay
{
    public Asset portraitNormalAsset;
    public Asset landscapeNormalAsset;
    public Asset portraitDownAsset;
    public Asset landscapeDownAsset;
    public Asset portraitSelectedAsset;
    public Asset landscapeSelectedAsset;
    public Asset portraitDisabledAsset;
    public Asset landscapeDisabledAsset;

    public int stateTransitionDuration;

    public ButtonOverlay(String id)
    {
        super(id);
        stateTransitionDuration = 500;
    }
}
