/*
 * Dagger binding that only injects members of JsApiMediator. attach looks up the ThreadUtils
 * binding, getDependencies reports it as a field dependency, and injectMembers assigns it to
 * _threadUtils.
 */
package com.elrivik.andersen.patternbook.jsapi;

import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code com.elrivik.andersen.patternbook.jsapi.JsApiMediator}
 * and its members.  Do not use directly.
 */
public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    // The null provide key means the graph never builds a JsApiMediator itself, since its
    // constructor needs a WebView. Only the fields of an existing instance are injected.
    super(null, "members/com.elrivik.andersen.patternbook.jsapi.JsApiMediator", NOT_SINGLETON, JsApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // ThreadUtils is a field dependency, not a constructor one, so it goes in
    // injectMembersBindings and getBindings stays empty.
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any member fields on the given instance with
   * appropriate bindings.
   */
  @Override public void injectMembers(JsApiMediator object) {
    object._threadUtils = _threadUtils.get();
  }
}
