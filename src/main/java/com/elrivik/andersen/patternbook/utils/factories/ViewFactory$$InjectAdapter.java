/*
 * Supplies ViewFactory to the dependency graph. The constructor passes the Binding base its key
 * strings and class, and get() makes a new ViewFactory on each call.
 */
package com.elrivik.andersen.patternbook.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a graph of related dependencies.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory>
  implements Provider<ViewFactory> {

  public ViewFactory$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.utils.factories.ViewFactory", "members/com.elrivik.andersen.patternbook.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public ViewFactory get() {
    ViewFactory result = new ViewFactory();
    return result;
  }

}
