package com.elrivik.andersen.patternbook.foliomodel.parser;

import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioXmlReader>} implementation which satisfies Dagger's
 * infrastructure requirements including navigating dependencies.
 * <p/>This class is not intended for direct use by applications.
 */
public final class FolioXmlReader$$InjectAdapter extends Binding<FolioXmlReader>
    implements MembersInjector<FolioXmlReader>, Provider<FolioXmlReader>
{
  private Binding<FolioFactory> _folioFactory;
  private Binding<PersistenceManager> _persistenceManager;

  public FolioXmlReader$$InjectAdapter() {
    // Seed the superclass with this binding's usage. This enables exceptions
    // triggered during constructor linking to have a more meaningful stack
    // trace.
    super("com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader",
        "members/com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader", true,
        FolioXmlReader.class);
  }

  @Override public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.elrivik.andersen.patternbook.model.FolioFactory", FolioXmlReader.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", FolioXmlReader.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_persistenceManager);
  }

  @Override public FolioXmlReader get() {
    FolioXmlReader result = new FolioXmlReader();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioXmlReader object) {
    object._folioFactory = _folioFactory.get();
    object._persistenceManager = _persistenceManager.get();
  }
}
