package com.ralronia.aegis.core.download2;

import android.util.Log;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.media.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the first period of a parsed DASH manifest into a TrackList built from one audio and one
 * video adaptation set.
 */
public final class DashTrackParser {

    private static final String TAG = "DashOptExt";

    private static final int TRACK_TYPE_AUDIO = 1;
    private static final int TRACK_TYPE_VIDEO = 2;

    @NonNull
    private static Track createTrack(int id, int type, @NonNull t0.z_2 format, int adaptation, int representation) {
        String groupId = id + "-" + adaptation;
        return new Track(id, type, format.s, format.r, format.i, format.d,
                format.b, format.j, format.l, groupId, representation);
    }

    private static void addTracks(@NonNull List<Track> tracks, @NonNull List<String> ids,
                                  @NonNull g1.a_2 adaptationSet, int type, int adaptation) {

        // A value of -1 rejects the whole set; parse turns the IllegalArgumentException into an
        // empty list.
        if (Math.toIntExact(adaptationSet.a) == -1) {
            throw new IllegalArgumentException();
        }

        for (int representation = 0, n = adaptationSet.c.size(); representation < n; ++representation) {
            g1.j_2 representation2 = (g1.j_2) adaptationSet.c.get(representation);
            t0.z_2 format = representation2.b;
            // Each id packs the adaptation and representation indices, so ids stay distinct across
            // the audio and video sets.
            int id = VdoUtils.packIndices(adaptation, representation);
            int normalizedType = VdoUtils.normalizeTrackType(type);
            Track track = createTrack(id, normalizedType, format, adaptation, representation);
            // Reads only the first entry; tracks and ids grow in lockstep, so index i in each
            // refers to the same representation.
            String packageId = ((g1.b_2) representation2.c.get(0)).a;
            tracks.add(track);
            ids.add(packageId);
        }
    }

    @NonNull
    public TrackList parse(Object manifest) {
        if (!(manifest instanceof g1.c_2)) {
            // error
            throw new IllegalArgumentException();
        }

        g1.c_2 m = (g1.c_2) manifest;
        // only the first period is used
        if (m.e() < 1) {
            return TrackList.EMPTY;
        }

        g1.g_2 period = m.d(0);
        int videoAdaptation = period.a(TRACK_TYPE_VIDEO);
        int audioAdaptation = period.a(TRACK_TYPE_AUDIO);

        // Both an audio and a video adaptation are required; a period lacking either yields EMPTY
        // rather than a partial list.
        if (audioAdaptation == -1 || videoAdaptation == -1) {
            return TrackList.EMPTY;
        }

        g1.a_2 audioSet = (g1.a_2) period.c.get(audioAdaptation);
        g1.a_2 videoSet = (g1.a_2) period.c.get(videoAdaptation);

        if (audioSet.c.isEmpty() || videoSet.c.isEmpty()) {
            return TrackList.EMPTY;
        }

        List<Track> tracks = new ArrayList<>();
        List<String> packageIds = new ArrayList<>();

        try {
            // Audio is added before video, so audio tracks come first in the resulting array.
            addTracks(tracks, packageIds, audioSet, TRACK_TYPE_AUDIO, audioAdaptation);
            addTracks(tracks, packageIds, videoSet, TRACK_TYPE_VIDEO, videoAdaptation);
        } catch (IllegalArgumentException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            return TrackList.EMPTY;
        }

        return new TrackList(tracks.toArray(new Track[tracks.size()]));
    }
}
