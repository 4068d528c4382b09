/*
 * Supplies NavigationController instances to the Dagger 1 object graph and fills the controller's
 * four injected fields. attach asks the linker for a binding for each dependency's key and stores
 * it. getDependencies reports those bindings to the graph. get builds the controller with its
 * no-argument constructor and then calls injectMembers, which copies each binding's current value
 * into the matching field. attach must run before get or injectMembers, because the binding fields
 * stay null until then.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements Provider<NavigationController>, MembersInjector<NavigationController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public NavigationController$$InjectAdapter() {
    // The third argument, true, makes this a singleton binding, which matches the @Singleton
    // annotation on NavigationController.
    super("com.elrivik.andersen.patternbook.folioview.controller.NavigationController", "members/com.elrivik.andersen.patternbook.folioview.controller.NavigationController", true, NavigationController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", NavigationController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory", NavigationController.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ExternalIntentHandler", NavigationController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are recorded as members-injection dependencies and none as
    // get-dependencies, because the constructor takes no arguments and every dependency arrives
    // through a field.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public NavigationController get() {
    NavigationController result = new NavigationController();
    // Reuses injectMembers so that objects built here and existing objects injected later get
    // their fields filled in exactly the same way.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NavigationController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
