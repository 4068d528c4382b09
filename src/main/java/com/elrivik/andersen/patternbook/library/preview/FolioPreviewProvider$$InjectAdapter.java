/*
 * Supplies FolioPreviewProvider instances to Dagger's linker. attach looks up bindings for the
 * three constructor arguments by their fully qualified key strings. getDependencies reports those
 * bindings so the graph can check them. get builds an instance from their current values. attach
 * must run before getDependencies or get, because the binding fields stay null until it does.
 */
package com.elrivik.andersen.patternbook.library.preview;

import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding between the {@link FolioPreviewProvider} class's dependencies
 * and the Dagger infrastructure.
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  /**
   * Each field is filled in attach and read in get; they hold bindings, not the dependency objects
   * themselves.
   */
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The third argument, true, marks this binding as a singleton, which matches the @Singleton on
    // FolioPreviewProvider.
    super("com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider", "members/com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  /**
   * Requests the bindings for the constructor's dependencies.
   */
  @Override
  public void attach(Linker linker) {
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  /**
   * Reports the bindings needed to construct the class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only construction bindings are reported, and injectMembersBindings is left empty, since
    // FolioPreviewProvider has no @Inject fields.
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  /**
   * Creates the requested type through its @Inject constructor.
   */
  @Override
  public FolioPreviewProvider get() {
    // The argument order must match the constructor: dependency factory, signal factory, executor.
    FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    return result;
  }

}
