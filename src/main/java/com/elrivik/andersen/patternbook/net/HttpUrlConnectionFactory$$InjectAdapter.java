/*
 * Dagger binding that supplies HttpUrlConnectionFactory through its no-argument constructor; it
 * declares no dependencies, so attach is not overridden.
 */
package com.elrivik.andersen.patternbook.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code HttpUrlConnectionFactory}.
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {

  public HttpUrlConnectionFactory$$InjectAdapter() {
    // The third argument marks the binding as a singleton, which matches the class's @Singleton.
    super("com.elrivik.andersen.patternbook.net.HttpUrlConnectionFactory", "members/com.elrivik.andersen.patternbook.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override
  public HttpUrlConnectionFactory get() {
    return new HttpUrlConnectionFactory();
  }

}
