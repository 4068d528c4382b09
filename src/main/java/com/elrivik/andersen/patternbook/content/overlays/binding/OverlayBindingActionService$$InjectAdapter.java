/*
 * Lets the dependency-injection graph build and fill in OverlayBindingActionService. attach looks
 * up the BackgroundExecutor and ActivityLifecycleService bindings by key through the Linker, and
 * getDependencies reports them to the graph. get passes the executor to the constructor and then
 * assigns the lifecycle service to its field. attach must run before get or injectMembers, or both
 * binding fields are still null.
 */
package com.elrivik.andersen.patternbook.content.overlays.binding;

import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** A manifest of {@code @Inject}-annotated members on class {@code com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService}. */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

  public OverlayBindingActionService$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag set to true
    // to match the class's @Singleton, and the class that requires the binding.
    super("com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService", "members/com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  /**
   * The executor is a constructor argument, so it is listed as a get dependency; the lifecycle
   * service is assigned to a field, so it is listed as a members-injection dependency.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executorBinding);
    injectMembersBindings.add(activityLifecycleServiceBinding);
  }

  @Override public OverlayBindingActionService get() {
    OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(OverlayBindingActionService object) {
    // The field is package-private, so it can be assigned directly without reflection.
    object._activityLifecycleService = activityLifecycleServiceBinding.get();
  }
}
