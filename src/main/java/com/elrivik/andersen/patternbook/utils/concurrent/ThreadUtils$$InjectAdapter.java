/*
 * Supplies ThreadUtils to the dependency graph. The constructor passes its key strings and class
 * to the Binding base, and get() creates a new instance on every call.
 */
package com.elrivik.andersen.patternbook.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a graph of related dependencies.
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils>
  implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", "members/com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    ThreadUtils result = new ThreadUtils();
    return result;
  }

}
