/*
 * Lets the Dagger 1 graph provide SharedPreferencesFactory as a singleton. The class has no
 * injected fields, so there is no attach or dependency step, and get only calls the no-argument
 * constructor.
 */
package com.elrivik.andersen.patternbook.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory", "members/com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }
}
