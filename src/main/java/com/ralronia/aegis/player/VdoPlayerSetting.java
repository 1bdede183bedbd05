package com.ralronia.aegis.player;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.playback.PlaybackSettings;

/**
 * Settings for VdoPlayer. An instance of this class allows control over buffering
 * thresholds and configuring the default playback behavior etc.
 */
public final class VdoPlayerSetting extends PlaybackSettings {

    /**
     * application's default playback behavior
     */
    public enum VdoPlaybackMode {
        /**
         * VdoPlayerSupportFragment.onDetach compares the stored mode with DEFAULT by its name.
         * Renaming this constant changes which mode releases the player on detach.
         */
        DEFAULT,
        CONTINUE_PLAYBACK_ON_BACK_PRESS,
        CONTINUE_PLAYBACK_ON_APP_EXIT
    }

    /**
     * Builder for VdoPlayerSetting
     */
    public static final class Builder {
        public VdoPlaybackMode vdoPlaybackMode = VdoPlaybackMode.DEFAULT;
        public String downloadLocation;
        /**
         * The default limit is 50000 ms, or 50 s of buffer.
         */
        public int maxBufferMs = 50000;

        public Builder() {
        }

        /**
         * This builder is pre-filled from existing settings, so changing one field keeps the
         * others.
         */
        public Builder(VdoPlayerSetting settings) {
            this.vdoPlaybackMode = settings.playbackMode;
            this.downloadLocation = settings.downloadLocation;
            this.maxBufferMs = settings.maxBufferMs;
        }

        public VdoPlayerSetting build() {
            return new VdoPlayerSetting(this);
        }

        /**
         * Set custom download location for downloading offline media
         *
         * @param downloadLocation the storage directory
         * @return builder instance
         */
        public Builder setDownloadLocation(@NonNull String downloadLocation) {
            this.downloadLocation = downloadLocation;
            return this;
        }

        /**
         * Set the maximum upper limit of the buffer configuration
         *
         * @param maxBufferMs the buffer limit (in milliseconds)
         * @return builder instance
         */
        public Builder setMaxBufferMs(int maxBufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }


        /**
         * Playback to continue or pause while app is in background, or when activity is
         * finished using back key press.
         *
         * @param vdoPlaybackMode the playback behavior
         * @return builder instance
         */
        public Builder setPlaybackBehavior(@NonNull VdoPlaybackMode vdoPlaybackMode) {
            this.vdoPlaybackMode = vdoPlaybackMode;
            return this;
        }
    }

    public VdoPlayerSetting(Builder vdoSettingsBuilder) {
        // The superclass is built from the same builder first. These three fields are then set
        // from the builder values.
        super(vdoSettingsBuilder);
        this.playbackMode = vdoSettingsBuilder.vdoPlaybackMode;
        // download location
        this.downloadLocation = vdoSettingsBuilder.downloadLocation;

        this.maxBufferMs = vdoSettingsBuilder.maxBufferMs;
    }

    /**
     * Saves the updated VdoPlayerSetting
     *
     * @param context: the context
     */
    public void applySettings(@NonNull Context context) {
        // This persists the current values through saveSettings using the given context.
        saveSettings(context);
    }
}
