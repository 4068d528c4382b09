/*
 * Dagger members-injection adapter that fills the three injected fields of ImagePanOverlayView.
 * The linker first calls attach to resolve each dependency by its type-name key, getDependencies
 * reports those bindings as members-injection dependencies, and injectMembers then copies each
 * binding's current value into the target object, so attach must have run before injectMembers.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.content.RendererFactory;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for
 * {@link com.elrivik.andersen.patternbook.content.overlays.ImagePanOverlayView}.
 *
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
        implements MembersInjector<ImagePanOverlayView> {

    /**
     * Each holder stays null until attach runs; injectMembers would throw NullPointerException on
     * a null holder.
     */
    private Binding<ViewFactory> _viewFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<RendererFactory> _rendererFactory;

    public ImagePanOverlayView$$InjectAdapter() {
        // Null provide key with a "members/" key registers this adapter only for injecting fields
        // into existing instances, not for constructing them; false marks it as not a singleton.
        super(null, "members/com.elrivik.andersen.patternbook.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.factories.ViewFactory", ImagePanOverlayView.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.content.RendererFactory", ImagePanOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_rendererFactory);
    }

    /**
     * Writes the package-private fields directly, which works only because adapter and target
     * share a package.
     */
    @Override
    public void injectMembers(ImagePanOverlayView object) {
        object._viewFactory = _viewFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._rendererFactory = _rendererFactory.get();
    }
}
