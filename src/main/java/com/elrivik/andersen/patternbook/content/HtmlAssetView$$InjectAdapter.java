/*
 * Dagger 1 members-only binding for `HtmlAssetView`. `attach` looks up bindings for its three
 * injected fields, plus the members binding of `DpsAbstractWebView`, from the linker.
 * `getDependencies` reports all four as injection dependencies, and `injectMembers` copies each
 * resolved value into the view before handing the object to the parent-class binding. `attach` has
 * to run before `injectMembers`, because the binding fields are null until then.
 */
package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject} annotated members on com.elrivik.andersen.patternbook.content.HtmlAssetView.  This
 * binding provides member injection only.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView>
    implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    super(null,
          "members/com.elrivik.andersen.patternbook.content.HtmlAssetView",
          false,
          HtmlAssetView.class);
  }

  /**
   * Links external dependencies into this binding.
   */
  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)
        linker.requestBinding("com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory",
            HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>)
        linker.requestBinding("com.elrivik.andersen.patternbook.utils.NetworkUtils",
            HtmlAssetView.class);
    _threadUtils = (Binding<ThreadUtils>)
        linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils",
            HtmlAssetView.class);
    // Requested under a "members/" key, which asks for field injection of the parent class rather
    // than for an instance of it.
    supertype = (Binding<DpsAbstractWebView>)
        linker.requestBinding("members/com.elrivik.andersen.patternbook.webview.DpsAbstractWebView",
            HtmlAssetView.class,
            false,
            true);
  }

  /**
   * Collects the dependencies of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
                              Set<Binding<?>> injectBindings) {
    injectBindings.add(_contentLifecycleDelegateFactory);
    injectBindings.add(_networkUtils);
    injectBindings.add(_threadUtils);
    injectBindings.add(supertype);
  }

  /**
   * Injects members to the instance.  This method is invoked by {@code
   * ObjectGraph#inject}.
   */
  @Override
  public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    // Runs after this class's own fields are set, so the parent-class fields are injected as well.
    supertype.injectMembers(object);
  }

}
