/*
 * Dagger binding for MediaPlaybackManager. attach looks up the two field dependencies by key, and
 * get builds an instance with the no-argument constructor, then fills those fields through
 * injectMembers.
 */
package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link MediaPlaybackManager} instances and injects their members.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<MediaUtils> _mediaUtils;

    public MediaPlaybackManager$$InjectAdapter() {
        super("com.elrivik.andersen.patternbook.content.MediaPlaybackManager", "members/com.elrivik.andersen.patternbook.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
    }


    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.ActivityLifecycleService", MediaPlaybackManager.class);
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.MediaUtils", MediaPlaybackManager.class);
    }


    /**
     * Both dependencies are field injections, so they go only into injectMembersBindings. The
     * no-argument constructor adds nothing to getBindings.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_mediaUtils);
    }


    @Override
    public MediaPlaybackManager get() {
        MediaPlaybackManager result = new MediaPlaybackManager();
        injectMembers(result);
        return result;
    }


    /**
     * This writes the package-private fields directly, so the adapter must stay in the same
     * package as MediaPlaybackManager and those fields must not become private.
     */
    @Override
    public void injectMembers(MediaPlaybackManager object) {
        object._activityLifecycleService = _activityLifecycleService.get();
        object._mediaUtils = _mediaUtils.get();
    }

}
