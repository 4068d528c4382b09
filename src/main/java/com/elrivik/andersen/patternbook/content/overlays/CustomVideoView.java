/*
 * Wraps a MediaPlayer that draws into a child TextureView, so callers can prepare, play, pause,
 * seek and release a video while listeners hear about readiness, progress, completion, errors and
 * play-state changes. The first prepare() adds the TextureView. The player is built only when that
 * view's SurfaceTexture exists, either in onSurfaceTextureAvailable or in a later prepare(). It is
 * prepared asynchronously, and onPrepared then seeks to the saved position, moves to READY and
 * runs any deferred play(). unprepare() saves the position and a frame bitmap before releasing the
 * player, and dispatchDraw paints that bitmap over the TextureView until it is dropped. Measure
 * and layout aspect-fit the TextureView, centred, and audio focus is handled only when the media
 * has an audio track.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {

    /**
     * Lifecycle of the view. UNPREPARED has no player, PREPARING waits for the surface or for
     * onPrepared, READY is prepared but not started, and PLAYING is started. Only setState changes
     * it.
     */
    public enum State {
        UNPREPARED, PREPARING, READY, PLAYING
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mediaPlayer, int what, int extra);
    }

    public interface OnProgressListener {
        void onProgress(int currentPosition);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {
            YES, NO
        }

        /**
         * Called when playback starts or stops.
         */
        void onPlayStateChange(Playing playing);
    }

    /**
     * Non-null only from createMediaPlayer until unprepare(), close() or a failed creation clears it.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * Created by the first prepare() and removed only by close(), so later preparations reuse its
     * existing surface.
     */
    private TextureView _textureView = null;
    /**
     * Surface handed to the current player; released when replaced or in close().
     */
    private Surface _surface = null;

    @Inject
    SignalFactory _signalFactory;
    /**
     * Dispatched with this view just before each new MediaPlayer is built, and exposed within the
     * package through getCreatingMediaPlayerSignal.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    @Inject
    MediaUtils _mediaUtils;

    /**
     * Read only when a player is built, so a change takes effect at the next preparation. It also
     * tags the log lines.
     */
    private Uri _dataUri = null;
    /**
     * Only stored and returned by getDisplayedVideoSize; measure and layout use the measured size
     * instead.
     */
    private Dimension _size = null;

    private State _state = null;
    /**
     * Last known position in milliseconds. updateProgress saves it, seekTo sets it, and onPrepared
     * applies it to the new player, so an unprepare/prepare cycle resumes where it stopped.
     */
    private int _seekProgress = 0;
    // Set to true when someone calls play on a view before it reaches the prepared state.
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    /**
     * Cached from the first prepared player and never reset in this class, so later preparations
     * reuse it.
     */
    private Dimension _videoDimensions = null;
    /**
     * Last duration read from a prepared player. It stays 0 until getDuration is called while
     * prepared.
     */
    private int _videoDuration = 0;

    /**
     * This optional {@link Bitmap} is drawn over this view's {@link TextureView} to display a still image (a snapshot of
     * the current frame of video) while the actual {@link MediaPlayer} is released or re-created.
     */
    private Bitmap _screenshot = null;

    /**
     * Used temporarily in {@link #dispatchDraw(Canvas)}.
     */
    private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);

    /**
     * Plain ArrayLists iterated directly during dispatch, so a listener must not add or remove
     * listeners from inside its callback.
     */
    private final List<OnReadyListener> _readyListeners;
    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;

    /**
     * Reports progress, and through sendProgressUpdate reposts itself every 300 ms while PLAYING.
     */
    private Runnable _progressUpdate = new Runnable() {
        @Override
        public void run() {
            sendProgressUpdate();

        }
    };

    /**
     * Set to true in onPrepared when an audio track is found, or always on API 15 and lower. No
     * code here sets it back to false.
     */
    private boolean _shouldRequestAudioFocus;
    /**
     * Records whether requestAudioFocus was granted, so play() asks only once and pause() clears
     * it only after a granted abandon.
     */
    private boolean _hasDeviceAudioFocus = false;
    private final AudioManager _audioManager;

    /**
     * A duckable transient loss lowers volume to 0.2 and a gain restores 1.0. Both other kinds of
     * loss go through pause(), which also abandons focus.
     */
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO,
                        "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
                if (_mediaPlayer != null) {
                    _mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO,
                        "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s",
                        _dataUri);
                if (_mediaPlayer != null) {
                    _mediaPlayer.setVolume(0.2f, 0.2f);
                }
                break;
            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
                break;
            }

        }
    };

    /**
     * Injection must run first, because the signal and the AudioManager are taken from the
     * injected fields right after it.
     */
    public CustomVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(CustomVideoView.this);

        _creatingMediaPlayerSignal = _signalFactory.createSignal();

        _audioManager = _mediaUtils.getAudioManager();

        // _state is still null here, so this transition stores UNPREPARED without notifying
        // anyone, which matters because the listener lists are not yet created.
        setState(State.UNPREPARED);

        _dataUri = Uri.parse("");
        _size = Dimension.NULL;

        _readyListeners = new ArrayList<>();
        _finishedListeners = new ArrayList<>();
        _progressListeners = new ArrayList<>();
        _errorListeners = new ArrayList<>();
        _playStateChangeListeners = new ArrayList<>();

        // Disables click sound effects for this view.
        setSoundEffectsEnabled(false);
    }

    /**
     * Prepares the video by creating the underlying MediaPlayer.
     */
    public void prepare() {

        // Does nothing unless UNPREPARED, so repeated calls while preparing or prepared are
        // ignored.
        if (_state == State.UNPREPARED) {

            setState(State.PREPARING);

            // The first preparation only adds the TextureView, and the player is built later in
            // onSurfaceTextureAvailable. Afterwards the surface is reused directly;
            // createMediaPlayer returns without building if it is null.
            if (_textureView == null) {
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                _textureView = new TextureView(getContext());
                _textureView.setLayoutParams(layoutParams);
                _textureView.setSurfaceTextureListener(CustomVideoView.this);

                // Applies a near-identity horizontal scale to the TextureView as a rendering workaround.
                _textureView.setScaleX(1.00001f);

                addView(_textureView);

            } else {
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }

    /**
     * Unprepares the video by releasing the underlying MediaPlayer.
     */
    public void unprepare() {
        // Saves the live position into _seekProgress and notifies progress listeners while the
        // player still exists, so the next onPrepared can seek back to it.
        updateProgress();

        if (_state == State.PLAYING) {
            pause();
        }

        if (_mediaPlayer != null) {

            // A snapshot is taken only above API 17 and when the surface is available. A getBitmap
            // failure is logged and leaves no snapshot.
            if (Build.VERSION.SDK_INT > 17) {
                /**
                 * Keep a snapshot of the TextureView's current frame so this CustomVideoView can draw it
                 * instead of the TextureView while the MediaPlayer is released.
                 */
                if (_textureView.isAvailable()) {
                    try {
                        _screenshot = _textureView.getBitmap();
                    } catch (Throwable e) {
                        DpsLog.e(DpsLogCategory.VIDEO, e,
                                "Failed to generate a video snapshot. This may result in a black screen.");
                    }
                }
            }

            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        // A playing view was paused above, which notified play-state listeners with NO.
        setState(State.UNPREPARED);
    }

    /**
     * Cleans up resources.
     */
    public void close() {
        if (_state == State.PLAYING) {
            pause();
        }

        if (_mediaPlayer != null) {
            if (_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }

        if (_surface != null) {
            _surface.release();
            _surface = null;
        }

        // Recycling frees the bitmap pixels; dispatchDraw draws only a non-null snapshot.
        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }

        // Without the TextureView, the next prepare() builds a new one and waits for its surface
        // again.
        if (_textureView != null) {
            _textureView.setKeepScreenOn(false);

            removeView(_textureView);
            _textureView = null;
        }

        setState(State.UNPREPARED);
    }

    /**
     * While unprepared, it records the request in _needsPlayOnPrepared and starts preparation if
     * none is running, and onPrepared calls play() again later. While prepared, it drops the
     * snapshot, takes audio focus if needed, starts the player and enters PLAYING.
     */
    public void play() {

        if (!isPrepared()) {
            _needsPlayOnPrepared.set(true);

            // Already PREPARING: onPrepared will honour the flag.
            if (_state != State.UNPREPARED) {
                return;
            }

            prepare();

        } else {
            // Returning early here skips the focus request and avoids scheduling a second progress
            // loop.
            if (_state == State.PLAYING) {
                return;
            }

            // Drop the snapshot taken in unprepare() now that playback resumes.
            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            // Focus is requested only when the media has audio and focus isn't already held. A
            // refusal is logged and playback still starts, and the volume is reset to full in case
            // an earlier duck left it at 0.2.
            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
                int audioFocusResult = _audioManager.requestAudioFocus(_onAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
                }
                _mediaPlayer.setVolume(1.0f,1.0f);
            } else {
                DpsLog.i(DpsLogCategory.AUDIO,
                        "Audio focus NOT requested. " +
                        "Either we already have audio focus (%s) or the video does not have an audio track (%s). %s",
                        _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
            }

            _mediaPlayer.start();
            setState(State.PLAYING);
        }

        // Also reached on the unprepared path, where prepare() has just created the TextureView,
        // unless its player failed to be created and the view returned to UNPREPARED.
        if (_state != State.UNPREPARED) {
            _textureView.setKeepScreenOn(true);
        }

        postDelayed(_progressUpdate, 300);
    }

    /**
     * Clears any pending deferred play so onPrepared won't start playback. Only a PLAYING player
     * is paused and moved to READY, but focus is abandoned whenever the media has audio, even if
     * nothing was playing.
     */
    public void pause() {

        _needsPlayOnPrepared.set(false);

        if (_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }

        if (_shouldRequestAudioFocus) {
            int audioFocusResponse = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);

            if (_hasDeviceAudioFocus) {
                switch (audioFocusResponse) {
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
                    _hasDeviceAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
                    break;
                default:
                    DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s",
                            audioFocusResponse, _dataUri);
                    break;

                }
            }
        }
    }

    /**
     * Always stores the target position. While unprepared, it only starts preparation, and only
     * when play is true and nothing is preparing; onPrepared then seeks to the stored value. While
     * prepared, it seeks directly and posts an immediate progress update.
     */
    public void seekTo(final int progress, final boolean play) {

        _seekProgress = progress;

        if (!isPrepared()) {
            if (_state == State.UNPREPARED) {
                if (play) {
                    prepare();
                }
            }
        } else {
            _mediaPlayer.seekTo(progress);
            post(_progressUpdate);
        }
    }

    public void addOnReadyListener(final OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void addOnFinishedListener(final OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void addOnProgressListener(final OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public void addOnErrorListener(final OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void addOnPlayStateChangeListener(final OnPlayStateChangeListener listener) {
        _playStateChangeListeners.add(listener);
    }

    public void removeOnReadyListener(final OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void removeOnProgressListener(final OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void removeOnPlayStateChangeListener(final OnPlayStateChangeListener listener) {
        _playStateChangeListeners.remove(listener);
    }

    /**
     * Live position while prepared, otherwise the last stored or requested position.
     */
    public int getProgress() {
        return (isPrepared() && _mediaPlayer != null) ? _mediaPlayer.getCurrentPosition() : _seekProgress;
    }

    public Uri getDataUri() {
        return _dataUri;
    }

    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    public State getState() {
        return _state;
    }

    /**
     * Refreshes the cached duration only while prepared.
     */
    public int getDuration() {
        if (isPrepared()) {
            _videoDuration = _mediaPlayer.getDuration();
        }

        return _videoDuration;
    }

    public void setDataUri(final Uri dataUri) {
        _dataUri = dataUri;
    }

    public void setSize(final Dimension windowSize) {
        _size = windowSize;
    }

    /**
     * @return true if the underlying MediaPlayer is prepared.
     */
    public boolean isPrepared() {
        // Prepared means READY or PLAYING.
        return (_state != State.UNPREPARED && _state != State.PREPARING);
    }

    /**
     * @return true if the video is playing or will start playing once it is prepared.
     */
    public boolean isPlaying() {
        return (_state == State.PLAYING || _needsPlayOnPrepared.get());
    }

    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    /**
     * The loop stops by itself once the state leaves PLAYING, and a new play() restarts it.
     */
    private void sendProgressUpdate() {

        updateProgress();

        // Keep posting progress updates only while playing.
        if (_state == State.PLAYING) {
            postDelayed(_progressUpdate, 300);
        }
    }

    private void updateProgress() {
        // Stored before notifying, so getProgress keeps returning this value once the player is
        // released.
        _seekProgress = getProgress();

        for (final OnProgressListener listener : _progressListeners) {
            listener.onProgress(_seekProgress);
        }
    }

    /**
     * Ignored if the view was unprepared while the asynchronous preparation ran. Otherwise it
     * drops any snapshot, seeks, detects audio, moves to READY, notifies ready listeners, and then
     * either runs the deferred play() or, on API 21+, starts and immediately pauses the player.
     */
    @Override
    @SuppressLint("NewApi")
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (_state == State.UNPREPARED) {
            // Return before seeking so we don't restart progress updates.
            return;
        }

        boolean wasScreenshotRecycled = false;

        if (_mediaPlayer != mediaPlayer) {
            // TODO: [V1] Add logs or assertions to confirm that these _mediaPlayer refs are the same
        }

        // Remove the screenshot if it was created. A screenshot is only generated when the MediaPlayer is
        // released; if we don't remove it, the view will continue to be covered with the old screenshot.
        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
            wasScreenshotRecycled = true;
        }

        // The seek comes before READY, so a deferred play() starts from the saved position. For a
        // first preparation that is 0 unless seekTo set it.
        _mediaPlayer.seekTo(_seekProgress);
        post(_progressUpdate);

        // If a screenshot was shown, refresh the TextureView so it will display the next frame of video.
        if (wasScreenshotRecycled && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, toggling visibility forces the TextureView to redraw once the
            // snapshot is gone.
            _textureView.setVisibility(INVISIBLE);
            _textureView.setVisibility(VISIBLE);
        }

        // getTrackInfo needs API 16. Any audio track turns on focus handling in play() and
        // pause().
        if (Build.VERSION.SDK_INT > 15) {
            final MediaPlayer.TrackInfo[] trackInfo = _mediaPlayer.getTrackInfo();
            for (final MediaPlayer.TrackInfo info : trackInfo) {
                if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    _shouldRequestAudioFocus = true;
                    break;
                }
            }
        } else {
            // No simple check for audio track exists, so assume audio exists.
            _shouldRequestAudioFocus = true;
        }

        // Must be set before play() runs below, because play() checks isPrepared().
        setState(State.READY);

        for (final OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }

        // getAndSet clears the flag so the deferred play runs once.
        if (_needsPlayOnPrepared.getAndSet(false)) {
            play();
        } else if (_state != State.PLAYING) {
            if (Build.VERSION.SDK_INT >= 21) {

                /**
                 * Starting and immediately pausing the MediaPlayer here is intentional.
                 */

                _mediaPlayer.start();
                _mediaPlayer.pause();
            }
        }

        // If removing the screenshot resulted in a display size change, we must request a layout now.
        requestLayout();
    }

    /**
     * Forwards to every error listener and returns true to mark the error handled, so MediaPlayer
     * does not follow it with onCompletion. The state is left unchanged.
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {

        for (final OnErrorListener listener : _errorListeners) {
            listener.onError(mediaPlayer, what, extra);
        }

        return true;
    }

    /**
     * A prepared view returns to READY, notifying play-state listeners with NO if it was playing.
     * Finished listeners are notified in every case, and the progress loop stops on its next tick.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (isPrepared()) {
            setState(State.READY);
        }

        for (final OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    /**
     * Fires once the TextureView added by prepare() has a surface, completing the deferred player
     * creation.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        createMediaPlayer(surfaceTexture);
    }

    /**
     * Returns early when the view was unprepared meanwhile or there is no surface. Any exception
     * is logged and reported to error listeners, and the view returns to UNPREPARED.
     */
    private void createMediaPlayer(final SurfaceTexture surfaceTexture) {
        try {

            if (_state == State.UNPREPARED || surfaceTexture == null) {
                return;
            }

            // TODO: [V1] Make sure this is always on the main thread.
            _creatingMediaPlayerSignal.dispatch(CustomVideoView.this);

            _mediaPlayer = new MediaPlayer();

            _mediaPlayer.setOnCompletionListener(CustomVideoView.this);
            _mediaPlayer.setOnErrorListener(CustomVideoView.this);
            // All three callbacks are registered before prepareAsync, so onPrepared cannot arrive
            // unobserved.
            _mediaPlayer.setOnPreparedListener(CustomVideoView.this);

            _mediaPlayer.setDataSource(getContext(), _dataUri);

            // Render the video onto the TextureView's surface.
            if (_surface != null) {
                _surface.release();
            }
            _surface = new Surface(surfaceTexture);
            _mediaPlayer.setSurface(_surface);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            final MediaPlayer failedPlayer = _mediaPlayer;
            _mediaPlayer = null;
            setState(State.UNPREPARED);
            onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            if (failedPlayer != null) {
                failedPlayer.release();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // On older devices, toggle visibility to force the TextureView to redraw after a size change.
        if (_textureView != null && Build.VERSION.SDK_INT < 17) {
            if (_textureView.getVisibility() == VISIBLE) {
                _textureView.setVisibility(INVISIBLE);
                _textureView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Returning false tells the TextureView not to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * The only place the state changes. Listeners are told YES on entering PLAYING and NO on
     * leaving it before the field updates, so getState() inside a callback still returns the old
     * state.
     */
    private void setState(final State state) {
        if (_state != state) {
            if (state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            } else if (_state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }

            _state = state;
        }
    }

    private void notifyOfPlayStateChange(final OnPlayStateChangeListener.Playing playing) {
        for (final OnPlayStateChangeListener listener : _playStateChangeListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    /**
     * Returns a {@link Dimension} containing the scaled width and height ONLY IF the underlying {@link MediaPlayer} has been
     * prepared and the CustomVideoView actually has a non-zero MeasuredWidth/MeasuredHeight.
     */
    private Dimension getScaledVideoDimensions() {
        // Aspect-fit example: a 1920x1080 video in a 1000x1000 view gives scale = min(1000/1920,
        // 1000/1080) ≈ 0.5208, which rounds to 1000x563.
        if (_videoDimensions == null && isPrepared()) {
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }

        if (_videoDimensions != null) {
            // Must cast to float in order to maintain correct decimal values.
            // Otherwise the picture looks skewed after it is aspect-fit.
            final float measuredWidth = (float) getMeasuredWidth();
            final float measuredHeight = (float) getMeasuredHeight();

            // The measured size may still be zero.
            if (measuredWidth > 0 && measuredHeight > 0) {
                final float scale = Math.min(measuredWidth / (float) _videoDimensions.width, measuredHeight
                        / (float) _videoDimensions.height);

                final int newWidth = Math.round(scale * (float) _videoDimensions.width);
                final int newHeight = Math.round(scale * (float) _videoDimensions.height);

                return new Dimension(newWidth, newHeight);
            }
        }

        return null;
    }

    /**
     * This view always takes the full sizes from the specs, whatever their mode, and the
     * TextureView gets the fitted size once it is known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (_textureView != null)
        {
            final Dimension scaledDimensions = getScaledVideoDimensions();

            // Occurs if the video data source isn't yet valid, but
            // a measurement occurs (such as during a device rotation).
            if (scaledDimensions == null) {
                _textureView.measure(width, height);
            } else {
                _textureView.measure(scaledDimensions.width, scaledDimensions.height);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (_textureView != null) {
            final Dimension scaledDimensions = getScaledVideoDimensions();

            if (scaledDimensions == null) {
                // Fills the whole view while the video size is still unknown.
                _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            } else {
                // Centres the fitted TextureView. For a 1000x1000 view and a 1000x563 video, left
                // = 0 and top = (1000 - 563) / 2 = 218.
                final int leftPadding = Math.round((getMeasuredWidth() - scaledDimensions.width) / 2);
                final int topPadding = Math.round((getMeasuredHeight() - scaledDimensions.height) / 2);

                _textureView.layout(leftPadding, topPadding, scaledDimensions.width + leftPadding, scaledDimensions.height
                        + topPadding);
            }
        }
    }

    /**
     * Draws the video snapshot, if any, over the TextureView.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the snapshot lands on top of the TextureView.
        super.dispatchDraw(canvas);

        if (_screenshot != null) {
            final int measuredWidth = getMeasuredWidth();
            final int measuredHeight = getMeasuredHeight();
            final Dimension scaledDimensions = getScaledVideoDimensions();

            if (scaledDimensions == null) {
                // Uses the same centred rectangle as onLayout so the snapshot lines up with the
                // video frame, and the bitmap is scaled to fill that rectangle.
                _screenshotCanvasRect.set(0, 0, measuredWidth, measuredHeight);
            } else {
                final int leftPadding = Math.round((measuredWidth - scaledDimensions.width) / 2);
                final int topPadding = Math.round((measuredHeight - scaledDimensions.height) / 2);
                _screenshotCanvasRect.set(leftPadding, topPadding, scaledDimensions.width + leftPadding, scaledDimensions.height
                        + topPadding);
            }

            // Draw the screenshot
            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }
}
