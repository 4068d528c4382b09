/*
 * Fills the injectable fields of an existing FolioViewController from the Dagger graph. The
 * constructor registers only a members key and no provide key, so this binding can inject a
 * controller but never create one. Linking calls attach first, which asks the Linker for one
 * binding per dependency. getDependencies then reports those bindings so the graph can be checked,
 * and injectMembers pulls a value from each and writes it into the matching field. The Binding
 * fields are the state shared by these three steps and stay null until attach has run.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject} member fields. This binding also
 * implements {@code MembersInjector} so it can be used to inject instances of {@link FolioViewController}.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController>
    implements MembersInjector<FolioViewController> {
  /**
   * Each field holds the binding for one dependency of the controller. It is set in attach and
   * read in getDependencies and injectMembers, and the field order matches the order used in all
   * three methods.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory> _controllerFactory;
  private Binding<com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils> _folioViewUtils;
  private Binding<com.elrivik.andersen.patternbook.configuration.SettingsService> _settingsService;
  private Binding<com.elrivik.andersen.patternbook.folioview.controller.NavigationController> _navController;
  private Binding<com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController> _analyticsFolioController;
  private Binding<com.elrivik.andersen.patternbook.utils.ActivityLifecycleService> _activityLifecycleService;
  private Binding<com.elrivik.andersen.patternbook.content.MemoryManager> _memoryManager;
  private Binding<com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils> _threadUtils;
  private Binding<com.elrivik.andersen.patternbook.folioview.model.FolioViewModel> _folioViewModel;
  private Binding<com.elrivik.andersen.patternbook.content.MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // A null provide key means this binding answers only members-injection requests. The false
    // marks it as not a singleton, and FolioViewController.class is passed as the type that
    // requires it.
    super(null, "members/com.elrivik.andersen.patternbook.folioview.controller.FolioViewController", false, FolioViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names, and passing FolioViewController.class names the
    // requester, so a missing binding is reported against this controller. Adding an injected
    // field to the controller means adding a request here, a line in getDependencies and an
    // assignment in injectMembers, all in step.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", FolioViewController.class);
    _settingsService = (Binding<com.elrivik.andersen.patternbook.configuration.SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<com.elrivik.andersen.patternbook.folioview.controller.NavigationController>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<com.elrivik.andersen.patternbook.utils.ActivityLifecycleService>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<com.elrivik.andersen.patternbook.content.MemoryManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<com.elrivik.andersen.patternbook.folioview.model.FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<com.elrivik.andersen.patternbook.content.MediaPlaybackManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MediaPlaybackManager", FolioViewController.class);
  }

  /**
   * Appends all necessary internal dependencies for this injectable to the
   * supplied sets.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set, because this
    // adapter never constructs a FolioViewController and so has no constructor dependencies to
    // report.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(FolioViewController object) {
    // The fields are assigned directly, so the controller's injected fields must be visible from
    // this package. If attach has not run yet, the bindings are null and these get calls fail.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }

}
