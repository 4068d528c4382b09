package com.elrivik.andersen.patternbook.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

// $$InjectAdapter for the FolioOpenController class. For Dagger internal use only.
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements Provider<FolioOpenController>, MembersInjector<FolioOpenController> {
  private Binding<com.elrivik.andersen.patternbook.configuration.SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.library.FolioOpenController", "members/com.elrivik.andersen.patternbook.library.FolioOpenController", true, FolioOpenController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _settingsService = (Binding<com.elrivik.andersen.patternbook.configuration.SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", FolioOpenController.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
  }

  @Override public FolioOpenController get() {
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioOpenController object) {
    object._settingsService = _settingsService.get();
  }

}
