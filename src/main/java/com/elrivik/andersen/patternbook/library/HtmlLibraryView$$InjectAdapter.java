package com.elrivik.andersen.patternbook.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

// $$InjectAdapter for the HtmlLibraryView class. For Dagger internal use only.
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
  private Binding<com.elrivik.andersen.patternbook.web.WebViewUtils> _webViewUtils;
  private Binding<com.elrivik.andersen.patternbook.utils.ExternalIntentHandler> _externalIntentHandler;

  public HtmlLibraryView$$InjectAdapter() {
    super(null, "members/com.elrivik.andersen.patternbook.library.HtmlLibraryView", false, HtmlLibraryView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _webViewUtils = (Binding<com.elrivik.andersen.patternbook.web.WebViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.web.WebViewUtils", HtmlLibraryView.class);
    _externalIntentHandler = (Binding<com.elrivik.andersen.patternbook.utils.ExternalIntentHandler>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ExternalIntentHandler", HtmlLibraryView.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override public void injectMembers(HtmlLibraryView object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
