/*
 * Supplies ScrollerFactory to the dependency graph. Its constructor gives the Binding base the key
 * strings and class, and get() returns a fresh ScrollerFactory each time.
 */
package com.elrivik.andersen.patternbook.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a graph of related dependencies.
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory>
  implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.utils.factories.ScrollerFactory", "members/com.elrivik.andersen.patternbook.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    ScrollerFactory result = new ScrollerFactory();
    return result;
  }

}
