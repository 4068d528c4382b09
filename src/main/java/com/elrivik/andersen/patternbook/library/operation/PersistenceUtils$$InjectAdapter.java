/*
 * Provides the singleton PersistenceUtils by calling its no-argument constructor; with no
 * dependencies it needs no attach step and injects no members.
 */
package com.elrivik.andersen.patternbook.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {
  public PersistenceUtils$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.library.operation.PersistenceUtils", "members/com.elrivik.andersen.patternbook.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }

}
