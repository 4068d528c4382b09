/*
 * Contract for play-state control of playable content: play, pause and reset return whether the
 * state changed, and a listener is told each new state.
 */
package com.elrivik.andersen.patternbook.content.delegates;

import com.elrivik.andersen.patternbook.content.IPlayableContent;

public interface IPlayable {
    boolean play();

    boolean pause();

    void release();

    boolean reset();

    PlayState getPlayState();

    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    boolean changeVolume(float newVolume);

    float getVolume();

    enum PlayState {
        RESET, PLAYING, PAUSED
    }

    interface OnPlayStateChangedListener {
        void onPlayStateChange(IPlayableContent playableContent, PlayState newPlayState);
    }
}
