/*
 * Sets the static DeviceUtils field of FolioViewUtils: attach requests the binding by type name,
 * then inject reads it and writes the static field, so attach must run first.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import com.elrivik.andersen.patternbook.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override
  public void inject() {
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
