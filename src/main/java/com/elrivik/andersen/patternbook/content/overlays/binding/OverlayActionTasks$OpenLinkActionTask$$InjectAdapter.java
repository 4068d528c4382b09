/*
 * Fills the six injected fields of OpenLinkActionTask from a Dagger 1 object graph. attach must
 * run first: it asks the Linker for one binding per dependency by key, and until then every
 * binding field is null. getDependencies then reports those bindings as members-injection
 * dependencies, and injectMembers calls get on each and writes the result straight into the task's
 * package-visible fields.
 */
package com.elrivik.andersen.patternbook.content.overlays.binding;

import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayActionTasks.OpenLinkActionTask>} for members-injection only.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
    /**
     * Each field holds the binding for one dependency of the task; all six are set together in
     * attach and read only in injectMembers.
     */
    private Binding<NavigationController> _navigationController;
    private Binding<TrackerService> _trackerService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<FileUtils> _fileUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ThreadUtils> _threadUtils;

    public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
        // No provide key is passed, so this binding can only inject the members of an instance
        // that already exists and cannot construct one; the members key names the nested class
        // with a dollar sign, and false marks the binding as not a singleton.
        super(null, "members/com.elrivik.andersen.patternbook.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the fully qualified type name of the dependency, and the task class is
        // passed as the one that requires the binding.
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
    }

    /**
     * Used internally retrieve any other bindings that are needed by
     * bindings/providers returned by {@link #attach}. Other bindings requested at this point may not be
     * available, in which case, this method should not call {@code get()}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into injectMembersBindings and none into getBindings, because the task is
        // only injected and never provided by this binding.
        injectMembersBindings.add(_navigationController);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_threadUtils);
    }

    /**
     * Injects any {@code @javax.inject.Inject} annotated fields in the given instance,
     * satisfying their dependencies.
     */
    @Override
    public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
        // Each get resolves its dependency at injection time, so the scope of that binding decides
        // whether this task shares an instance with other users.
        object._navigationController = _navigationController.get();
        object._trackerService = _trackerService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._fileUtils = _fileUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._threadUtils = _threadUtils.get();
    }

}
