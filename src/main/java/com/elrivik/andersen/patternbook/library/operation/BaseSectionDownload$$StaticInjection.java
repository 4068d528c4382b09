/*
 * Sets the static PersistenceManager field on BaseSectionDownload: attach resolves the binding
 * through the Linker, and inject, which must follow attach, writes the instance into the one
 * class-wide field that every instance shares.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseSectionDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", BaseSectionDownload.class);
  }

  @Override public void inject() {
    BaseSectionDownload._persistenceManager = _persistenceManager.get();
  }
}
