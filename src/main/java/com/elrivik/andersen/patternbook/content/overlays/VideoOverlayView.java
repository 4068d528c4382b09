/*
 * Shows one video overlay of an article, either playing it inline through a CustomVideoView with
 * CustomVideoControls or handing it to FullscreenVideoActivity. Outside callers drive it through a
 * ContentPlayDelegate subclass, whose accepted play, pause and reset requests (and every release)
 * run the matching private method on the UI thread. An OverlayLifecycleDelegate subclass
 * subscribes to the shared view model when the overlay comes near or into view and unloads it when
 * it leaves or loses focus. The view model's seek time and playing flag are shared state, and the
 * model handlers ignore changes sent by this view's own video view. Binding actions may leave an
 * execution delegate that is finished when playback ends or cancelled on reset, error or a new
 * play.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.analytics.overlays.ITrackableOverlay;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker;
import com.elrivik.andersen.patternbook.analytics.overlays.VideoOverlayTracker;
import com.elrivik.andersen.patternbook.content.IPlayableContent;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.content.delegates.ContentPlayDelegate;
import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;
import com.elrivik.andersen.patternbook.content.delegates.IPlayable;
import com.elrivik.andersen.patternbook.content.overlays.binding.IOverlayActionTarget;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.OverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.PauseOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.StartOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.StopOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.VideoOverlay;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.folioview.gesture.FolioViewGestureDetector;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnDoubleTapListener;
import com.elrivik.andersen.patternbook.folioview.gesture.HasOnGestureListener;
import com.elrivik.andersen.patternbook.folioview.gesture.OnGestureListener;
import com.elrivik.andersen.patternbook.folioview.model.ContentViewModel;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.folioview.model.VideoOverlayViewModel;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent, CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Set by initView; the video view is only assigned for in-context playback, so it stays null
     * when the video plays fullscreen.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;
    private final Article _article;
    private final VideoOverlayViewModel _videoViewModel;
    private final Orientation _orientation;
    private final VideoOverlayTracker _tracker;
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject ThreadUtils _threadUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;

    /**
     * True while the seek and playing handlers are subscribed to the view model, so prepare and
     * unload each add or remove them only once.
     */
    private boolean _listeningToViewModel = false;
    /**
     * Delegate of the start binding action that is waiting for playback to end; it is finished in
     * onFinishedPlaying or cancelled on play, reset or error.
     */
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set by the private play and cleared by reset; it decides whether onReady restores the
     * model's seek time and how a single tap behaves.
     */
    private boolean _hasPlayedSinceLastReset = false;
    /**
     * True only while launchFullScreenActivity runs, so release skips the stop tracking call
     * during the hand-off.
     */
    private boolean _launchingFullScreen = false;

    public VideoOverlayView(Context context, Article article, VideoOverlayViewModel videoViewModel, Orientation orientation, OverlayBindingActionService bindingActionService, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        super(context);

        _article = article;
        _videoViewModel = videoViewModel;
        _orientation = orientation;

        // inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // The tracker comes from the view model, so this view and any other holder of the same
        // model report to one tracker.
        _tracker = _videoViewModel.getTracker();

        initView();

        if(_videoViewModel.model.contentDescriptionForAutomation != null) {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                boolean result = false;
                // Accepts the request when the base delegate does, or always for fullscreen-only
                // videos, so a fullscreen launch is never blocked by the base delegate's state.
                if(super.play() || !_videoViewModel.model.playInContext) {
                    result = true;
                    // The private play touches views, so it is sent through runOnUiThread; the
                    // returned value only says the request was accepted, not that playback began.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.play();
                        }
                    });
                }
                return result;
            }

            @Override
            public boolean pause() {
                boolean result = false;
                if(super.pause()) {
                    result = true;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
                }
                return result;
            }



            @Override
            public void release() {
                super.release();
                // Unlike the other overrides, release always reaches the view, whatever the base
                // delegate did.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset() {
                boolean result = false;
                if(super.reset()) {
                    result = true;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });
                }
                return result;
            }

            @Override
            public boolean changeVolume(float volume) {
                return super.changeVolume(volume);
            }
        };

        // Built after injection, since the injected executor is passed in; autoStart and
        // autoStartDelay from the model decide whether onAutoStart is called.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingActionService, videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _executor, activityLifecycleService, signalFactory) {
            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                // Subscribing as soon as the overlay is near lets seek and play changes from other
                // views apply before it becomes visible.
                prepare();
            }

            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                prepare();
            }

            @Override
            public void onAutoStart() {
                // Tracked as an automatic start; the base onAutoStart is not called, and the play
                // request goes through the play delegate like a user start.
                _tracker.trackStart(true);
                getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Reset runs before unload, so the position is rewound and the model reset while
                // the video view is still open.
                _playDelegate.reset();
                unload();
            }

            @Override
            public ReadyState getReadyState() {
                return ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                boolean result = false;
                // While playing, visibility blockers are refused and false is returned, so a
                // playing video is not hidden by them.
                if(_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING) {
                    result = super.addVisibilityBlocker(blocker);
                }
                return result;
            }
        };

        // Resumes when the shared model already says playing; the private play still requires the
        // IN_VIEW lifecycle state, so it has no effect otherwise.
        if(_videoViewModel.isPlaying()) {
            _playDelegate.play();
        }
    }

    private void initView() {
        Rect bounds;
        // Any orientation other than PORTRAIT uses the landscape bounds.
        if(_orientation == Orientation.PORTRAIT) {
            bounds = _videoViewModel.model.portraitBounds;
        } else {
            bounds = _videoViewModel.model.landscapeBounds;
        }

        // Without bounds the view gets no layout params and no inflated children, so every child
        // field stays null.
        if(bounds == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            return;
        }

        // The overlay is sized to exactly the authored bounds of the current orientation.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
        setLayoutParams(layout);

        inflate(getContext(), R.layout.overlay_video_player, this);

        _videoControls = (CustomVideoControls) findViewById(R.id.videoControls);

        // need to add listeners to the video player such that we can track finished
        if(_videoViewModel.model.playInContext) {
            _videoView = (CustomVideoView) findViewById(R.id.videoView);
            _videoView.setDataUri(_videoViewModel.model.uri);
            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);
            _videoView.addOnPlayStateChangeListener(this);
            // The video view gets the same size as the layout, for example 640 by 360 bounds give
            // a 640 by 360 video.
            _videoView.setSize(new Dimension(bounds.width(), bounds.height()));
            _videoControls.setCustomVideoView(_videoView);
            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
            // When the video view creates a media player, this overlay becomes the media manager's
            // focus content.
            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }

        _videoContainer = findViewById(R.id.videoContainer);
        // Both the video and its controls stay invisible until playVideo shows them, and reset
        // hides them again.
        _videoContainer.setVisibility(View.INVISIBLE);
        _videoControls.setVisibility(View.INVISIBLE);

    }

    private void prepare() {
        // Only inline videos listen to the model; fullscreen-only overlays never subscribe.
        if(_videoViewModel.model.playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }
    }

    public void unload() {
        if(_videoViewModel.model.playInContext) {
            // The video view is closed on every unload, whether or not the handlers were
            // subscribed.
            _videoView.close();

            if(_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Reports no memory cost for any lifecycle state.
        return 0;
    }

    private void play() {
        // Play requests that arrive when the overlay is not IN_VIEW are dropped silently.
        if(_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
            _tracker.trackStart(false);
            if(_currentExecutionDelegate != null) {
                _currentExecutionDelegate.cancel();
                _currentExecutionDelegate = null;
            }
            _hasPlayedSinceLastReset = true;
            // The lifecycle delegate is told playback was started manually before the video or
            // activity is started.
            _lifecycleDelegate.manuallyStart();
            if (_videoViewModel.model.playInContext) {
                playVideo();
            } else {
                launchFullScreenActivity();
            }
        }
    }

    private void launchFullScreenActivity() {
        // Playing state handed to the fullscreen activity: inline and prepared uses the real state
        // (PLAYING gives true); inline but unprepared keeps the model's flag; fullscreen-only is
        // always true.
        boolean playing = _videoViewModel.isPlaying();
        if(_videoViewModel.model.playInContext) {
            playing = _videoView.isPrepared() ? _videoView.getState() == CustomVideoView.State.PLAYING : playing;
            _videoView.pause();
        } else {
            playing = true;
        }

        _launchingFullScreen = true;
        // Focus content is cleared before the model is updated and the activity started.
        _mediaManager.setFocusContent(null);
        // Both model writes use DispatchChange.NO, where pause uses YES, and pass the video view
        // as sender (null for fullscreen-only overlays).
        _videoViewModel.setPlaying(playing, _videoView, ContentViewModel.DispatchChange.NO);
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
        // The folio model records this view model as the fullscreen overlay before the activity
        // starts.
        _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

        Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
        // REORDER_TO_FRONT brings a running FullscreenVideoActivity to the front instead of
        // starting another instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(intent);
        _launchingFullScreen = false;
    }

    private void playVideo() {
        _videoContainer.setVisibility(View.VISIBLE);
        // Controls show with the video only when the model shows them by default, and their hide
        // timer is enabled.
        if(_videoViewModel.model.showControlsByDefault) {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
        // Start is tracked here only when the video is already prepared; otherwise onReady tracks
        // it once the player is ready.
        if(_videoView.getState() != CustomVideoView.State.UNPREPARED) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }
        _videoView.play();
    }

    private void pause() {
        if(_videoViewModel.model.playInContext) {
            _videoView.pause();
        }
        // The model's playing flag is cleared with DispatchChange.YES even for fullscreen-only
        // overlays.
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }

    private void release() {
        if(_videoViewModel.model.playInContext) {
            // An unprepared video has nothing to report, and a stop during the fullscreen hand-off
            // is not tracked.
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
            _videoView.unprepare();
        }
    }

    private void reset() {
        // A pending start action is cancelled, not finished, when the overlay is reset.
        if(_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        _hasPlayedSinceLastReset = false;
        if(_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _videoView.pause();
            // The video is rewound to 0 and both the video and controls are hidden, returning the
            // overlay to its initial look.
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(View.INVISIBLE);
            _videoContainer.setVisibility(View.INVISIBLE);
        }
        _videoViewModel.reset();
    }

    @Override
    public void onFinishedPlaying() {
        if(_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
        // The finished seek time lets the toggle and seek handlers tell a position at the very end
        // from a normal one.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        // hideWhenFinishedPlaying chooses a full reset (rewind and hide) over a pause that leaves
        // the last frame.
        if(_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }
        // A start action waiting for the video completes only here, when playback ends.
        if(_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void onReady() {
        // Counterpart of playVideo: the start is tracked when the player becomes ready while
        // already playing.
        if(_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }
        // Before any play since the last reset, the model's seek time is restored, for example a
        // model seek time of 12000 with progress 0 seeks to 12000.
        if(!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type type) {
        if(action instanceof StartOverlayAction) {
            // A start action waits for playback when the video is fullscreen-only or not playing
            // inline; an inline video that is already playing finishes it at once.
            if(!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
                if(_currentExecutionDelegate != null) {
                    _currentExecutionDelegate.cancel();
                }
                _currentExecutionDelegate = delegate;
                // Play is posted to the view's message queue instead of running inside the action
                // call.
                this.post(new Runnable() {
                    public void run() {
                        _playDelegate.play();
                    }
                });
            } else {
                delegate.done();
            }
        } else if (action instanceof PauseOverlayAction) {
            this.post(new Runnable() {
                public void run() {
                    _playDelegate.pause();
                }
            });
            // Pause and stop report done right after posting, before the posted call has run;
            // other action types leave the delegate untouched.
            delegate.done();
        } else if (action instanceof StopOverlayAction) {
            this.post(new Runnable() {
                public void run() {
                    _playDelegate.reset();
                }
            });
            delegate.done();
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * Handles the controls' play toggle; any value other than PLAYING or PAUSED throws.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState value) {
            if (value == IPlayable.PlayState.PLAYING) {
                // If the video still sits at the recorded finished position, for example both
                // 30000, it is rewound to 0 before playing again.
                if(_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
                    _videoView.seekTo(0, true);
                }
                _playDelegate.play();
            } else if (value == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            } else {
                throw new IllegalArgumentException("Unexpected play state: " + value);
            }
        }
    };

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            launchFullScreenActivity();
        }
    };

    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView value) {
            // Claims media focus for this overlay whenever its video view creates a media player.
            _mediaManager.setFocusContent(VideoOverlayView.this);
        }
    };

    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView sender) {
            // Changes sent by this overlay's own video view are ignored, so its own updates do not
            // come back to it.
            if(sender != _videoView) {
                // A seek to the finished position on a video that hides when finished resets it;
                // any other seek moves both the video and the seek bar.
                if(_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() && _videoViewModel.model.hideWhenFinishedPlaying) {
                    _playDelegate.reset();
                } else {
                    int seekTime = _videoViewModel.getSeekTime();
                    _videoView.seekTo(seekTime, true);
                    _videoControls.setSeekBarProgress(seekTime);
                }
            }
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            if(sender != _videoView) {
                // Another view setting the model to playing starts this one; any other change
                // pauses it.
                if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
                    _playDelegate.play();
                } else {
                    _playDelegate.pause();
                }
            }
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returns true so the gesture is claimed, and stops the controls' hide timer while the
            // finger is down.
            boolean handled = true;

            if(_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }

            return handled;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            boolean handled = false;

            if(_videoControls.getVisibility() == View.VISIBLE) {
                // Turns the hide timer back on when the finger lifts; returns false so the up
                // event is not consumed.
                _videoControls.setHideTimerEnabled(true);
            }

            return handled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean handled = false;
            // With allowPause off, a tap on an inline autostart video is ignored; any other
            // combination only logs a warning and continues.
            if (!_videoViewModel.model.allowPause) {
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return handled;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }
            // Inline video already played since reset: a tap toggles the controls when they show
            // by default, else toggles play and pause; otherwise the tap starts playback.
            if(_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
                if (!_videoViewModel.model.allowPause) {
                    if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                        return handled;
                    }
                    DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }
                if (_videoViewModel.model.showControlsByDefault) {
                    _tracker.trackStart(false);
                    // Visibility flips between VISIBLE and INVISIBLE, and the hide timer is
                    // re-enabled when the controls become visible.
                    int vis = (_videoControls.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
                    _videoControls.setVisibility(vis);
                    if (_videoControls.getVisibility() == View.VISIBLE) {
                        _videoControls.setHideTimerEnabled(true);
                    }
                    handled = true;
                } else {
                    if(_videoView.getState() == CustomVideoView.State.PLAYING) {
                        _playDelegate.pause();
                    } else {
                        _playDelegate.play();
                    }
                    handled = true;
                }
            } else {
                _playDelegate.play();
                handled = true;
            }

            return handled;
        }
    };

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);
        // An error cancels any waiting start action so its binding does not wait forever.
        if(_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        // Unload and rewind to 0 happen only if the pause request is accepted.
        if(_playDelegate.pause()) {
            unload();
            _videoView.seekTo(0, false);
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void onPlayStateChange(Playing playing) {
        // Mirrors the video view's own state changes into the play delegate and tracks them as
        // pause or resume at the current progress.
        if(_videoViewModel.model.playInContext) {
            if (playing == Playing.NO) {
                _playDelegate.pause();
                _tracker.trackVideoPause(_videoView.getProgress());
            } else {
                _playDelegate.play();
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }

    // on API 16, invalidate the playing video shortly after the system UI goes fullscreen so it doesn't freeze
    @Override
    public void onWindowSystemUiVisibilityChanged(int visibility) {
        if(Build.VERSION.SDK_INT == 16) {
            if (_videoView != null && _videoView.isPlaying()) {
                // Only the fullscreen bit of the visibility mask matters; other bits are ignored.
                if ((visibility & SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                    // The invalidate is posted with a 400 millisecond delay and runs only while
                    // the video was playing when the flag changed.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
                            _videoView.invalidate();
                        }
                    }, 400);
                }
            }
        }
    }
}
