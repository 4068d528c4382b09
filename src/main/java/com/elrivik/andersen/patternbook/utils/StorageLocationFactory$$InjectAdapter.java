/*
 * Lets the Dagger 1 graph provide StorageLocationFactory as a singleton by calling its no-argument
 * constructor in get. The class has no injected fields, so no linking step is needed.
 */
package com.elrivik.andersen.patternbook.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.utils.StorageLocationFactory", "members/com.elrivik.andersen.patternbook.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }
}
