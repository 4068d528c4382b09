/*
 * Fills ScrollView2D's thread helper, gesture detector and scroller factory fields through the
 * Dagger linker. attach must run first: it looks up each binding by the fully qualified name of
 * its type and stores the result in the matching field. getDependencies then reports all three as
 * members-injection dependencies, and injectMembers writes each binding's value into the view's
 * package-private field of the same name.
 */
package com.elrivik.andersen.patternbook.folioview.view;

import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.elrivik.andersen.patternbook.folioview.view.ScrollView2D}.
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D> implements MembersInjector<ScrollView2D> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;

  public ScrollView2D$$InjectAdapter() {
    // The null provide key and NOT_SINGLETON make this a fields-only binding that never creates a
    // ScrollView2D itself.
    super(null, "members/com.elrivik.andersen.patternbook.folioview.view.ScrollView2D", NOT_SINGLETON, ScrollView2D.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", ScrollView2D.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector", ScrollView2D.class);
    // Each key string has to match the fully qualified name of the type to be found.
    _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.factories.ScrollerFactory", ScrollView2D.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(ScrollView2D object) {
    // The values are read from the bindings at injection time, so each ScrollView2D gets whatever
    // the linked bindings provide right then.
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }

}
