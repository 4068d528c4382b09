/*
 * Holds a panorama overlay's settings in public fields. The two final asset arrays, one per
 * orientation, are created with six empty slots to be filled by index; the rest are left, right,
 * down and up limits, rotation and field-of-view values.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class PanoramaOverlay extends Overlay
{
    public final Asset[] portraitAssets;
    public final Asset[] landscapeAssets;

    public float leftLimit;
    public float rightLimit;
    public float downLimit;
    public float upLimit;
    public float rotX;
    public float rotY;
    public float initialFieldOfView;
    public float minFieldOfView;
    public float maxFieldOfView;
    public boolean useRectilinearFieldOfView;

    public PanoramaOverlay(String id)
    {
        super(id);
        portraitAssets = new Asset[6];
        landscapeAssets = new Asset[6];
    }
}
