package com.elrivik.andersen.patternbook.folioview.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

  @SuppressLint("NewApi")
  public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener folioViewListener) {
    super(context, folioViewListener);
    if(folioViewListener == null) {
      throw new IllegalArgumentException("Listener must not be null.");
    }
    // Quick scale (double tap and drag) is turned off where the platform supports it.
    if(Build.VERSION.SDK_INT >= 19) {
      setQuickScaleEnabled(false);
    }
  }

}
