/*
 * Binding that builds a Subscription through its no-argument constructor, so _persisted starts
 * true, and then sets its _signalFactory and _libraryModel fields from their linked bindings. Both
 * are reported as members dependencies. attach must run first. The static _persistenceManager is
 * set separately, and postConstruct is not called here, so the caller must still run it before
 * using the change signal or hash key.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Subscription$$InjectAdapter extends Binding<Subscription> implements MembersInjector<Subscription>, Provider<Subscription> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.model.Subscription", "members/com.elrivik.andersen.patternbook.model.Subscription", false, Subscription.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", Subscription.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public Subscription get() {
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Subscription object) {
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }

}
