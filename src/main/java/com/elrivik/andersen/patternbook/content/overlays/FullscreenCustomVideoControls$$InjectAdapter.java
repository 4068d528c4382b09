/*
 * Performs field injection for FullscreenCustomVideoControls. attach requests DeviceUtils and the
 * member-injection binding of CustomVideoControls, passing extra linker flags for the supertype.
 * injectMembers then sets _deviceUtils and delegates to the supertype binding, so the parent's
 * injected fields are filled too.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls> implements MembersInjector<FullscreenCustomVideoControls> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<CustomVideoControls> supertype;

  public FullscreenCustomVideoControls$$InjectAdapter() {
    super(null, "members/com.elrivik.andersen.patternbook.content.overlays.FullscreenCustomVideoControls", false, FullscreenCustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", FullscreenCustomVideoControls.class);
    supertype = (Binding<CustomVideoControls>) linker.requestBinding("members/com.elrivik.andersen.patternbook.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FullscreenCustomVideoControls object) {
    object._deviceUtils = _deviceUtils.get();
    // The own field is set first and the parent's members second; both are set before
    // injectMembers returns.
    supertype.injectMembers(object);
  }
}
