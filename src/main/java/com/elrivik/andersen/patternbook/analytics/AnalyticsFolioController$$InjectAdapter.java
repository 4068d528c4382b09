package com.elrivik.andersen.patternbook.analytics;

import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AnalyticsFolioController} with {@code @Inject}
 * annotated constructor.
 *
 * Injectable objects are constructed "just in time" when requested, particularly
 * when required as constructor or {@link Inject} method parameters, but they
 * need to be enumerated so they can be injected when requested by instances for
 * which field or setter injection is in effect, in case they themselves have
 * injectable members.
 *
 * Dagger creates this class automatically from the {@link Inject} annotations
 * in AnalyticsFolioController so it's generally not necessary to reference these adapters directly.
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController>
        implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController", "members/com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }
  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.TrackerService", AnalyticsFolioController.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }
  @Override
  public AnalyticsFolioController get() {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AnalyticsFolioController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
