/*
 * Dagger static injection that fills MuPdfLibrary's static bitmap pool; attach must resolve the
 * binding before inject copies its value into the field.
 */
package com.elrivik.andersen.patternbook.pdf;

import com.elrivik.andersen.patternbook.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.elrivik.andersen.patternbook.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override
  public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
