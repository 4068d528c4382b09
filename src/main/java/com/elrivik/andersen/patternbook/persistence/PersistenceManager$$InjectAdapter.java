/*
 * Dagger binding for PersistenceManager. attach resolves the ModelObjectCache and
 * ApplicationOpenHelper bindings by key. Both are reported as member-injection needs only, since
 * the constructor takes no arguments. get builds the manager and then sets both fields, which must
 * be done before createDao is called. No supertype binding is requested, as the class has no
 * injectable superclass.
 */
package com.elrivik.andersen.patternbook.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.elrivik.andersen.patternbook.persistence.PersistenceManager}.
 */
public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;    /* field */
  private Binding<ApplicationOpenHelper> _helper;    /* field */

  public PersistenceManager$$InjectAdapter() {
    // The true flag marks this as a singleton binding, in line with @Singleton on the class.
    super("com.elrivik.andersen.patternbook.persistence.PersistenceManager", "members/com.elrivik.andersen.patternbook.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  @Override 
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>)linker.requestBinding("com.elrivik.andersen.patternbook.persistence.ModelObjectCache", PersistenceManager.class);
    _helper = (Binding<ApplicationOpenHelper>)linker.requestBinding("com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  @Override 
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  @Override 
  public void injectMembers(PersistenceManager object) {
    // The two fields are set in turn from their bindings, and neither depends on the other being
    // set first.
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }

}
