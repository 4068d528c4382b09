/*
 * Builds and injects FolioArchive operations for the object graph. attach resolves seven
 * dependencies and Operation's members binding, and getDependencies reports them for validation.
 * get constructs a new FolioArchive and injects it, while injectMembers writes each field before
 * delegating to the Operation injector. attach has to run before get or injectMembers, because the
 * binding fields are null until then. Unlike the BaseFolioDownload and BaseSectionDownload
 * adapters, this one also registers a provide key, so FolioArchive can be requested directly.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Implements Provider as well as MembersInjector, so the graph can both create instances and
 * inject existing ones.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements Provider<FolioArchive>, MembersInjector<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // Registers the plain type key for get() and the members key for injecting existing instances;
    // false marks it as not a singleton, so each get() returns a new object.
    super("com.elrivik.andersen.patternbook.library.operation.FolioArchive", "members/com.elrivik.andersen.patternbook.library.operation.FolioArchive", false, FolioArchive.class);
  }

  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elrivik.andersen.patternbook.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.elrivik.andersen.patternbook.library.operation.DownloadManager", FolioArchive.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MediaPlaybackManager", FolioArchive.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elrivik.andersen.patternbook.library.operation.Operation", FolioArchive.class, false, true);
  }

  /**
   * Only members bindings are listed, because the constructor takes no arguments and get() needs
   * nothing in getBindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(supertype);
  }

  @Override public FolioArchive get() {
    // The constructor is protected and reachable here because both classes share a package;
    // injectMembers fills the fields before the instance is returned.
    FolioArchive result = new FolioArchive();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    supertype.injectMembers(object);
  }

}
