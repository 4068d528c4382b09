/*
 * Fills Subscription's static _persistenceManager from the linked binding. inject must run before
 * Subscription.getDao is first called, since getDao calls createDao on that field.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Subscription$$StaticInjection extends StaticInjection  {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", Subscription.class);
  }

  @Override public void inject() {
    Subscription._persistenceManager = _persistenceManager.get();
  }
}
