/*
 * Performs field injection for CustomVideoView. attach looks up the SignalFactory and MediaUtils
 * bindings by key, getDependencies reports them as member-injection dependencies, and
 * injectMembers sets both fields. This is what lets the inject(this) call in the CustomVideoView
 * constructor fill those fields before they are read. The null provide key passed to super makes
 * this a members-only, non-singleton binding.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView> implements MembersInjector<CustomVideoView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<MediaUtils> _mediaUtils;

  public CustomVideoView$$InjectAdapter() {
    super(null, "members/com.elrivik.andersen.patternbook.content.overlays.CustomVideoView", false, CustomVideoView.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", CustomVideoView.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.MediaUtils", CustomVideoView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public void injectMembers(CustomVideoView object) {
    // Direct assignment requires the injected fields in CustomVideoView to stay non-private.
    object._signalFactory = _signalFactory.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
