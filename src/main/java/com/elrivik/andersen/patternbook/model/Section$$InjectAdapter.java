/*
 * Binding that builds a Section through its package-private no-argument constructor and injects
 * its members. It delegates all injection to ContentImpl's members binding, because Section
 * declares no instance fields to inject. attach must link that supertype binding before get or
 * injectMembers is called.
 */
package com.elrivik.andersen.patternbook.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Section$$InjectAdapter extends Binding<Section> implements MembersInjector<Section>, Provider<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.model.Section", "members/com.elrivik.andersen.patternbook.model.Section", false, Section.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.elrivik.andersen.patternbook.model.ContentImpl", Section.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public Section get() {
    Section result = new Section();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Section object) {
    supertype.injectMembers(object);
  }

}
