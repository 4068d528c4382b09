/*
 * A media control bar laid over a CustomVideoView, with play/pause and fullscreen buttons and a
 * seek bar. The two buttons do not act on the video themselves; they dispatch signals that other
 * code in the package subscribes to through the getters. The bar listens to the attached video
 * view for readiness, progress and play-state changes, and updates its seek bar and icons from
 * them. Dragging the seek bar seeks the video, pausing during the drag and resuming if it had been
 * playing. Interactions restart a timer that hides the bar after four seconds.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.content.delegates.IPlayable;
import com.elrivik.andersen.patternbook.content.overlays.CustomVideoView.OnPlayStateChangeListener;
import com.elrivik.andersen.patternbook.content.overlays.CustomVideoView.OnPlayStateChangeListener.Playing;
import com.elrivik.andersen.patternbook.content.overlays.CustomVideoView.OnProgressListener;
import com.elrivik.andersen.patternbook.content.overlays.CustomVideoView.OnReadyListener;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import javax.inject.Inject;

import dagger.ObjectGraph;

public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
        OnPlayStateChangeListener, OnProgressListener, OnReadyListener {
    /**
     * Filled by the application graph inside the constructor and null until then.
     */
    @Inject SignalFactory _signalFactory;

    private final ImageButton _togglePlayButton;
    private final ImageButton _fullscreenButton;
    protected CustomVideoView _videoView;
    private final SeekBar _seekBar;
    /**
     * Records whether playback was running when a seek-bar drag began, so the end of the drag can
     * resume it.
     */
    private boolean _wasPlaying;
    /**
     * Position to apply once the video reports ready, because SeekBar clamps progress to its
     * current max and an early value would otherwise be lost.
     */
    private int _seekToWhenReady = 0;

    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    public enum FullscreenState {
        YES, NO
    }
    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication mainApplication = (MainApplication)context.getApplicationContext();
        ObjectGraph applicationGraph = mainApplication.getApplicationGraph();
        // Injection must come before the signals below, since they are created from the injected
        // factory.
        applicationGraph.inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        // Inflating into this view attaches the layout's children, so the findViewById calls below
        // resolve against it.
        inflate(getContext(), R.layout.video_view_controls, this);

        _togglePlayButton = (ImageButton)findViewById(R.id.playpause);
        _togglePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signal carries the state the user asks for: PAUSED while playing, PLAYING
                // otherwise. Clicks before a video view is attached do nothing.
                if(_videoView != null) {
                    if(_videoView.isPlaying()) {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    }
                    else {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }

                    setHideTimerEnabled(true);
                }
            }
        });

        _fullscreenButton = (ImageButton)findViewById(R.id.fullscreen);
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar)findViewById(R.id.seekbar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    public void setCustomVideoView(CustomVideoView videoView) {
        // Detaches from any previous view first so this bar stops receiving that view's callbacks.
        if(_videoView != null) {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }

        _videoView = videoView;

        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    /**
     * The value is stored as well as shown so onReady can reapply it after widening the max. For
     * example, 30000 set before ready shows as the default max of 100, then becomes 30000 once max
     * is the duration.
     */
    public void setSeekBarProgress(int progress) {
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    // true to enable, false to disable
    public void setHideTimerEnabled(boolean enabled) {
        // The timer is only started or cancelled while the bar is visible; on a hidden bar both
        // calls do nothing.
        if(getVisibility() == View.VISIBLE) {
            if (enabled) {
                // Removing first keeps a single pending hide, so each interaction restarts the
                // 4000 ms countdown instead of stacking hides.
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, 4000);
            }
            else {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    /**
     * Shows the exit icon in fullscreen and the enter icon otherwise. The button's click only
     * signals, so callers report the resulting state here.
     */
    void setFullscreenState(FullscreenState state) {
        if(state == null) {
            throw new IllegalArgumentException("State must be non-null!");
        }

        if(state == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.exit_fullscreen));
        }
        else {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.enter_fullscreen));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    @Override
    public void onReady() {
        if(_videoView != null) {
            // Max is set before progress so the stored position is not clamped by the old max.
            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    @Override
    public void onProgress(int position) {
        _seekBar.setProgress(position);
    }

    @Override
    public void onPlayStateChange(Playing isPlaying) {
        Resources res = getResources();
        if(isPlaying == Playing.YES) {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_media_pause));
        }
        else {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_media_play));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser filters out the setProgress calls made by onProgress and onReady, which would
        // otherwise seek the video to where it already is.
        if(_videoView != null && fromUser) {
            _videoView.seekTo(_seekBar.getProgress(), true);
            setHideTimerEnabled(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses for the whole drag and remembers whether it was playing, so onStopTrackingTouch
        // can resume.
        if(_videoView != null) {
            if(_videoView.getState() == CustomVideoView.State.PLAYING) {
                _wasPlaying = true;
            }

            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(_videoView != null) {
            if(_wasPlaying) {
                _videoView.play();
            }

            // Cleared after every drag so a later drag that starts paused does not resume
            // playback.
            _wasPlaying = false;
        }
    }
}
