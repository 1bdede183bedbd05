/*
 * Declares the internal playback contract on top of VdoPlayer. A player is prepared from one
 * PlaybackConfig and released with releaseResources. It reports events, option choices and track
 * changes to observers held through WeakReference, which does not keep them reachable.
 * PlaybackConfig bundles every input for one prepare call as final fields.
 */
package com.ralronia.aegis.core.playback;

import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.analytics.Session;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import java.lang.ref.WeakReference;

public interface InternalPlayer extends VdoPlayer {
    void prepare(InternalPlayer.PlaybackConfig playbackConfig);

    void releaseResources();

    /**
     * The WeakReference is raw, so the observer's type is not checked at compile time.
     */
    void setEventListener(WeakReference observer);

    void setOptionListener(WeakReference listener);

    void setTrackListener(WeakReference listener);

    public interface TrackListener {
        void onTracksChanged(WatermarkConfig[] cfgs);
    }
    public interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height, float ratio);
    }
    public interface PlayerOptionListener {
        void onOptionSelected(PlayerOption option);
    }
    /**
     * The constructor's parameter order differs from the field order: bufferSize comes before otp,
     * and secure and sessionToken come last, so call sites must follow the constructor, not the
     * field list.
     */
    class PlaybackConfig {
        public final VdoInitParams initParams;
        public final String videoId;
        public final IntegrityResult drmParams;
        public final String otp;
        public final String sessionToken;
        public final int bufferSize;
        public final Track[] tracks;
        public final Session mediaInfo;
        public final String baseUrl;
        public final String userId;
        public final boolean secure;
        public final androidx.media3.exoplayer.offline.Download downloadRequest;
        public final PrepareState cacheHolder;
        public final float playbackSpeed;
        public final boolean autoPlay;

        /**
         * Arrays and objects are stored by reference, so later changes made by the caller to
         * tracks or the other passed objects show through this config.
         */
        public PlaybackConfig(VdoInitParams initParams, String videoId, IntegrityResult drmParams, int bufferSize, String otp, Track[] tracks, Session mediaInfo, String baseUrl, String userId, androidx.media3.exoplayer.offline.Download downloadRequest, PrepareState cacheHolder, float playbackSpeed, boolean autoPlay, boolean secure, String sessionToken) {
            this.initParams = initParams;
            this.videoId = videoId;
            this.drmParams = drmParams;
            this.bufferSize = bufferSize;
            this.otp = otp;
            this.tracks = tracks;
            this.mediaInfo = mediaInfo;
            this.baseUrl = baseUrl;
            this.userId = userId;
            this.downloadRequest = downloadRequest;
            this.cacheHolder = cacheHolder;
            this.playbackSpeed = playbackSpeed;
            this.autoPlay = autoPlay;
            this.secure = secure;
            this.sessionToken = sessionToken;
        }
    }
}
