/*
 * Dagger binding that builds FolioViewGestureListener. attach asks the linker for the Context
 * binding, getDependencies reports that binding, and get constructs a new listener from the
 * resolved Context. The true passed to the Binding constructor marks the binding as a singleton.
 */
package com.elrivik.andersen.patternbook.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} for {@link FolioViewGestureListener}.
 * Do not modify: this class was generated.
 */
public final class FolioViewGestureListener$$InjectAdapter extends Binding<FolioViewGestureListener>
    implements Provider<FolioViewGestureListener> {

  private Binding<Context> context;

  public FolioViewGestureListener$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureListener",
          "members/com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureListener",
          true, FolioViewGestureListener.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context",
        FolioViewGestureListener.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public FolioViewGestureListener get() {
    // attach must run before this call, because context stays null until the linker supplies it.
    return new FolioViewGestureListener(this.context.get());
  }

}
