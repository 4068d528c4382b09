/*
 * Dagger binding for InAppBrowserFragment that can both create the fragment and fill its three
 * injected fields. attach resolves the bindings for WebViewUtils, ExternalIntentHandler and
 * WebViewClientFactory, getDependencies reports them to the graph, and injectMembers copies a
 * value from each into the fragment, so attach must run before either injection method.
 */
package com.elrivik.andersen.patternbook.webview;

import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides InAppBrowserFragment instances and injects their members.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;

    public InAppBrowserFragment$$InjectAdapter() {
        // Passes the provide key, the members key, a false singleton flag so each get returns a
        // new fragment, and the class that requires these bindings.
        super("com.elrivik.andersen.patternbook.webview.InAppBrowserFragment", "members/com.elrivik.andersen.patternbook.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.web.WebViewUtils", InAppBrowserFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.ExternalIntentHandler", InAppBrowserFragment.class);
        _webViewClientFactory = (Binding<WebViewClientFactory>)linker.requestBinding("com.elrivik.andersen.patternbook.webview.WebViewClientFactory", InAppBrowserFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> p_dependenciesToGet, Set<Binding<?>> p_injectMembersBindingsToGet) {
        // They are listed as members-injection dependencies rather than provision dependencies
        // because they are assigned to fields, not passed to a constructor.
        p_injectMembersBindingsToGet.add(_webViewUtils);
        p_injectMembersBindingsToGet.add(_externalIntentHandler);
        p_injectMembersBindingsToGet.add(_webViewClientFactory);
    }

    @Override
    public void injectMembers(InAppBrowserFragment p_instance) {
        p_instance._webViewUtils = _webViewUtils.get();
        p_instance._externalIntentHandler = _externalIntentHandler.get();
        // Each get call asks its own binding, so scoping is decided by those bindings;
        // WebViewClientFactory, for example, is registered as a singleton.
        p_instance._webViewClientFactory = _webViewClientFactory.get();
    }

    @Override
    public InAppBrowserFragment get() {
        InAppBrowserFragment absoluteLayoutContainer = new InAppBrowserFragment();
        // The fragment constructor also injects itself from the application graph, so here the
        // same fields are assigned a second time.
        injectMembers(absoluteLayoutContainer);

        return absoluteLayoutContainer;
    }

}
