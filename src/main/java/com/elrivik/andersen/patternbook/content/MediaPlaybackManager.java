/*
 * Tracks at most one foreground playable (the focus content) and one background audio playable,
 * pausing and releasing whichever is replaced when a new one is set. Background audio is mirrored
 * to a notification service and a RemoteControlClient through MediaUtils, and a play-state
 * listener on the current background playable keeps them in step. As a BroadcastReceiver it pauses
 * audio when output becomes noisy and turns media button releases into background-audio service
 * actions. A handler on the activity-paused signal pauses and releases foreground content when a
 * FolioActivity pauses.
 */
package com.elrivik.andersen.patternbook.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.delegates.IPlayable;
import com.elrivik.andersen.patternbook.content.overlays.AudioPlayable;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.AudioOverlay;
import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {

    @Inject
    MediaUtils _mediaUtils;

    /**
     * Static, so the background playable is shared by every instance. The listener and
     * stopBackgroundAudio compare against it by identity.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;
    private IPlayableContent _foregroundPlayable = null;

    /**
     * Non-null only while a background playable is set: it is created in
     * setBackgroundAudioPlayable and unregistered when that playable is cleared.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState newState) {
            // Only callbacks from the current background playable count. Any state other than
            // PLAYING is shown as paused on the remote control.
            if (_backgroundAudioPlayable == playable) {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
                if (_backgroundAudioRemoteControlClient != null) {
                    _backgroundAudioRemoteControlClient.setPlaybackState(newState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    @Inject
    public MediaPlaybackManager() {
        // Injects itself only when an application exists. _activityPausedHandler is a field
        // initializer, so it is already built here even though it is declared below the
        // constructor.
        if (MainApplication.getApplication() != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null) {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    public void setFocusContent(IPlayableContent focusContent) {
        // Setting the same content does nothing. A non-null new focus also stops background audio,
        // while clearing focus (null) stops only the old foreground playable.
        if (_foregroundPlayable != focusContent) {
            stopPlayables(focusContent != null, true);
            _foregroundPlayable = focusContent;
        }
    }

    public void setBackgroundAudioPlayable(AudioPlayable backgroundAudioPlayable) {
        if (_backgroundAudioPlayable != backgroundAudioPlayable) {
            // The old background playable is always stopped. The foreground is stopped only when a
            // non-null background playable replaces it.
            stopPlayables(true, backgroundAudioPlayable != null);
            if (_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = backgroundAudioPlayable;
            if (_backgroundAudioPlayable != null) {
                // The listener moves to the new playable and is called once with its current
                // state, so the notification reflects it right away.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs even when the playable is unchanged, so each call re-registers the client, replaces
        // all metadata (editMetadata(true) starts empty) and sets the state to playing.
        if (_backgroundAudioPlayable != null) {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
            String subTitle = _backgroundAudioPlayable.getDisplaySubtext();

            _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subTitle)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subTitle)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subTitle)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
                    .apply();

            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else if (_backgroundAudioRemoteControlClient != null) {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    /**
     * Each handled playable is paused before it is released. Only the foreground reference is
     * cleared, because callers either keep or reassign the background one.
     */
    private void stopPlayables(boolean handleBackground, boolean handleForeground) {
        if (_backgroundAudioPlayable != null && handleBackground) {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && handleForeground) {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent() {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }

    /**
     * Resets rather than pauses the foreground playable before releasing it. Background audio is
     * left untouched.
     */
    public void onFocusArticleChanged() {
        if (_foregroundPlayable != null) {
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The key event extra is read for every intent but is only used for media-button intents.
        final KeyEvent intentKey = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // On a noisy event only audio foreground content is paused; other playable types keep
            // their state.
            if (_foregroundPlayable instanceof AudioPlayable) {
                IPlayable audioPlayer = _foregroundPlayable.getPlayDelegate();
                AudioOverlay overlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();

                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", overlay.id);
                audioPlayer.pause();
            }
            if (_backgroundAudioPlayable != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // Reacting only to ACTION_UP sends one service action per press, instead of one for
            // the down event and one for the up event.
            if (_backgroundAudioPlayable != null && intentKey.getAction() == KeyEvent.ACTION_UP) {
                String mediaEvent = null;
                switch (intentKey.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        mediaEvent = "TOGGLE_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        mediaEvent = "STOP_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        mediaEvent = "PLAY_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        mediaEvent = "PAUSE_BACKGROUND_AUDIO";
                        break;
                }

                // Key codes outside the switch leave mediaEvent null, so nothing is sent.
                if (mediaEvent != null) {
                    _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, mediaEvent);
                }
            }
        }
    }

    public void informOfArchive(Folio folio) {
        stopBackgroundAudio(folio);
    }

    public void informOfDownloadCancellation(Folio folio) {
        stopBackgroundAudio(folio);
    }

    private void stopBackgroundAudio(Folio folio) {
        // Only background audio belonging to the given folio is stopped. It goes through the
        // service with a stop action rather than pausing the delegate here.
        if (_backgroundAudioPlayable != null && _backgroundAudioPlayable.getArticle().getFolio() == folio) {
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
        }
    }

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity t) {
            // The reference survives a plain pause but is dropped when the FolioActivity is
            // finishing. The playable is released either way.
            if (t instanceof FolioActivity && _foregroundPlayable != null) {
                _foregroundPlayable.getPlayDelegate().pause();
                _foregroundPlayable.getPlayDelegate().release();
                if (t.isFinishing()) {
                    _foregroundPlayable = null;
                }
            }
        }
    };
}
