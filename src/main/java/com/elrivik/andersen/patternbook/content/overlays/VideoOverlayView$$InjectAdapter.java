/*
 * Field injector for VideoOverlayView: attach asks the linker for a binding for each of five
 * dependency keys, getDependencies reports them as injection dependencies, and injectMembers
 * copies each binding's value into the matching view field. attach must run before injectMembers,
 * because the binding fields stay null until then.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Adapter for injection
 *
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView>
		implements MembersInjector<VideoOverlayView> {
	/**
	 * These five bindings are set only by attach, then read by getDependencies and injectMembers.
	 */
	private Binding<FolioViewGestureDetector> _gestureDetector;
	private Binding<FolioViewModel> _folioViewModel;
	private Binding<BackgroundExecutor> _executor;
	private Binding<MediaPlaybackManager> _mediaManager;
	private Binding<ThreadUtils> _threadUtils;

	/**
	 * Constructor
	 */
	public VideoOverlayView$$InjectAdapter() {
		// A null provide key plus a members key means this binding only fills fields of an
		// existing VideoOverlayView and never constructs one; false marks it as not a singleton.
		super(null, "members/com.elrivik.andersen.patternbook.content.overlays.VideoOverlayView", false,
				VideoOverlayView.class);
	}

	/**
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified name of the field's type, and VideoOverlayView.class is
		// passed as the class that requires it.
		_gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector",
				VideoOverlayView.class);
		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.folioview.model.FolioViewModel", VideoOverlayView.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
		_mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.content.MediaPlaybackManager", VideoOverlayView.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils", VideoOverlayView.class);
	}

	/**
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
		// All five go into injectBindings and none into getBindings, since they are used only for
		// field injection.
		injectBindings.add(_gestureDetector);
		injectBindings.add(_folioViewModel);
		injectBindings.add(_executor);
		injectBindings.add(_mediaManager);
		injectBindings.add(_threadUtils);
	}

	/**
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers(VideoOverlayView object) {
		// Fields are assigned directly, so they must be visible from this package.
		object._gestureDetector = _gestureDetector.get();
		object._folioViewModel = _folioViewModel.get();
		object._executor = _executor.get();
		object._mediaManager = _mediaManager.get();
		object._threadUtils = _threadUtils.get();
	}

}
