/*
 * Injects the four service fields of a CoverGridView that already exists. attach must run before
 * injectMembers, which reads the bindings that attach looked up. The view injects itself through
 * the application graph from its constructors, and this adapter offers no way to create one.
 */
package com.elrivik.andersen.patternbook.library;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.utils.AssetUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** Inject adapter for {@link com.elrivik.andersen.patternbook.library.CoverGridView}. */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    // A null provide key and no Provider interface mean the graph can only inject members into a
    // CoverGridView, never construct one; false marks it as not a singleton.
    super(null, "members/com.elrivik.andersen.patternbook.library.CoverGridView", false, CoverGridView.class);
  }

  /** Used by the graph generator to initialize the bindings. */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.AssetUtils", CoverGridView.class);
  }

  /** Used by the graph generator to obtain references to the inject types. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four dependencies are field injections, so getBindings is left empty.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_assetUtils);
  }

  /** Used by the graph generator to inject instances of {@link CoverGridView}. */
  @Override
  public void injectMembers(CoverGridView object) {
    // These fields must be set before CoverGridView's constructors go on to read settings, assets
    // and the library model.
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }
}
