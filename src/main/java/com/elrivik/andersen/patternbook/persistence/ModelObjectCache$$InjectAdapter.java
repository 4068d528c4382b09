/*
 * Dagger binding for ModelObjectCache. attach resolves the ObjectGraph binding and the members of
 * ReferenceObjectCache. getDependencies lists both as member-injection needs only, since the
 * constructor takes no arguments. get builds the cache and injects applicationGraph, which must be
 * set before put is first called with a PostConstruct object.
 */
package com.elrivik.andersen.patternbook.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.elrivik.andersen.patternbook.persistence.ModelObjectCache}.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;    /* field */
  private Binding<ReferenceObjectCache> supertype;    /* supertype members */

  public ModelObjectCache$$InjectAdapter() {
    // The true flag makes this a singleton binding, so all DAOs share one cache.
    super("com.elrivik.andersen.patternbook.persistence.ModelObjectCache", "members/com.elrivik.andersen.patternbook.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override 
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    // The flags let ReferenceObjectCache be linked though it has no injectable members.
    supertype = (Binding<ReferenceObjectCache>)linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override 
  public void injectMembers(ModelObjectCache object) {
    object.applicationGraph = applicationGraph.get();
    // The class's field is set before the supertype's members are injected.
    supertype.injectMembers(object);
  }

}
