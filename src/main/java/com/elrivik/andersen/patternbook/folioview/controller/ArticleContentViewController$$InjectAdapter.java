/*
 * Fills the injected fields of an ArticleContentViewController that already exists. attach
 * resolves one binding per field through the linker, and getDependencies reports all seven as
 * members dependencies. injectMembers then assigns each binding's current value to the matching
 * field. attach has to come first, because the binding fields are null until it runs.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController;
import com.elrivik.andersen.patternbook.content.ContentFactory;
import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.content.overlays.OverlayFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Only MembersInjector is implemented, not Provider, so this binding fills an existing controller
 * but never constructs one.
 */
public final class ArticleContentViewController$$InjectAdapter extends
    Binding<ArticleContentViewController> implements MembersInjector<ArticleContentViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;

  public ArticleContentViewController$$InjectAdapter() {
    // The provide key is null, leaving only the members/ key, so the controller has to be created
    // elsewhere and passed in for injection.
    super(null, "members/com.elrivik.andersen.patternbook.folioview.controller.ArticleContentViewController", false, ArticleContentViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match what the graph registers; the controller
    // class is passed as the requirer.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.factories.ViewFactory", ArticleContentViewController.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.content.ContentFactory", ArticleContentViewController.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.content.overlays.OverlayFactory", ArticleContentViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", ArticleContentViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController", ArticleContentViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MemoryManager", ArticleContentViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", ArticleContentViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // All seven bindings go into the injectMembers set and the get set stays empty, since nothing
    // is needed to construct the controller.
    injectMembers.add(_viewFactory);
    injectMembers.add(_contentFactory);
    injectMembers.add(_overlayFactory);
    injectMembers.add(_folioViewUtils);
    injectMembers.add(_analyticsFolioController);
    injectMembers.add(_memoryManager);
    injectMembers.add(_threadUtils);
  }

  @Override
  public void injectMembers(ArticleContentViewController object) {
    // This adapter calls no supertype binding, so injection covers only these seven fields.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
