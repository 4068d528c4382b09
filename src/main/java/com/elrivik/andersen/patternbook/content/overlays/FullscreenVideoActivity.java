/*
 * Shows one video overlay full screen and writes its position and playing state back to the shared
 * view model, so the in-page view can continue from the same point. onCreate takes the fullscreen
 * overlay from the folio view model and wires up the video view, the controls and the signal
 * handlers. onResume prepares the video, and the view then calls onReady, which seeks to the saved
 * time and may start playback. onPause stores progress and playing state without dispatching them
 * and unprepares the video. onDestroy, when finishing, dispatches that state to listeners, and the
 * overlay's tracker records each start, pause, resume and stop along the way.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.analytics.overlays.VideoOverlayTracker;
import com.elrivik.andersen.patternbook.content.delegates.IPlayable;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.VideoOverlay;
import com.elrivik.andersen.patternbook.folioview.model.ContentViewModel;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.folioview.model.VideoOverlayViewModel;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener
{
	/**
	 * Read once in the constructor; it decides whether the controls are moved above the soft
	 * navigation bar.
	 */
	private final boolean _immersiveModeEnabled;

	@Inject
	FolioViewModel _folioViewModel;

	@Inject
	DeviceUtils _deviceUtils;

	private VideoOverlayViewModel _videoViewModel;
	private CustomVideoView _videoView = null;
	private FullscreenCustomVideoControls _videoControls = null;
	/**
	 * Playback starts on its own only at the first onReady; later readies after a pause/resume
	 * cycle start it only if the view model says it was playing.
	 */
	private boolean _isFirstTimeBeingReady = true;
	/**
	 * Set on every resume so the first manual play afterwards also records a start; onReady clears
	 * it when it starts playback itself, so the start is not recorded twice.
	 */
	private boolean _needsAnalyticsStartEvent = false;
	private VideoOverlayTracker _tracker;

	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void value)
		{
			FullscreenVideoActivity.this.finish();
		}
	};

	/**
	 * Closes the video view and this activity once the shared view model reports it is no longer
	 * playing, unless this activity's own video view made that change.
	 */
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object sender)
		{
			if (sender != _videoView && !_videoViewModel.isPlaying())
			{
				_videoView.close();
				FullscreenVideoActivity.this.finish();
			}
		}
	};

	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>()
	{
		@Override
		public void onDispatch(IPlayable.PlayState value)
		{

			// Only PLAYING and PAUSED are expected from the toggle; any other state throws.
			if (value == IPlayable.PlayState.PLAYING)
			{

				if (_needsAnalyticsStartEvent)
				{
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}

				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			}
			else if (value == IPlayable.PlayState.PAUSED)
			{
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			}
			else
			{
				throw new IllegalArgumentException("Unexpected play state: " + value);
			}
		}
	};

	public FullscreenVideoActivity()
	{
		// Injection must run before the next line, which reads the injected DeviceUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fullscreen overlay must be set on the folio view model before this activity starts;
		// without it onCreate throws.
		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();

		if (_videoViewModel == null)
		{
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = _videoViewModel.getTracker();

		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		VideoOverlay videoOverlay = _videoViewModel.model;

		setContentView(R.layout.video_fullscreen);

		_videoView = (CustomVideoView) findViewById(R.id.activity_video_fullscreen_videoview);
		_videoView.setDataUri(videoOverlay.uri);
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		// Taps show or hide the controls only when the overlay allows pausing; otherwise the
		// controls stay hidden.
		_videoView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (_videoViewModel.model.allowPause)
				{
					toggleControlVisibility();
				}
			}
		});

		_videoControls = (FullscreenCustomVideoControls) findViewById(R.id.activity_video_fullscreen_customvideocontrols);
		_videoControls.setCustomVideoView(_videoView);
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// A seek time equal to the recorded finished time means the video was left at its end, so
		// the view model is reset instead of reopening at that point.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
		{
			_videoViewModel.reset();
		}
	}

	@Override
	public void onReady()
	{
		// Runs once the video is ready and again on every configuration change, because the real
		// display size changes with rotation.
		adjustVideoControlsPositionInImmersiveMode();

		final int seekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// Start the video if it was already playing, or if this is the first time it becomes ready
		// and the overlay does not play in context.
		if (_videoViewModel.isPlaying() || (_isFirstTimeBeingReady && !_videoViewModel.model.playInContext))
		{
			// Playback starts here, so the next manual play must not record another start.
			_needsAnalyticsStartEvent = false;

			// An overlay that does not play in context records a start here; one that plays in
			// context is recorded as a resume instead.
			if (!_videoViewModel.model.playInContext)
			{
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
			else
			{
				_tracker.trackVideoResume(_videoView.getProgress());
			}

			_videoView.play();
		}
		// Cleared whichever branch ran, so later readies after a pause do not start playback on
		// their own.
		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		adjustVideoControlsPositionInImmersiveMode();
	}

	@Override
	public void onFinishedPlaying()
	{
		// Also reached from onError, so a playback error is recorded as a stop and closes the
		// activity as well.
		_tracker.trackVideoStop(_videoView.getProgress());

		// The end position is kept so onCreate can recognise a video that was left at its end.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();
		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Progress is only read once the view is prepared; an unprepared view leaves the stored
		// state untouched.
		if (_videoView.isPrepared())
		{
			// DispatchChange.NO keeps listeners quiet during a pause; onDestroy dispatches the
			// final values when the activity closes.
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

			// On rotation or close the real playing state is kept, so playback carries on after
			// recreation or back on the page. When the activity only goes to the background, the
			// state is stored as not playing.
			if (isChangingConfigurations() || isFinishing())
			{
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
			}
			else
			{
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			}
		}

		if (_videoView.getState() == CustomVideoView.State.PLAYING)
		{
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}

		_videoView.unprepare();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_needsAnalyticsStartEvent = true;
		_videoView.prepare();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Only a real close publishes the state; a destroy caused by rotation leaves it for the
		// recreated activity.
		if (isFinishing())
		{
			// Sets the values stored in onPause again, this time with DispatchChange.YES, so
			// listeners receive the final playing state and seek time once.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

			if (!_videoViewModel.model.playInContext)
			{
				_tracker.trackVideoStop(_videoView.getProgress());
			}
		}

		// Runs on every destroy, including rotation, so each activity instance releases its own
		// video view and stops following the shared playing state.
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
		_videoView.close();
	}

	public void finish()
	{
		super.finish();

		// Disable the closing animation when the video goes to non-fullscreen mode
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A new intent restarts the activity so onCreate reads the fullscreen overlay from the
		// view model again.
		recreate();
	}

	@Override
	public void onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The touch is handled normally first, and its result is returned unchanged.
		boolean enableHideTimer = super.dispatchTouchEvent(ev);

		// While a finger is down on visible controls, the hide timer is paused; it restarts when
		// the finger lifts, so the controls do not vanish mid-drag.
		if (_videoControls.getVisibility() == View.VISIBLE)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				_videoControls.setHideTimerEnabled(false);
			}
			else if (ev.getAction() == MotionEvent.ACTION_UP)
			{
				_videoControls.setHideTimerEnabled(true);
			}
		}

		return enableHideTimer;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Records a stop when the activity goes to the background; rotations skip it, and a close
		// is recorded in onDestroy.
		if (!isChangingConfigurations() && !isFinishing())
		{
			_tracker.trackVideoStop(_videoView.getProgress());
		}
	}

	private void toggleControlVisibility()
	{
		_tracker.trackStart(false);

		// Hiding turns the timer off first so it cannot fire on hidden controls; showing turns it
		// on after the controls are visible, so they hide again by themselves.
		if (_videoControls.getVisibility() == View.VISIBLE)
		{
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		}
		else
		{
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}

	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode()
	{
		if (_immersiveModeEnabled)
		{
			Point windowSize = new Point();
			// getRealSize includes the area behind the soft navigation bar, which is why the bar's
			// height is subtracted below.
			getWindowManager().getDefaultDisplay().getRealSize(windowSize);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, _videoControls.getHeight());
			// Places the controls just above the navigation bar: a real height of 1920, controls
			// 120 high and a 144 bar give a top margin of 1656. The new params carry no layout
			// rules.
			lp.topMargin = windowSize.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();
			_videoControls.setLayoutParams(lp);
		}
	}
}
