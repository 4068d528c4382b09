/*
 * Lets a view hand over a scale listener rather than implementing one.
 */
package com.elrivik.andersen.patternbook.folioview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
  public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
