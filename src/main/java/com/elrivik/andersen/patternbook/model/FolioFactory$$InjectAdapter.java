/*
 * Lets the object graph create the FolioFactory. attach requests the ObjectGraph binding, get
 * constructs the factory, and injectMembers writes the graph into its applicationGraph field.
 * Unlike the Folio adapter, the constructor passes true, which marks this binding as singleton, so
 * the graph keeps one factory.
 */
package com.elrivik.andersen.patternbook.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.model.FolioFactory", "members/com.elrivik.andersen.patternbook.model.FolioFactory", true, com.elrivik.andersen.patternbook.model.FolioFactory.class);
  }
  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", com.elrivik.andersen.patternbook.model.FolioFactory.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The graph arrives through a field, so it appears only among the members-injection bindings.
    injectMembersBindings.add(applicationGraph);
  }
  @Override public com.elrivik.andersen.patternbook.model.FolioFactory get() {
    com.elrivik.andersen.patternbook.model.FolioFactory result = new com.elrivik.andersen.patternbook.model.FolioFactory();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(com.elrivik.andersen.patternbook.model.FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }
}
