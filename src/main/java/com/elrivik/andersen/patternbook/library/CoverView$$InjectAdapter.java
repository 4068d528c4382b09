/*
 * Fills the injected fields of an existing CoverView from Dagger's object graph. The linker calls
 * attach first to look up the eight bindings by type name, and getDependencies then reports them
 * so the graph can check for cycles. injectMembers only copies values out of those bindings, so it
 * must not run before attach, or every field is still null and the first get() throws a
 * NullPointerException.
 */
package com.elrivik.andersen.patternbook.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

// $$InjectAdapter for the CoverView class. For Dagger internal use only.
public final class CoverView$$InjectAdapter extends Binding<CoverView> implements MembersInjector<CoverView> {
  /**
   * Each of these fields is null until attach runs, and each matches one injected field of
   * CoverView with the same name.
   */
  private Binding<com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider> _folioPreviewProvider;
  private Binding<com.elrivik.andersen.patternbook.utils.NetworkUtils> _networkUtils;
  private Binding<com.elrivik.andersen.patternbook.library.FolioOpenController> _folioOpenController;
  private Binding<com.elrivik.andersen.patternbook.utils.AlertUtils> _alertUtils;
  private Binding<com.elrivik.andersen.patternbook.utils.StorageUtils> _storageUtils;
  private Binding<com.elrivik.andersen.patternbook.configuration.SettingsService> _settingsService;
  private Binding<com.elrivik.andersen.patternbook.library.operation.DownloadManager> _downloadManager;
  private Binding<com.elrivik.andersen.patternbook.content.MediaPlaybackManager> _mediaPlaybackManager;

  public CoverView$$InjectAdapter() {
    // The provide key is null, so this binding cannot build a CoverView; it only fills in an
    // instance that was made elsewhere, and false marks it as not a singleton.
    super(null, "members/com.elrivik.andersen.patternbook.library.CoverView", false, CoverView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // CoverView.class is passed as the requester so that a missing binding can be reported against
    // the class that needs it.
    _folioPreviewProvider = (Binding<com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider>) linker.requestBinding("com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider", CoverView.class);
    _networkUtils = (Binding<com.elrivik.andersen.patternbook.utils.NetworkUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils", CoverView.class);
    _folioOpenController = (Binding<com.elrivik.andersen.patternbook.library.FolioOpenController>) linker.requestBinding("com.elrivik.andersen.patternbook.library.FolioOpenController", CoverView.class);
    _alertUtils = (Binding<com.elrivik.andersen.patternbook.utils.AlertUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.AlertUtils", CoverView.class);
    _storageUtils = (Binding<com.elrivik.andersen.patternbook.utils.StorageUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.StorageUtils", CoverView.class);
    _settingsService = (Binding<com.elrivik.andersen.patternbook.configuration.SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", CoverView.class);
    _downloadManager = (Binding<com.elrivik.andersen.patternbook.library.operation.DownloadManager>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.DownloadManager", CoverView.class);
    _mediaPlaybackManager = (Binding<com.elrivik.andersen.patternbook.content.MediaPlaybackManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MediaPlaybackManager", CoverView.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because they are
    // all field injections and there is no injected constructor.
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_mediaPlaybackManager);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override public void injectMembers(CoverView object) {
    // Each get() returns an instance according to that binding's own scope, so a singleton binding
    // hands out the same shared object to every CoverView.
    object._folioPreviewProvider = _folioPreviewProvider.get();
    object._networkUtils = _networkUtils.get();
    object._folioOpenController = _folioOpenController.get();
    object._alertUtils = _alertUtils.get();
    object._storageUtils = _storageUtils.get();
    object._settingsService = _settingsService.get();
    object._downloadManager = _downloadManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
  }

}
