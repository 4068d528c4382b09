/*
 * Injects the members of WebOverlayView. attach must run first to look up, through the Linker, the
 * delegate-factory binding and the superclass's members binding. getDependencies reports both as
 * member-injection dependencies. injectMembers sets the factory field, then hands the object to
 * the superclass binding for its own fields.
 */
package com.elrivik.andersen.patternbook.content.overlays.web;

import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory;
import com.elrivik.andersen.patternbook.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} of {@code WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView>
    implements MembersInjector<WebOverlayView> {

    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> supertype;

    public WebOverlayView$$InjectAdapter() {
        // No provide key is given, so this binding only injects members of an existing instance;
        // the false argument makes it a non-singleton binding.
        super(null, "members/com.elrivik.andersen.patternbook.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.elrivik.andersen.patternbook.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(WebOverlayView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        // Superclass fields are injected after this class's own field.
        supertype.injectMembers(object);
    }
}
