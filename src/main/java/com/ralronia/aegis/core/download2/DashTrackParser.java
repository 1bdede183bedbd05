/*
 * Turns a parsed media3 DASH manifest into a TrackList with one Track per representation of the
 * first period's audio and video adaptation sets. parse checks the manifest type and picks the two
 * sets. addTracks then walks each set's representations and builds each Track through createTrack,
 * and it fills a list of base URLs in step with the tracks so that entry i belongs to track i. A
 * missing period, a missing or empty set, or a set id of -1 yields TrackList.EMPTY instead of an
 * exception.
 */
package com.ralronia.aegis.core.download2;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.dash.manifest.Representation;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.media.Track;

import java.util.ArrayList;
import java.util.List;

public final class DashTrackParser {

    private static final String TAG = "DashOptExt";

    /**
     * These are the codes passed to Period.getAdaptationSetIndex, and they equal media3's
     * C.TRACK_TYPE_AUDIO and C.TRACK_TYPE_VIDEO.
     */
    private static final int TRACK_TYPE_AUDIO = 1;
    private static final int TRACK_TYPE_VIDEO = 2;

    /**
     * The group id joins the packed track id and the adaptation index, so id 7 in adaptation 1
     * gives "7-1"; the representation index is passed through unchanged.
     */
    @NonNull
    private static Track createTrack(int id, int type, @NonNull androidx.media3.common.Format format, int adaptation, int representation) {
        String groupId = id + "-" + adaptation;
        return new Track(id, type, format.height, format.width, format.bitrate, format.language,
                format.label, format.codecs, format.containerMimeType, groupId, representation);
    }

    private static void addTracks(@NonNull List<Track> tracks, @NonNull List<String> ids,
                                  @NonNull AdaptationSet adaptationSet, int type, int adaptation) {

        // A set whose id is -1 is rejected here, and parse turns this IllegalArgumentException
        // into an empty result for both sets.
        if (Math.toIntExact(adaptationSet.id) == -1) {
            throw new IllegalArgumentException();
        }

        for (int representation = 0, n = adaptationSet.representations.size(); representation < n; ++representation) {
            Representation entry = adaptationSet.representations.get(representation);
            androidx.media3.common.Format format = entry.format;
            // The track id is derived from both indices by VdoUtils.packIndices, and it also
            // prefixes the group id in createTrack.
            int id = VdoUtils.packIndices(adaptation, representation);
            int normalizedType = VdoUtils.normalizeTrackType(type);
            Track track = createTrack(id, normalizedType, format, adaptation, representation);
            // Only the first base URL of each representation is kept, and get(0) throws if the
            // representation lists none.
            String packageId = entry.baseUrls.get(0).url;
            tracks.add(track);
            ids.add(packageId);
        }
    }

    @NonNull
    public TrackList parse(Object manifest) {
        if (!(manifest instanceof DashManifest)) {
            // error
            throw new IllegalArgumentException();
        }

        DashManifest m = (DashManifest) manifest;
        // only the first period is used
        if (m.getPeriodCount() < 1) {
            return TrackList.EMPTY;
        }

        Period period = m.getPeriod(0);
        // getAdaptationSetIndex returns -1 when the period has no set of that type, and both an
        // audio and a video set are required.
        int videoAdaptation = period.getAdaptationSetIndex(TRACK_TYPE_VIDEO);
        int audioAdaptation = period.getAdaptationSetIndex(TRACK_TYPE_AUDIO);

        if (audioAdaptation == -1 || videoAdaptation == -1) {
            return TrackList.EMPTY;
        }

        AdaptationSet audioSet = period.adaptationSets.get(audioAdaptation);
        AdaptationSet videoSet = period.adaptationSets.get(videoAdaptation);

        // A set with no representations would add no tracks, so the whole result is treated as
        // unusable.
        if (audioSet.representations.isEmpty() || videoSet.representations.isEmpty()) {
            return TrackList.EMPTY;
        }

        List<Track> tracks = new ArrayList<>();
        List<String> packageIds = new ArrayList<>();

        try {
            // Audio tracks are added before video tracks, so they come first in the returned
            // array, and a failure in either set discards everything collected so far.
            addTracks(tracks, packageIds, audioSet, TRACK_TYPE_AUDIO, audioAdaptation);
            addTracks(tracks, packageIds, videoSet, TRACK_TYPE_VIDEO, videoAdaptation);
        } catch (IllegalArgumentException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            return TrackList.EMPTY;
        }

        return new TrackList(tracks.toArray(new Track[tracks.size()]));
    }
}
