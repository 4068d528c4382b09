/*
 * Dagger binding that supplies a SignalFactory through its no-argument constructor. There are no
 * dependencies or members to inject, and the true flag marks it as a singleton.
 */
package com.elrivik.andersen.patternbook.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger Injection Adapter
 */
public final  class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {
  public SignalFactory$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.signal.SignalFactory", "members/com.elrivik.andersen.patternbook.signal.SignalFactory", true, SignalFactory.class);
  }
  @Override
  public SignalFactory get() {
    return new SignalFactory();
  }
}
