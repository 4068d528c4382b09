/*
 * Fills the injected signal factory field of a ContentViewModel. attach looks up the SignalFactory
 * binding, getDependencies reports it as a member-injection dependency, and injectMembers copies
 * the binding's current instance into the object.
 */
package com.elrivik.andersen.patternbook.folioview.model;

import com.elrivik.andersen.patternbook.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of class "com.elrivik.andersen.patternbook.folioview.model.ContentViewModel"
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    super(null, "members/com.elrivik.andersen.patternbook.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Must run before injectMembers, because until then the binding field is null.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", ContentViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override public void injectMembers(ContentViewModel object) {
    // Writes the package-private field directly, so this class has to stay in the same package as
    // ContentViewModel.
    object._signalFactory = _signalFactory.get();
  }
}
