/*
 * Reports the music stream's volume and maximum to the listener given at construction, once on
 * attach and then on every change to system settings, until detach. A content observer on the main
 * looper calls the shared report method, and setVolume writes the same stream, so attach should
 * come before detach.
 */
package com.ralronia.aegis.cast.internal.volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * The device's media volume, while no Cast session takes it: reported on attach and on every
 * change of the system volume until detached.
 */
public final class AudioVolumeController extends VolumeController {
    private final Context context;
    private final AudioManager audioManager;
    /**
     * Any change under system settings, not only volume, fires this, so the listener may get
     * repeated identical values.
     */
    private final ContentObserver volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            report();
        }
    };

    public AudioVolumeController(Context context, VolumeController.VolumeListener volumeListener) {
        super(volumeListener);
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void report() {
        getVolumeListener().onVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void setVolume(int value) {
        // Flags of 0 show no volume panel and play no sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    @Override
    public void attach() {
        // Reporting first gives the listener a value before any setting changes.
        report();
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    @Override
    public void detach() {
        context.getContentResolver().unregisterContentObserver(volumeObserver);
    }
}
