/*
 * Persists playback settings in a private SharedPreferences file. Subclasses are built from a
 * VdoPlayerSetting.Builder, whose playback mode, download location and buffer goal are copied into
 * fields and written by saveSettings. Static helpers read the requested and playing mode strings
 * and write the playing one, falling back to DEFAULT's string when a key is absent.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralronia.aegis.player.VdoPlayerSetting;

public abstract class PlaybackSettings {
    public static final String VDO_PREFERENCES_FILE_NAME = "com_ralronia_aegis_setting";
    public static final String VDO_REQUESTED_PLAYBACK_MODE = "VDO_REQUESTED_PLAYBACK_MODE";
    public static final String VDO_PLAYING_PLAYBACK_MODE = "VDO_PLAYING_PLAYBACK_MODE";
    protected String downloadLocation;
    protected VdoPlayerSetting.VdoPlaybackMode playbackMode;
    protected int maxBufferMs;

    public PlaybackSettings(VdoPlayerSetting.Builder builder) {
        this.playbackMode = builder.vdoPlaybackMode;
        this.downloadLocation = builder.downloadLocation;
        this.maxBufferMs = builder.maxBufferMs;
    }

    public static String getVdoPlayingPlaybackMode(Context context) {
        // When nothing is stored, DEFAULT's string form is returned.
        return context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getString(VDO_PLAYING_PLAYBACK_MODE, VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
    }

    public static String getVdoRequestedPlaybackMode(Context context) {
        return context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getString(VDO_REQUESTED_PLAYBACK_MODE, VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
    }


    /**
     * The playing mode is written only here; saveSettings stores the requested mode instead.
     */
    public static void setVdoPlayingPlaybackMode(Context context, String playbackModeString) {
        SharedPreferences preferenceFileRef;

        preferenceFileRef = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        preferenceFileRef.edit().putString(VDO_PLAYING_PLAYBACK_MODE, playbackModeString).apply();
    }

    /**
     * Each value goes through its own edit() and apply(), so the three writes are asynchronous and
     * not one atomic commit; playbackMode must be non-null because toString is called on it.
     */
    protected void saveSettings(Context context) {
        SharedPreferences preferenceFileRef;

        preferenceFileRef = context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        preferenceFileRef.edit().putString("VDO_DOWNLOAD_LOCATION", downloadLocation).apply();
        preferenceFileRef.edit().putString(PlaybackSettings.VDO_REQUESTED_PLAYBACK_MODE, playbackMode.toString()).apply();
        preferenceFileRef.edit().putInt("BUFFERING_GOAL_MS", maxBufferMs).apply();
    }
}
