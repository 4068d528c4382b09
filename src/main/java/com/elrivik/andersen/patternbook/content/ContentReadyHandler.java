/*
 * Tells a listener when every content item in a list has reached a target lifecycle ready state,
 * and when that stops holding. Items are split into ready and pending sets by ready-state ordinal;
 * the handler subscribes to each item's lifecycle delegate, re-sorts an item when it dispatches,
 * and turns the pending set's emptiness into onShowContent or onHideContent calls carrying the
 * caller's key.
 */
package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.content.overlays.IOverlayView;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {
    public interface ContentReadyListener {
        public abstract void onHideContent(final Object key);

        public abstract void onShowContent(final Object key);
    }

    private final ThreadUtils _threadUtils;
    private final Object _key;
    private final List<IContent> _cacheList;
    private final ContentReadyListener _onContentReadyListener;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * An item counts as ready when its state's ordinal is at least this, so the test depends on
     * the declaration order of ReadyState.
     */
    private final int _readyStateOrdinal;
    private final Set<IContent> _pendingSet = new HashSet<IContent>();
    private final Set<IContent> _readySet = new HashSet<IContent>();

    private boolean _enabled = true;
    /**
     * Last state sent to the listener. Because it starts false, construction can fire only
     * onShowContent; it is kept through a disable, so re-enabling with an unchanged outcome sends
     * nothing.
     */
    private boolean _prevState = false;

    public ContentReadyHandler(final Object key, final List<IContent> contentList, final ContentReadyListener contentReadyListener, final IContentLifecycle.ReadyState readyState, final ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _key = key;
        _onContentReadyListener = contentReadyListener;
        _cacheList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = _readyState.ordinal();

        // An empty list leaves no pending items, so the listener gets onShowContent before this
        // constructor returns.
        for (final IContent cache : _cacheList) {
            if (cache.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readySet.add(cache);
            } else {
                _pendingSet.add(cache);
            }
            cache.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }
        updateContentShown();
    }

    /**
     * Acts only on a change. Disabling unsubscribes and empties both sets without notifying;
     * enabling re-sorts each item from its live state, re-subscribes, and reports against the last
     * state sent.
     */
    public void setEnabled(final boolean enabled) {
        if (_enabled != enabled) {
            _enabled = enabled;
            for (final IContent cache : _cacheList) {
                if (_enabled) {
                    if (cache.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                        _readySet.add(cache);
                        _pendingSet.remove(cache);
                    } else {
                        _pendingSet.add(cache);
                        _readySet.remove(cache);
                    }
                    cache.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    cache.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingSet.clear();
                    _readySet.clear();
                }
            }
            if (_enabled) {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // Dispatches from other threads are re-posted to the UI thread, so set changes and
        // listener calls from this path run on the main thread.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });
            return;
        }

        if (_enabled) {
            final IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
            if (readyState.ordinal() >= _readyStateOrdinal) {
                _readySet.add(data);
                _pendingSet.remove(data);
            } else {
                _pendingSet.add(data);
                _readySet.remove(data);
            }
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, readyState, _readyState, _pendingSet.size(), _readySet.size(), data.getClass().getSimpleName(), data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);
            updateContentShown();
        }
    }

    private void updateContentShown() {
        // Example: one ready item and one pending gives showContent false and, with _prevState
        // false, no call; when the second reaches the target the pending set empties and
        // onShowContent fires once, and an item later falling below the target fires
        // onHideContent.
        final boolean showContent = _pendingSet.isEmpty();
        if (showContent) {
            if (!_prevState) {
                _prevState = true;
                _onContentReadyListener.onShowContent(_key);
            }
        } else {
            if (_prevState) {
                _prevState = false;
                _onContentReadyListener.onHideContent(_key);
            }
        }
    }
}
