/*
 * Fills Article's static _persistenceManager field: attach looks up the PersistenceManager binding
 * through the Linker, and inject, which must follow attach, assigns its instance to the single
 * field shared by every Article.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Article$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", Article.class);
  }

  @Override
  public void inject() {
    Article._persistenceManager = _persistenceManager.get();
  }
}
