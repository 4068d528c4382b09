/*
 * Creates FolioViewModel instances for the object graph. attach resolves the binding service and
 * signal factory bindings, getDependencies lists both as construction dependencies, and get builds
 * an instance from their current values.
 */
package com.elrivik.andersen.patternbook.folioview.model;

import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for class "com.elrivik.andersen.patternbook.folioview.model.FolioViewModel"
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's @Singleton annotation,
    // so the graph reuses one instance.
    super("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", "members/com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", FolioViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings rather than injectMembersBindings, because they are constructor
    // arguments, not injected fields.
    getBindings.add(bindingService);
    getBindings.add(signalFactory);
  }

  @Override public FolioViewModel get() {
    // Constructs a fresh object on each call; attach must have run first, or the bindings are
    // null.
    FolioViewModel result = new FolioViewModel(bindingService.get(), signalFactory.get());
    return result;
  }
}
