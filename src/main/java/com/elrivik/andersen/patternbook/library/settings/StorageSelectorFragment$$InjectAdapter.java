package com.elrivik.andersen.patternbook.library.settings;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A per-class injector which injects direct fields only, and does not
 * traverse a class's type hierarchy. Note that the generated class name
 * ends with $$InjectAdapter, a name which is reserved for this per-class
 * injector adapters. Humans should not name their classes with this suffix
 * to prevent collisions.
 *
 * Generated from injections in {com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment} and
 * its supertypes.
 *
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment>
    implements javax.inject.Provider<com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment>, dagger.MembersInjector<com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment> {
  // members/com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment's dependencies
  private Binding<com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor> _executor;
  private Binding<com.elrivik.andersen.patternbook.utils.StorageUtils> _storageUtils;
  private Binding<com.elrivik.andersen.patternbook.utils.FileUtils> _fileUtils;
  private Binding<com.elrivik.andersen.patternbook.utils.PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment", "members/com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment", false, com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _executor = (Binding<com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment.class);
    _storageUtils = (Binding<com.elrivik.andersen.patternbook.utils.StorageUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.StorageUtils", com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment.class);
    _fileUtils = (Binding<com.elrivik.andersen.patternbook.utils.FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment.class);
    _preferencesService = (Binding<com.elrivik.andersen.patternbook.utils.PreferencesService>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.PreferencesService", com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment get() {
    com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment result = new com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment object) {
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
