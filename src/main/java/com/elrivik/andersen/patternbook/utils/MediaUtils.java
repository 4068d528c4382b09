/*
 * Gathers audio helpers around one AudioManager, taken from the application context when the
 * singleton is built. It registers a receiver's class for media button broadcasts and builds a
 * RemoteControlClient that routes those buttons to the same component. It also hands out new
 * MediaPlayer objects and starts the background audio service with an explicit intent that carries
 * a playable's URI. Pass the client returned by registerRemoteControlClient to
 * unregisterRemoteControlClient later.
 */
package com.elrivik.andersen.patternbook.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.overlays.AudioPlayable;
import com.elrivik.andersen.patternbook.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils
{
    //--------------------------------------------------
    // MEMBERS
    //--------------------------------------------------
    private final AudioManager _audioManager;

    //--------------------------------------------------
    // CONSTRUCTION - DI
    //--------------------------------------------------
    @Inject
    public MediaUtils()
    {
        // MainApplication must already hold its context when this singleton is injected.
        Context context = MainApplication.getAppContext();
        _audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    //--------------------------------------------------
    // PUBLIC API
    //--------------------------------------------------
    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver)
    {
        // Only the receiver's runtime class name is used, and the receiver instance itself is not
        // registered anywhere.
        ComponentName comp = new ComponentName(MainApplication.getAppContext().getPackageName(),
                receiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(comp);
    }

    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver)
    {
        // Registers the button receiver first, then points the client's broadcast at that same
        // component.
        registerMediaButtonEventReceiver(receiver);

        ComponentName compName = new ComponentName(MainApplication.getAppContext().getPackageName(),
                receiver.getClass().getName());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(compName);
        // Uses request code 0 and no flags, so the system reuses an existing PendingIntent if an
        // equal one is already held.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);

        RemoteControlClient remote = new RemoteControlClient(mediaPendingIntent);

        _audioManager.registerRemoteControlClient(remote);

        // Advertises only play, pause and stop to the remote controls.
        remote.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        return remote;
    }

    public void unregisterRemoteControlClient(RemoteControlClient remote)
    {
        _audioManager.unregisterRemoteControlClient(remote);
    }

    public AudioManager getAudioManager()
    {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer()
    {
        // Returns a new player on each call; the caller owns it and must release it.
        return new MediaPlayer();
    }

    public void startBackgroundAudioService(AudioPlayable playable, String action)
    {
        Intent play = new Intent(action);
        // The URI is passed as text under the "playable_uri" extra, and the action string is
        // passed through unchanged.
        play.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
        play.setClassName(BackgroundAudioService.PACKAGE_NAME,
                BackgroundAudioService.CLASS_NAME);

        Context context = MainApplication.getAppContext();
        context.startService(play);
    }
}
