/*
 * Supplies StreamFactory to the dependency graph. The constructor hands the Binding base its key
 * strings and class, and get() builds a new StreamFactory on each call.
 */
package com.elrivik.andersen.patternbook.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a graph of related dependencies.
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory>
  implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.utils.factories.StreamFactory", "members/com.elrivik.andersen.patternbook.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    StreamFactory result = new StreamFactory();
    return result;
  }

}
