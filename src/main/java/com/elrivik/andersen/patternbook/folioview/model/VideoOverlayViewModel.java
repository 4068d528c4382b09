/*
 * Tracks playback state for one video overlay. Seek time and the playing flag are read and written
 * under the inherited read/write lock, and each has a signal that its setter fires on request
 * after releasing the lock. A tracker is created for each model from the same overlay and article.
 */
package com.elrivik.andersen.patternbook.folioview.model;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.overlays.VideoOverlayTracker;
import com.elrivik.andersen.patternbook.content.overlays.CustomVideoView;
import com.elrivik.andersen.patternbook.foliomodel.VideoOverlay;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {
    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * Starts at -1 until setFinishedSeekTime stores a value.
     */
    private int _finishedPlayingSeekTime = -1;
    /**
     * Field initializers run after the ContentViewModel constructor has injected _signalFactory,
     * so the factory is non-null here.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal =_signalFactory.createSignal();
    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() { return _seekTimeChangedSignal; }
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
        super(overlay, article);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = new VideoOverlayTracker(overlay, article);
    }

    public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatch) {
        this._writeLock.lock();
        try {
            this._seekTime = seekTime;
        } finally {
            this._writeLock.unlock();
        }

        // The signal fires after the write lock is released, so listeners run without it held;
        // with DispatchChange.NO the value changes silently.
        if (dispatch == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(sender);
        }
    }

    public int getSeekTime() {
        this._readLock.lock();
        try {
            return this._seekTime;
        } finally {
            this._readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean newPlaying, Object sender, DispatchChange dispatch) {
        this._writeLock.lock();
        try {
            this._isPlaying = newPlaying;
        } finally {
            this._writeLock.unlock();
        }

        // Works the same way as setSeekTime: listeners receive the sender object, not the new
        // value, so they read the state through isPlaying.
        if (dispatch == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }

    public boolean isPlaying()
    {
        this._readLock.lock();
        try {
            return this._isPlaying;
        } finally {
            this._readLock.unlock();
        }
    }

    public void setFinishedSeekTime(int finishedSeekTime) {
        this._finishedPlayingSeekTime = finishedSeekTime;
    }
    public int getFinishedSeekTime() { return this._finishedPlayingSeekTime; }

    /**
     * Sets playing to false and seek time to 0 in one locked step, but fires neither signal and
     * leaves the finished seek time unchanged.
     */
    public void reset() {
        this._writeLock.lock();
        try {
            this._isPlaying = false;
            this._seekTime = 0;
        } finally {
            this._writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker() {
        return this._tracker;
    }
}
