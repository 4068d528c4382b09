/*
 * Dagger binding that only injects the FolioViewGestureDetector field of
 * JavascriptEventToViewerGesture. It cannot create instances; the class builds itself with a web
 * view argument and injects itself from the graph.
 */
package com.elrivik.andersen.patternbook.webview;

import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of JavascriptEventToViewerGesture.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
    private Binding<FolioViewGestureDetector> _centralGestureDetector;

    public JavascriptEventToViewerGesture$$InjectAdapter() {
        // A null provide key registers only members injection, so nothing in the graph can request
        // this type to be constructed.
        super(null, "members/com.elrivik.andersen.patternbook.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _centralGestureDetector = (Binding<FolioViewGestureDetector>)linker.requestBinding("com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> p_dependenciesToGet, Set<Binding<?>> p_injectMembersBindingsToGet) {
        p_injectMembersBindingsToGet.add(_centralGestureDetector);
    }

    @Override
    public void injectMembers(JavascriptEventToViewerGesture p_instance) {
        // attach must have run first, or the binding field is still null here.
        p_instance._centralGestureDetector = _centralGestureDetector.get();
    }

}
