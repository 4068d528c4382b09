/*
 * Injects four dependencies into an existing AssetView as part of the dagger object graph. attach
 * asks the Linker for each binding by its class-name key. getDependencies reports those bindings
 * as members-injection dependencies. injectMembers copies one instance from each binding into the
 * view's package-visible fields. attach must run before the other two methods, because the binding
 * fields stay null until then.
 */
package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code com.elrivik.andersen.patternbook.content.AssetView} supporting members injections.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public AssetView$$InjectAdapter() {
    // Only the members key is passed and the provide key is null, so this binding fills fields of
    // a view built elsewhere rather than creating one; the false flag marks it as not a singleton.
    super(null, "members/com.elrivik.andersen.patternbook.content.AssetView", false, AssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", AssetView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MemoryManager", AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.BitmapUtils", AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", AssetView.class);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  /**
   * Injects any member fields annotated with {@code @Inject}.
   */
  @Override public void injectMembers(AssetView object) {
    // Each get() resolves through a binding linked in attach; the AssetView constructor calls
    // inject before it reads any of these fields.
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }

}
