/*
 * Runs a foreground service that shows an ongoing notification for the audio playable registered
 * as the background playable with MediaPlaybackManager. Each start command re-reads that playable
 * and rebuilds the notification content with its title, subtext and two buttons; if no playable is
 * registered, the service stops itself. The buttons send TOGGLE and STOP intents back to this
 * service, and other callers can send PLAY, PAUSE or UPDATE actions. All playback changes go
 * through the playable's delegate, and only the UPDATE action refreshes the toggle icon.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.content.delegates.IPlayable;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {

    /**
     * Used with CLASS_NAME to address the notification intents explicitly to this service.
     */
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject OverlayFactory _overlayFactory;

    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;
    /**
     * Last toggle icon chosen by updatePlayState, 0 until then; updatePlayable reapplies it to
     * each rebuilt view.
     */
    private int _toggleIconRes = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // Injection must come first, because the factory and the playback manager used below are
        // injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.playerLayoutNotificationIcon, R.drawable.icon_notification);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.icon_notification_ongoing);

        _builder.setOngoing(true);

        _builder.setContent(_remoteView);

        updatePlayable();
    }

    private void updatePlayable() {

        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

        if (_playable == null) {
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
        } else {

            String displayTitle = _playable.getDisplayTitle();

            // A new RemoteViews built from the same package and layout starts with no earlier
            // actions, so the base icon and the remembered toggle icon are set again.
            _remoteView = new RemoteViews(_remoteView.getPackage(), _remoteView.getLayoutId());
            _remoteView.setImageViewResource(R.id.playerLayoutNotificationIcon, R.drawable.icon_notification);
            if (_toggleIconRes != 0) {
                _remoteView.setImageViewResource(R.id.playerLayoutToggleAudioPlayback, _toggleIconRes);
            }
            _builder.setContent(_remoteView);

            _builder.setTicker(displayTitle);

            _remoteView.setTextViewText(R.id.playerLayoutNotificationTitle, displayTitle);
            _remoteView.setTextViewText(R.id.playerLayoutNotificationSubtitle, _playable.getDisplaySubtext());

            Intent resumeReceiver = new Intent("TOGGLE_BACKGROUND_AUDIO");
            resumeReceiver.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            resumeReceiver.setClassName(PACKAGE_NAME, CLASS_NAME);

            // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. They stay distinct
            // because their intent actions differ, and each call refreshes the playable_uri extra.
            PendingIntent toggleAudioIntent = PendingIntent.getService(MainApplication.getAppContext(), 0, resumeReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            _remoteView.setOnClickPendingIntent(R.id.playerLayoutToggleAudioPlayback, toggleAudioIntent);

            Intent stopReceiver = new Intent("STOP_BACKGROUND_AUDIO");
            stopReceiver.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopReceiver.setClassName(PACKAGE_NAME, CLASS_NAME);

            PendingIntent stopAudioIntent = PendingIntent.getService(MainApplication.getAppContext(), 0, stopReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            _remoteView.setOnClickPendingIntent(R.id.playerLayoutStopAudioPlayback, stopAudioIntent);

            // The fixed id 11 makes every call replace the same foreground notification.
            startForeground(11, _builder.build());
        }
    }

    private void updatePlayState() {
        // PAUSED shows the ongoing icon and PLAYING the pause icon; RESET stops the service and
        // returns without re-posting the notification.
        switch (_playable.getPlayDelegate().getPlayState()) {
            case PAUSED:
                _toggleIconRes = R.drawable.icon_notification_ongoing;
                _remoteView.setImageViewResource(R.id.playerLayoutToggleAudioPlayback, _toggleIconRes);
                break;
            case PLAYING:
                _toggleIconRes = R.drawable.icon_notification_pause;
                _remoteView.setImageViewResource(R.id.playerLayoutToggleAudioPlayback, _toggleIconRes);
                break;
            case RESET:
                stopSelf();
                return;
            default:
        }
        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        // Refreshing first means every command acts on the playable currently registered; if none
        // is registered, the service stops and no action runs.
        updatePlayable();

        if (_playable != null) {

            IPlayable playDelegate = _playable.getPlayDelegate();

            // Toggling a RESET playable stops the service instead of playing it.
            if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
                switch (playDelegate.getPlayState()) {
                    case RESET:
                        stopSelf();
                        break;
                    case PLAYING:
                        playDelegate.pause();
                        break;
                    case PAUSED:
                        playDelegate.play();
                }
            } else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.play();

            } else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.pause();

            } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
                updatePlayState();

            } else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
                // Clearing the manager's background playable before stopping means any later
                // command finds none and stops the service again.
                playDelegate.reset();
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();

            }
        }

        // START_STICKY asks the system to restart the service after it is killed. Such a restart
        // delivers a null intent, so only the notification refresh runs.
        return START_STICKY;
    }
}
