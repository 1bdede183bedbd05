/*
 * Declares the player an app drives and the listener it reports to. load starts a video from its
 * init params, and the other methods act on playback. PlaybackEventListener receives load, error,
 * track, speed, state, seek, progress and buffer events. The controls treat positions and
 * durations from this interface as milliseconds.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

/**
 * The player an app gets from a {@link PlayerHost}: loads a video and controls its playback.
 * Playback states are 1 idle, 2 buffering, 3 ready and 4 ended.
 */
public interface VdoPlayer {
    void load(VdoInitParams initParams);

    void release();

    void stop();

    void retry();

    void addPlaybackEventListener(PlaybackEventListener listener);

    void removePlaybackEventListener(PlaybackEventListener listener);

    Track[] getAvailableTracks();

    Track[] getSelectedTracks();

    void setSelectedTracks(Track[] tracks);

    long getBufferedTime();

    long getCurrentTime();

    long getDuration();

    MediaInfo getCurrentMedia();

    boolean getPlayWhenReady();

    /**
     * The controls count the player as playing when this is true and the state is not ended.
     */
    void setPlayWhenReady(boolean playWhenReady);

    /** "totalPlayed" and "totalCovered" give the seconds played and the distinct seconds seen. */
    Object getPlaybackProperty(String property);

    float getPlaybackSpeed();

    void setPlaybackSpeed(float speed);

    /**
     * The numbers equal media3's Player state constants, which the controls compare the result
     * with.
     */
    int getPlaybackState();

    PlayerOption getPlayerOptions();

    boolean isAdaptive();

    boolean isSpeedControlSupported();

    void searchInSelectedSubtitle(String text, SubtitleSearchListener listener);

    /**
     * The controls pass seek bar progress here, which is in the same milliseconds as getDuration.
     */
    void seekTo(long timeMs);

    void setAutoResumeCallback(AutoResumeCallback callback);

    /**
     * Playback events, all on the main thread.
     */
    interface PlaybackEventListener {
        void onLoading(VdoInitParams initParams);

        void onLoaded(VdoInitParams initParams);

        void onLoadError(VdoInitParams initParams, ErrorDescription errorDescription);

        void onError(VdoInitParams initParams, ErrorDescription errorDescription);

        void onMediaEnded(VdoInitParams initParams);

        void onMetaDataLoaded(PlayerOption playerOption);

        void onTracksChanged(Track[] availableTracks, Track[] selectedTracks);

        void onPlaybackSpeedChanged(float speed);

        /**
         * playbackState uses the same numbers as getPlaybackState.
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onSeekTo(long timeMs);

        void onProgress(long timeMs);

        void onBufferUpdate(long bufferTimeMs);
    }
}
