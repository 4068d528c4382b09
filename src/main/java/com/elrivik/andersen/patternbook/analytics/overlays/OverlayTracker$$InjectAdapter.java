/*
 * Dagger binding that fills OverlayTracker's two injected fields, the folio view utilities and the
 * tracker service. The linker must call attach first, which looks up both bindings by key.
 * getDependencies reports them as members-injection dependencies, and injectMembers then copies
 * each binding's current value into the tracker.
 */
package com.elrivik.andersen.patternbook.analytics.overlays;

import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // There is no provider key and the binding is not a singleton; the members key names the class
    // whose fields it injects.
    super(null, "members/com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.elrivik.andersen.patternbook.analytics.TrackerService", OverlayTracker.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    // Throws if attach has not run, since both bindings are still null then.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
