/*
 * Watches Android's volume-changed broadcast and passes the music stream's current volume to a
 * listener. The listener can be set before or after registerReceiver, because it is read when each
 * event arrives. registerReceiver and unregisterReceiver each do nothing when called twice in a
 * row.
 */
package com.pelvifen.hearingaid.audio.audiometry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Reports the music stream's volume to a listener whenever Android broadcasts a volume change.
 */
public class VolumeChangeObserver {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    public interface VolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    private final Context context;
    private final AudioManager audioManager;
    private VolumeChangeListener listener;
    private BroadcastReceiver receiver;

    public VolumeChangeObserver(Context context) {
        this.context = context;
        // The AudioManager comes from the application context, while the given context is kept for
        // registering the receiver.
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setVolumeChangeListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentMusicVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void registerReceiver() {
        // A second call keeps the first receiver rather than registering another.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only music-stream changes count. A missing stream extra reads as -1 and is
                // dropped, and so is any event that arrives with no listener set.
                if (VOLUME_CHANGED_ACTION.equals(intent.getAction())
                        && intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC
                        && listener != null) {
                    // Reports the volume read from AudioManager, not a value taken from the
                    // intent.
                    listener.onVolumeChanged(getCurrentMusicVolume());
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public void unregisterReceiver() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        // Clearing the field lets registerReceiver register again later.
        receiver = null;
    }
}
