/*
 * Supplies BackgroundExecutor to the dependency graph. The constructor hands its key strings and
 * class to the Binding base, and get() returns a new instance from the no-argument constructor on
 * each call.
 */
package com.elrivik.andersen.patternbook.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a graph of related dependencies.
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor>
  implements Provider<BackgroundExecutor> {

  public BackgroundExecutor$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", "members/com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    BackgroundExecutor result = new BackgroundExecutor();
    return result;
  }

}
