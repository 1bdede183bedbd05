/*
 * Turns player events into analytics records through static helpers. Plain events go through event
 * as a JSON object with a type and key-value pairs. Errors go through error with a code and
 * message beside the JSON. Tags, lists, beats and traces go straight to the Session's own methods.
 * getPlayerState maps media3 player states onto the analytics state numbers. The class holds no
 * state and cannot be instantiated.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.PlaybackStats;

import com.ralronia.aegis.core.analytics.Session;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the player's events into a playback's analytics {@link Session}. Every method accepts a
 * null session (analytics off) and then records nothing.
 */
final class LicenseRecorder {
    /** Analytics player states. */
    static final int STATE_LOADING = 0;
    static final int STATE_PLAYING = 1;
    static final int STATE_PAUSED = 2;
    static final int STATE_IDLE = 3;
    static final int STATE_ENDED = 4;
    static final int STATE_BUFFERING = 5;

    private LicenseRecorder() {
    }

    /**
     * With ready true, a buffering player counts as STATE_BUFFERING, otherwise as STATE_LOADING.
     * Example: STATE_READY with playWhenReady false gives STATE_PAUSED (2), and STATE_IDLE or any
     * unlisted value gives STATE_IDLE (3).
     */
    static int getPlayerState(boolean ready, int playbackState, boolean playWhenReady) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                return ready ? STATE_BUFFERING : STATE_LOADING;
            case Player.STATE_READY:
                return playWhenReady ? STATE_PLAYING : STATE_PAUSED;
            case Player.STATE_ENDED:
                return STATE_ENDED;
            default:
                return STATE_IDLE;
        }
    }

    /**
     * Builds {"type": type, key1: value1, ...} from alternating keys and values and records it
     * with no code or message. Keys must be Strings or the cast throws. An unpaired last argument
     * is dropped because the loop needs i + 1 within bounds. Example: ("seek", "user", true, "to",
     * 42) gives {"type":"seek","user":true,"to":42}. A JSONException, such as one from a
     * non-finite double, drops the whole event.
     */
    private static void event(Session session, String type, Object... keyValues) {
        if (session == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject().put("type", type);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                event.put((String) keyValues[i], keyValues[i + 1]);
            }
            session.recordEvent(event, null, null);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Skips when either the session or the error is null. The event JSON carries the tag, the
     * network type and, if present, the detail's JSON. The error code goes in as its decimal
     * string with the message alongside.
     */
    private static void error(Session session, String type, String tag, String networkType, ErrorResult error) {
        if (session == null || error == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject().put("type", type).put("tag", tag).put("network", networkType);
            if (error.detail != null) {
                event.put("detail", error.detail.getData());
            }
            session.recordEvent(event, String.valueOf(error.code), error.message);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Both remaining times are in seconds and go into one licenseDuration event.
     */
    static void record(Session session, long licenseRemainingSec, long playbackRemainingSec) {
        event(session, "licenseDuration", "license", licenseRemainingSec, "playback", playbackRemainingSec);
    }

    static void recordActivationTime(Session session, long activationTimeMs) {
        event(session, "licenseActivation", "timeMs", activationTimeMs);
    }

    static void recordApiResponseTime(Session session, long responseTimeMs) {
        event(session, "metaResponse", "timeMs", responseTimeMs);
    }

    static void recordAudioDecoder(Session session, String decoderName) {
        if (session != null) {
            session.recordTag("audioDecoder", decoderName);
        }
    }

    static void recordVideoDecoder(Session session, String decoderName) {
        if (session != null) {
            session.recordTag("videoDecoder", decoderName);
        }
    }

    /**
     * Records a bufferingStart or bufferingEnd event that carries only its type.
     */
    static void recordBuffering(Session session, boolean started) {
        event(session, started ? "bufferingStart" : "bufferingEnd");
    }

    static void recordDrmEvent(Session session, String drmEvent) {
        event(session, "drm", "event", drmEvent);
    }

    static void recordDrmInfo(Session session, JSONObject drmInfo) {
        event(session, "drmInfo", "info", drmInfo);
    }

    static void recordError(Session session, String tag, String networkType, ErrorResult error) {
        error(session, "error", tag, networkType, error);
    }

    static void recordLoadError(Session session, String tag, String networkType, ErrorResult error) throws JSONException {
        error(session, "loadError", tag, networkType, error);
    }

    static void recordLoaded(Session session, boolean loaded) {
        event(session, "loaded", "loaded", loaded);
    }

    /**
     * Sends one beat with the stats' total play and wait times, rebuffer count and mean video
     * bitrate; null stats send nothing.
     */
    static void recordMediaInfo(Session session, PlaybackStats stats) throws JSONException {
        if (session == null || stats == null) {
            return;
        }
        session.recordBeat(new JSONObject()
                .put("totalPlayTimeMs", stats.getTotalPlayTimeMs())
                .put("totalWaitTimeMs", stats.getTotalWaitTimeMs())
                .put("rebufferCount", stats.totalRebufferCount)
                .put("meanVideoFormatBitrate", stats.getMeanVideoFormatBitrate()));
    }

    static void recordMeta(Session session, String spec) {
        if (session != null) {
            session.recordTrace(spec);
        }
    }

    static void recordPlayerEvent(Session session, String playerEvent) {
        event(session, playerEvent);
    }

    static void recordRetry(Session session, JSONObject retry) {
        if (session != null) {
            session.recordEvent(retry, null, null);
        }
    }

    static void recordSeek(Session session, boolean byUser, int toSeconds) {
        event(session, "seek", "user", byUser, "to", toSeconds);
    }

    /**
     * Each track goes in as its toString text in array order, so every element must be non-null.
     */
    static void recordSelectedTracks(Session session, Track[] tracks) throws JSONException {
        if (session == null || tracks == null) {
            return;
        }
        String[] selected = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            selected[i] = tracks[i].toString();
        }
        session.recordList("selectedTracks", selected);
    }

    static void recordStreamType(Session session, String streamType) {
        if (session != null) {
            session.setTechName(streamType);
        }
    }

    static void recordTags(Session session, String tags) {
        if (session != null) {
            session.recordTag("license", tags);
        }
    }

    /**
     * Records the video id tag, the title only when mediaInfo is given, the duration in seconds
     * and the list of playback techs.
     */
    static void recordVideoInfo(Session session, String videoId, MediaInfo mediaInfo, int durationSec, String[] techs) {
        if (session == null) {
            return;
        }
        session.recordTag("videoId", videoId);
        if (mediaInfo != null) {
            session.setMediaTitle(mediaInfo.title);
        }
        session.setDuration(durationSec);
        session.recordList("techs", techs);
    }

    static void recordVideoSize(Session session, int width, int height, float pixelRatio) {
        // The pixel ratio is widened to double before it is put in the JSON.
        event(session, "videoSize", "width", width, "height", height, "ratio", (double) pixelRatio);
    }
}
