/*
 * Fills the six injected fields of an ArticleViewController. The controller's constructor asks the
 * application graph to inject it before it calls _viewFactory and sets up its content views, so
 * these fields must be filled by then. attach resolves the bindings and must run before
 * injectMembers.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * No Provider is implemented: the controller's constructor takes an article, index, context and
 * more, so the graph only injects its members.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
    implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<NavigationController> _navController;

  public ArticleViewController$$InjectAdapter() {
    // A null provide key leaves just the members/ key, which is used to inject controllers that
    // already exist.
    super(null, "members/com.elrivik.andersen.patternbook.folioview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.factories.ViewFactory", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", ArticleViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", ArticleViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MemoryManager", ArticleViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.NavigationController", ArticleViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // Every binding is a members dependency; none is needed for construction.
    injectMembers.add(_controllerFactory);
    injectMembers.add(_viewFactory);
    injectMembers.add(_folioViewUtils);
    injectMembers.add(_threadUtils);
    injectMembers.add(_memoryManager);
    injectMembers.add(_navController);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    // The controller uses _navController during construction when a right-binding article starts
    // at the beginning, so it must be set before that step.
    object._navController = _navController.get();
  }
}
