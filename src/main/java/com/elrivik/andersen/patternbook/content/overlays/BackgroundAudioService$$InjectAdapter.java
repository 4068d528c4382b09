package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BackgroundAudioService>} implementation which satisfies Dagger's
 * injection requirements.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements
    MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;

  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.content.overlays.BackgroundAudioService", "members/com.elrivik.andersen.patternbook.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  /**
   * Used internally gather all dependencies of the given {@code Binding<BackgroundAudioService>}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  /**
   * Used internally create instances of {@code BackgroundAudioService} as needed.
   */
  @Override
  public BackgroundAudioService get() {
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject dependencies into members on instances of
   * {@code BackgroundAudioService}.
   */
  @Override
  public void injectMembers(BackgroundAudioService object) {
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }
}
