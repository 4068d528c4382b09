package com.elrivik.andersen.patternbook.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding to inject an instance of {@link FolioViewUtils}.
 * Injecting a requested instance of this type will result in a call to its
 * {@code @Inject} constructor.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements Provider<FolioViewUtils> {

  public FolioViewUtils$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", "members/com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  /**
   * Creates and returns a new instance of {@link FolioViewUtils}.
   */
  @Override
  public FolioViewUtils get() {
    FolioViewUtils result = new FolioViewUtils();
    return result;
  }

}
