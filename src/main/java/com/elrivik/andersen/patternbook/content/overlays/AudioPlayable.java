/*
 * Plays one audio overlay through a MediaPlayer that is created on demand, and exposes that
 * control as an IPlayable delegate. Each delegate method first lets ContentPlayDelegate accept or
 * refuse the request and update its state, then acts on the player. Every method except
 * changeVolume throws off the main thread. The first accepted play builds the player and prepares
 * it asynchronously; onPrepared then seeks to the saved position and starts only if the delegate
 * is still PLAYING. Audio focus callbacks, overlay actions, completion and the progress runnable
 * all route back through the delegate, so its state and the player stay in step.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker;
import com.elrivik.andersen.patternbook.content.IPlayableContent;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.content.delegates.ContentPlayDelegate;
import com.elrivik.andersen.patternbook.content.delegates.IPlayable;
import com.elrivik.andersen.patternbook.content.overlays.binding.IOverlayActionTarget;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.AudioOverlay;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.OverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.PauseOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.StartOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.StopOverlayAction;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.utils.MediaUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.CalledFromWrongThreadException;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

public class AudioPlayable implements OnAudioFocusChangeListener, OnCompletionListener, OnErrorListener, OnPreparedListener, IPlayableContent, IOverlayActionTarget {

    /**
     * Receives whether audio is playing, plus the position and length in milliseconds as
     * MediaPlayer reports them; both numbers stay 0 until known.
     */
    public interface ProgressListener {
        public void onProgress(boolean isPlaying, int seekProgress, int duration);
    }

    private final IPlayable _playDelegate;

    /**
     * Null whenever no player exists: before the first play, and after a release, an accepted
     * reset or a failed setup. The delegate methods test it before touching the player.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * Saved position in milliseconds. Release keeps the last position so a later play resumes
     * there, while reset sets it to 0 so the next play starts from the beginning.
     */
    private int _seekProgress = 0;
    private int _duration = 0;

    /**
     * Set only when requestAudioFocus is granted, so abandonFocus returns focus at most once.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * Set only in onPrepared and cleared whenever the player is dropped. Start, setVolume and
     * progress polling wait for it because prepareAsync returns before the player is usable.
     */
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null;

    /**
     * Milliseconds between progress reports while playing; onPrepared may lower it from 314 but
     * never raises it.
     */
    private int _progressUpdateInterval = 314;
    private final int _pauseAssetCount;
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final Article _article;
    private final AudioOverlay _audioOverlay;

    public AudioPlayable(Article article, AudioOverlay audioOverlay, int pauseAssetCount, OverlayTracker tracker, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaPlaybackManager) {
        _pauseAssetCount = pauseAssetCount;
        _tracker = tracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _article = article;
        _audioOverlay = audioOverlay;

        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {

                // Throws rather than posting to the main thread, so callers must already be on it;
                // pause, release and reset follow the same rule.
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                // The base class decides whether the request is accepted, and the player is
                // touched only when it returns true.
                boolean didPlay = super.play();

                if (didPlay) {

                    _tracker.trackStart(false);

                    if (_mediaPlayer == null) {
                        try {
                            DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);

                            // Registers with the playback manager either as the background
                            // playable, which the notification service reads back, or as the
                            // focused content.
                            if (_audioOverlay.continuePlayingInBackground) {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                            }

                            // Listeners are set before prepareAsync so that onPrepared and onError
                            // cannot be missed, and the data source and stream type are set before
                            // preparing starts.
                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            //This executes on main thread. If setup fails, the player is reset and released.
                            _mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);

                            // On any setup failure, reset zeroes the position and release clears
                            // the delegate, and between them the half-built player is dropped.
                            reset();
                            release();
                        }
                    } else {

                        // A player that is still preparing is left alone, because onPrepared
                        // starts it once it sees the delegate in PLAYING.
                        if (_isMediaPlayerPrepared) {
                            if (!_mediaPlayer.isPlaying()) {
                                gainFocusAndStartPlaying();
                            }
                        }
                    }
                }

                return didPlay;
            }

            @Override
            public boolean pause() {

                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }

                boolean didPause = super.pause();

                if (didPause) {

                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }

                    // The stop is tracked whenever the pause is accepted, even if there is no
                    // player or it was already paused.
                    _tracker.trackStop();
                }

                return didPause;
            }

            @Override
            public void release() {

                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                super.release();

                if (_mediaPlayer != null) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

                    // The listener hears the position saved before this release; the current
                    // position is captured only afterwards.
                    if (_progressListener != null) {
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }

                    // Saving the position before releasing lets the next play, which builds a new
                    // player, seek back here in onPrepared.
                    _seekProgress = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.release();
                    _mediaPlayer = null;

                    _isMediaPlayerPrepared = false;
                    abandonFocus();
                }
            }

            @Override
            public boolean reset() {

                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

                // The position is zeroed and reported before the base check, so this happens even
                // when the reset is refused.
                _seekProgress = 0;

                if (_progressListener != null) {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }

                boolean didReset = super.reset();

                if (didReset) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.release();
                        _mediaPlayer = null;

                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }
                }

                return didReset;
            }

            @Override
            public boolean changeVolume(float volume) {

                boolean didChangeVolume = super.changeVolume(volume);

                if (didChangeVolume) {

                    // Before preparation the volume is only held by the delegate; onPrepared
                    // applies it later through getVolume.
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(volume, volume);
                    }

                    didChangeVolume = true;
                }

                return didChangeVolume;
            }
        };
    }

    /**
     * Posting the progress runnable at once gives a new listener an immediate report, even when
     * nothing is playing.
     */
    public void setProgressListener(ProgressListener progressListener) {
        _progressListener = progressListener;

        if (_progressListener != null) {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    public Article getArticle() {
        return _article;
    }

    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);

        // Requests focus for the music stream with a lasting gain; later changes arrive in
        // onAudioFocusChange on this object.
        int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();

            if (_progressListener != null) {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }

        } else {
            // When focus is refused, the delegate is paused so its state does not stay PLAYING
            // while the player is silent.
            _playDelegate.pause();
        }
    }

    private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Falls back to the overlay id when the article title is null or blank, and trims whichever
     * value is used.
     */
    public String getDisplayTitle() {

        String displayTitle = _article.getTitle();
        if (displayTitle == null || displayTitle.trim().isEmpty()) {
            displayTitle = _audioOverlay.id;
        }

        return displayTitle.trim();
    }

    /**
     * Prefers the folio number, then the magazine title if the number is null or blank. Returns an
     * empty string rather than null when there is no folio or neither value exists.
     */
    public String getDisplaySubtext() {

        String displaySubtext = null;

        Folio folio = _article.getFolio();
        if (folio != null) {
            displaySubtext = folio.getFolioNumber();

            if (displaySubtext == null || displaySubtext.trim().isEmpty()) {
                displaySubtext = folio.getMagazineTitle();
            }
        }

        if (displaySubtext == null) {
            displaySubtext = "";
        }

        return displaySubtext.trim();
    }

    public int getDuration() {
        return _duration;
    }

    public int getProgress() {
        return _seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    /**
     * Reports progress and re-posts itself only while the player is playing, so polling ends by
     * itself after a pause, completion or release.
     */
    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (_progressListener != null) {
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {

                    boolean isPlaying = false;

                    try {
                        // If either call throws, isPlaying stays false, so the last saved position
                        // is reported and the loop ends.
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();

                    } catch (IllegalStateException e) {
                        //Player is in an invalid state; report the last known progress
                    }

                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);

                    if (isPlaying) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                } else {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }

            // Any run that finds no player or a stopped one tracks a stop, including the immediate
            // run from setProgressListener.
            if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
                _tracker.trackStop();
            }
        }
    };

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type triggerType) {

        // Stop is reset followed by release. Reset zeroes the position and, if accepted, drops the
        // player; release then clears the delegate and drops the player itself if reset did not.
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null && _mediaPlayer == mediaPlayer) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);

            _isMediaPlayerPrepared = true;

            _duration = _mediaPlayer.getDuration();

            // Integer example: a 2000 ms clip with 10 pause assets gives 2000 / 10 / 2 = 100 ms,
            // while a 60000 ms clip with 4 gives 7500, capped at 314. The check keeps a zero count
            // from dividing by zero.
            if (_duration > 0 && _pauseAssetCount > 0) {
                _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
            }

            // Restores the saved position: 0 on a first play or after a reset, otherwise the point
            // captured by release.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

            // Only a delegate still in PLAYING starts the player, so a pause or reset that arrived
            // during preparation leaves it idle.
            switch (_playDelegate.getPlayState()) {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
                case PAUSED:
                case RESET:
                default:
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false makes MediaPlayer call onCompletion, which resets and releases this
        // overlay.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null && _mediaPlayer == mediaPlayer) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);

            // Reset then release zeroes the position and drops the player, so a later play starts
            // over with a new player.
            _tracker.trackStop();

            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                // Both volume changes go through the delegate, which stores the value and applies
                // it to the player only once prepared.
                _playDelegate.changeVolume(1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                // A lasting loss pauses and then releases, keeping the position for a later play;
                // a transient loss only pauses and keeps the player.
                _playDelegate.pause();
                _playDelegate.release();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                _playDelegate.changeVolume(0.2f);
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }
}
