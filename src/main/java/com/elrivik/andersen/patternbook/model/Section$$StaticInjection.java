/*
 * Fills Section's static _persistenceManager from the linked binding. inject must run before
 * Section.getDao is first called, since getDao calls createDao on that field.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Section$$StaticInjection extends StaticInjection  {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", Section.class);
  }

  @Override public void inject() {
    Section._persistenceManager = _persistenceManager.get();
  }
}
