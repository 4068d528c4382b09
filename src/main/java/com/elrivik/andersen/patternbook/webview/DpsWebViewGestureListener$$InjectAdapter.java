/*
 * Fills the injected TrackerService of DpsWebViewGestureListener and then runs the member
 * injection of its superclass, SimpleOnGestureListener. attach resolves both bindings and
 * getDependencies reports them before injectMembers uses them.
 */
package com.elrivik.andersen.patternbook.webview;

import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    // The null provide key means instances are built by their own constructor, not by the graph;
    // this adapter only fills fields.
    super(null, "members/com.elrivik.andersen.patternbook.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.TrackerService", DpsWebViewGestureListener.class);
    // The members/ key requests the superclass's field injector rather than a provider, so
    // inherited injectable fields are filled as well.
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    // The subclass field is set first, and then the superclass injector runs on the same object.
    supertype.injectMembers(object);
  }
}
