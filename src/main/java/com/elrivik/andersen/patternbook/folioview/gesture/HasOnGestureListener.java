package com.elrivik.andersen.patternbook.folioview.gesture;

/**
 * This class is part of the management of a complex hierarchy of interactive views
 */
public interface HasOnGestureListener {

  public OnGestureListener getOnGestureListener();

}
