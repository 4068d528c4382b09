/*
 * Lets a view supply a double-tap listener instead of implementing one.
 */
package com.elrivik.andersen.patternbook.folioview.gesture;

import android.view.GestureDetector;

public interface HasOnDoubleTapListener {

  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();

}
