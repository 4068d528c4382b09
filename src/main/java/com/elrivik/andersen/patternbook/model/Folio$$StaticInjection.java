/*
 * Fills Folio's static persistence-manager field, which all Folio instances share. attach obtains
 * the PersistenceManager binding from the Linker, and inject, which must run afterwards, writes
 * the graph's instance into Folio._persistenceManager.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Folio$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", com.elrivik.andersen.patternbook.model.Folio.class);
  }

  @Override public void inject() {
    com.elrivik.andersen.patternbook.model.Folio._persistenceManager = _persistenceManager.get();
  }
}
