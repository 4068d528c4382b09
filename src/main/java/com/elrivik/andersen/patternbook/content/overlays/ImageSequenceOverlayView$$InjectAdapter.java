/*
 * Dagger members-injection adapter that sets the four injected fields of ImageSequenceOverlayView:
 * a signal factory, a background executor, a memory manager and file utilities. attach asks the
 * linker for each binding by the dependency's fully qualified type name, getDependencies lists the
 * four as members-injection dependencies, and injectMembers assigns each binding's value to the
 * matching field. attach has to run before injectMembers, which dereferences the binding holders.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for
 * {@link com.elrivik.andersen.patternbook.content.overlays.ImageSequenceOverlayView}.
 *
 */
public final class ImageSequenceOverlayView$$InjectAdapter extends Binding<ImageSequenceOverlayView>
        implements MembersInjector<ImageSequenceOverlayView> {

    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MemoryManager> _memoryManager;
    private Binding<FileUtils> _fileUtils;

    public ImageSequenceOverlayView$$InjectAdapter() {
        // The null provide key and "members/" key mean this adapter only injects into instances
        // created elsewhere; false means no singleton scoping.
        super(null, "members/com.elrivik.andersen.patternbook.content.overlays.ImageSequenceOverlayView", false, ImageSequenceOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", ImageSequenceOverlayView.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", ImageSequenceOverlayView.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elrivik.andersen.patternbook.content.MemoryManager", ImageSequenceOverlayView.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", ImageSequenceOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members-injection set is filled; getBindings stays untouched because no
        // constructor binding is involved.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public void injectMembers(ImageSequenceOverlayView object) {
        // Assigns package-private fields directly, relying on the adapter living in the same
        // package as the target.
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._memoryManager = _memoryManager.get();
        object._fileUtils = _fileUtils.get();
    }
}
