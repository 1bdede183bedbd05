/*
 * An immutable record of what rebuilds a player's playback: the load parameters, the position in
 * ms, the caption override, the tracks chosen outside adaptive mode, the speed, and whether it was
 * playing.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.media.Track;

/**
 * A snapshot of a player's playback, to restore it later.
 */
public final class PlaybackState {
    public final VdoInitParams initParams;
    public final long playbackTimeMs;
    public final String captionsOverride;
    /**
     * The array is stored as given, so its contents can still change.
     */
    public final Track[] nonAdaptiveSelectedTracks;
    public final float playbackSpeed;
    public final boolean wasPlaying;

    public PlaybackState(VdoInitParams initParams, long playbackTimeMs, String captionsOverride,
                         Track[] nonAdaptiveSelectedTracks, float playbackSpeed, boolean wasPlaying) {
        this.initParams = initParams;
        this.playbackTimeMs = playbackTimeMs;
        this.captionsOverride = captionsOverride;
        this.nonAdaptiveSelectedTracks = nonAdaptiveSelectedTracks;
        this.playbackSpeed = playbackSpeed;
        this.wasPlaying = wasPlaying;
    }
}
