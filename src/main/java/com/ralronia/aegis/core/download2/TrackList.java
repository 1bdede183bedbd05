/*
 * Wraps an array of tracks; EMPTY is a shared instance holding none.
 */
package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.media.Track;

public final class TrackList {
    public static final TrackList EMPTY = new TrackList(new Track[0]);

    public final Track[] tracks;

    TrackList(Track[] tracks) {
        this.tracks = tracks;
    }
}
