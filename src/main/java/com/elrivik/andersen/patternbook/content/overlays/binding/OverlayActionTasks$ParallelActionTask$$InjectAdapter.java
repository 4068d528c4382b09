package com.elrivik.andersen.patternbook.content.overlays.binding;

import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayActionTasks.ParallelActionTask>} for members-injection only.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
        super(null, "members/com.elrivik.andersen.patternbook.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
    }

    /**
     * Used internally retrieve any other bindings that are needed by
     * bindings/providers returned by {@link #attach}. Other bindings requested at this point may not be
     * available, in which case, this method should not call {@code get()}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_backgroundExecutor);
    }

    /**
     * Injects any {@code @javax.inject.Inject} annotated fields in the given instance,
     * satisfying their dependencies.
     */
    @Override
    public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
        object._backgroundExecutor = _backgroundExecutor.get();
    }

}
