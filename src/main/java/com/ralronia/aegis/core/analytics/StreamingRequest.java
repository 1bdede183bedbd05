/*
 * Builds a session document in the inherited sessionJson and keeps the analytics server in step
 * with it through an AsyncHttpHandler transport. The constructor sends the opening request, and
 * sessionOpened stores the id its callback delivers. Every record and setter writes into
 * sessionJson under the instance lock, through put, append or directly. From then on, reportStats
 * and flush send the whole current document. A flush that arrives before the id is held back
 * through flushPending and carried out by sessionOpened, after which the transport is closed.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.util.Log;

import com.ralronia.aegis.core.network.VendorServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;

/**
 * A playback's analytics session. The session document is opened on the analytics server with a
 * PUT, which answers the session's id; records are added to the document, which is then sent with
 * a POST to {@code <analytics url>/<id>} on each stats report and on flush.
 */
class StreamingRequest extends Session {
    static final String ANALYTICS_URL = "https://www.video-vendor.example/api/analytics/session";

    /**
     * One transport per session; it is closed by flush, or by sessionOpened when a flush was
     * waiting.
     */
    private final Transport transport = new AsyncHttpHandler();
    /**
     * Volatile so that send can read it without the lock; it stays null until the opening request
     * answers, and it may stay null if no id comes back.
     */
    private volatile String serverSessionId;
    /**
     * Created by the first positive setDuration; until then markSecondPlayed does nothing.
     */
    private ChunkCounter chunkCounter;
    /** Set by a flush that came before the server answered the session's id. */
    private boolean flushPending;
    /** Set once the server has answered, with the session's id or, when it can't be reached, none. */
    private boolean answered;

    StreamingRequest(Context context, JSONObject embedInfo, String mediaId, JSONObject dimensions,
                     String refUrl, String refVersion, String viewerId) throws SessionException {
        super(context, embedInfo, mediaId, dimensions, refUrl, refVersion, viewerId);
        try {
            // document() is read here, before any subclass constructor body runs, so the opening
            // request carries only what Session's constructor put in sessionJson.
            transport.sendEventWithCallback(VendorServer.url(ANALYTICS_URL), document(),
                    this::sessionOpened);
        } catch (MalformedURLException e) {
            // A bad analytics URL fails construction, so a session object never exists without its
            // opening request.
            throw new SessionException("url", e);
        }
    }

    /** Keeps the session's id; a flush that waited for it now sends the document and closes. */
    private void sessionOpened(String session) {
        // Setting answered and reading flushPending under one lock pairs with flush: either flush
        // set the flag before this read, or it sees answered and sends itself. Either way the
        // document is sent and the transport closed exactly once.
        boolean flush;
        synchronized (this) {
            serverSessionId = session;
            answered = true;
            flush = flushPending;
        }
        // Send and close run outside the lock, so recorders are not held while the request is
        // issued.
        if (flush) {
            send();
            transport.close();
        }
    }

    private synchronized String document() {
        return sessionJson.toString();
    }

    private synchronized void append(String array, Object value) {
        // Relies on the named array already existing in sessionJson, because optJSONArray gives
        // null for a missing key.
        sessionJson.optJSONArray(array).put(value);
    }

    private synchronized void put(String object, String key, Object value) {
        try {
            JSONObject target = sessionJson.optJSONObject(object);
            // Creates the nested object on first use; for example, the first setPlayheadTime
            // produces {"state": {"playheadTime": ...}}.
            if (target == null) {
                target = new JSONObject();
                sessionJson.put(object, target);
            }
            target.put(key, value);
        } catch (JSONException e) {
            DeviceInfo.logError("CSR", Log.getStackTraceString(e));
        }
    }

    /** Sends the document once the server has answered the session's id. */
    private void send() {
        String id = serverSessionId;
        // Without an id there is no URL to send to, so this send is skipped. The records stay in
        // the document and go out with the next send.
        if (id == null) {
            return;
        }
        try {
            transport.sendEvent(VendorServer.url(ANALYTICS_URL) + "/" + id, document());
        } catch (MalformedURLException e) {
            DeviceInfo.logError("CSR", Log.getStackTraceString(e));
        }
    }

    /** Sends the document and closes; before the server has answered, waits for it. */
    @Override
    public void flush() {
        synchronized (this) {
            if (!answered) {
                flushPending = true;
                return;
            }
        }
        send();
        transport.close();
    }

    @Override
    public void reportStats(String statsJson) {
        try {
            // The stats become one beat, and then the whole document, not just the beat, is sent.
            // A malformed stats string is logged and the document is still sent.
            recordBeat(new JSONObject(statsJson));
        } catch (JSONException e) {
            DeviceInfo.logError("CSR", Log.getStackTraceString(e));
        }
        send();
    }

    @Override
    public void recordError(Integer code, String api, String message) {
        try {
            // A null code passes a null errorCode, which recordEvent then leaves out of the event.
            recordEvent(new JSONObject().put("type", "error").put("api", api), code != null ? code.toString() : null, message);
        } catch (JSONException e) {
            DeviceInfo.logError("CSR", Log.getStackTraceString(e));
        }
    }

    @Override
    public void recordBeat(JSONObject beat) {
        append("beats", beat);
    }

    @Override
    public void recordEvent(JSONObject event, String errorCode, String message) {
        try {
            // JSONObject.put with a null value removes the key, so a missing errorCode or message
            // is left out instead of being written as null. The time comes from Session's
            // elapsedMillis.
            event.put("time", elapsedMillis()).put("errorCode", errorCode).put("message", message);
        } catch (JSONException e) {
            DeviceInfo.logError("CSR", Log.getStackTraceString(e));
        }
        append("events", event);
    }

    @Override
    public void recordBeats(JSONObject beat) {
        // Same as recordBeat: each call appends one beat.
        recordBeat(beat);
    }

    @Override
    public void recordTag(String key, String value) {
        put("tags", key, value);
    }

    @Override
    public void recordTrace(String trace) {
        append("traces", trace);
    }

    @Override
    public void recordTrack(String key, String type, int id, String[] selected) {
        try {
            // Keyed by the track key, so recording the same key again replaces the earlier entry
            // under "tracks".
            put("tracks", key, new JSONObject().put("type", type).put("id", id).put("selected", new JSONArray(selected)));
        } catch (JSONException e) {
            DeviceInfo.logError("CSR", Log.getStackTraceString(e));
        }
    }

    @Override
    public synchronized void recordList(String key, String[] values) {
        try {
            // Written at the top level of the document, replacing any earlier value under the same
            // key.
            sessionJson.put(key, new JSONArray(values));
        } catch (JSONException e) {
            DeviceInfo.logError("CSR", Log.getStackTraceString(e));
        }
    }

    @Override
    public void setBufferLength(long bufferLengthMillis) {
        put("state", "bufferLength", bufferLengthMillis);
    }

    @Override
    public void setMediaTitle(String title) {
        put("media", "title", title);
    }

    @Override
    public void setPlaybackState(int playbackState) {
        put("state", "playbackState", playbackState);
    }

    @Override
    public void setPlayheadTime(long playheadTime) {
        put("state", "playheadTime", playheadTime);
    }

    @Override
    public void setQuality(String quality) {
        put("state", "quality", quality);
    }

    @Override
    public void setReferrer(String referrer) {
        put("state", "referrer", referrer);
    }

    @Override
    public synchronized void setTechName(String techName) {
        // Keeps the inherited tech field and the document's "tech" in step under one lock.
        tech = techName;
        try {
            sessionJson.put("tech", techName);
        } catch (JSONException e) {
            DeviceInfo.logError("CSR", Log.getStackTraceString(e));
        }
    }

    @Override
    public synchronized void setDuration(int seconds) {
        // Only the first positive duration counts: later calls keep the first counter, and zero or
        // negative durations leave it unset.
        if (seconds > 0 && chunkCounter == null) {
            chunkCounter = new ChunkCounter(seconds);
        }
    }

    /** Counts a played second into its 20-second chunk; the counts travel as "chunks". */
    @Override
    public synchronized void markSecondPlayed(int second) {
        if (chunkCounter == null) {
            return;
        }
        try {
            // A failure while counting or while building the array is logged, and the previous
            // "chunks" value stays.
            chunkCounter.registerPosition(second);
            // The whole counts array is rewritten on each call, so the document always holds the
            // latest totals.
            sessionJson.put("chunks", new JSONArray(chunkCounter.getCounts()));
        } catch (IllegalArgumentException | JSONException e) {
            DeviceInfo.logError("CSR", Log.getStackTraceString(e));
        }
    }
}
