/*
 * Keeps the play state and volume for one playable item and reports state changes to one listener.
 * play, pause and reset change the state only for a meaningful move, notify the listener with the
 * content and new state, and return whether anything changed.
 */
package com.elrivik.andersen.patternbook.content.delegates;

import com.elrivik.andersen.patternbook.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {
    private OnPlayStateChangedListener _listener;

    /**
     * Starts in RESET; play works from any other state, pause only from PLAYING, and reset from
     * any state but RESET.
     */
    private PlayState _state = PlayState.RESET;
    private float _volume = 1f;

    private final IPlayableContent _playable;

    public ContentPlayDelegate(IPlayableContent content) {
        _playable = content;
    }

    @Override
    public boolean play() {
        boolean hasPlayStateChanged = false;

        if (_state != PlayState.PLAYING) {
            // The state is set before the listener runs, so getPlayState inside the callback
            // already returns PLAYING.
            _state = PlayState.PLAYING;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }

            hasPlayStateChanged = true;
        }

        return hasPlayStateChanged;
    }

    @Override
    public boolean pause() {
        boolean hasPlayStateChanged = false;

        if (_state == PlayState.PLAYING) {
            _state = PlayState.PAUSED;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }

            hasPlayStateChanged = true;
        }

        return hasPlayStateChanged;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {
        }
    }

    @Override
    public boolean reset() {
        boolean hasPlayStateChanged = false;

        if (_state != PlayState.RESET) {
            _state = PlayState.RESET;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }

            hasPlayStateChanged = true;
        }

        return hasPlayStateChanged;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        // Holds a single listener; a new one replaces it, and null stops notifications.
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float newVolume) {
        // Both ends pass, so 0 and 1 are accepted while -0.1 or 1.01 throw; volume changes are not
        // sent to the listener.
        if (newVolume < 0f || newVolume > 1f) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        boolean hasVolumeChanged = false;

        if (_volume != newVolume) {
            _volume = newVolume;

            hasVolumeChanged = true;
        }

        return hasVolumeChanged;
    }

    @Override
    public float getVolume() {
        return _volume;
    }
}
