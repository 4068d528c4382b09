/*
 * Fills the two injected fields of ArticleInfoView through the Dagger linker. attach looks up a
 * binding for each field type by its fully qualified name, getDependencies reports both as
 * members-injection dependencies, and injectMembers copies each binding's current value into the
 * view's package-private fields. attach has to run before the other two methods, because until
 * then both binding fields are null.
 */
package com.elrivik.andersen.patternbook.folioview.view;

import com.elrivik.andersen.patternbook.utils.AlertUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A binding for {@code members/com.elrivik.andersen.patternbook.folioview.view.ArticleInfoView}.
 */
public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView> implements MembersInjector<ArticleInfoView> {
  private Binding<ScheduledExecutorService> _executor;
  private Binding<AlertUtils> _alertUtils;

  public ArticleInfoView$$InjectAdapter() {
    // A null provide key and the "members/" key mean this binding only injects fields into an
    // existing view and never constructs one.
    super(null, "members/com.elrivik.andersen.patternbook.folioview.view.ArticleInfoView", NOT_SINGLETON, ArticleInfoView.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void attach(Linker linker) {
    // The key strings must match the fully qualified type names, or the linker will not find the
    // bindings.
    _executor = (Binding<ScheduledExecutorService>) linker.requestBinding("java.util.concurrent.ScheduledExecutorService", ArticleInfoView.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.AlertUtils", ArticleInfoView.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_alertUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(ArticleInfoView object) {
    // Each get() is resolved on every call, so every view gets values from whatever those bindings
    // provide.
    object._executor = _executor.get();
    object._alertUtils = _alertUtils.get();
  }

}
