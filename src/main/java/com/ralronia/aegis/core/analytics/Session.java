/*
 * Base for one playback's analytics record: the constructor assembles a JSON document with session
 * metadata, device and SDK details and empty beat, event and trace arrays, and subclasses
 * implement the record and set methods. buildStateJson is a static helper that packs one
 * player-state snapshot under short keys. Construction fails with SessionException if the JSON
 * cannot be built, so a caller gets either a fully initialised document or no session.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralronia.aegis.core.network.PlayerUtils;

public abstract class Session {
    /**
     * Wraps the JSONException raised while building the session document, keeping it as the cause.
     */
    public static class SessionException extends Exception {
        public SessionException(String reason, Throwable cause) {
            super(reason, cause);
        }
    }

    protected final JSONObject sessionJson;
    protected String playbackUrl;
    protected String mediaId;
    public String sessionId;
    protected final long startTime;
    protected String tech;

    /**
     * Each argument goes under a fixed short key in the order listed; with org.json the only put
     * here that can throw is the double volume, when it is NaN or infinite.
     */
    public static JSONObject buildStateJson(int sessionTime, int playheadTime, int bufferLength, int playerState,
            int totalPlayed, int totalCovered, double volume, boolean isBuffering, boolean isFullscreen,
            int currentRenditionIndex, int position, boolean isInView, boolean hasWindowFocus,
            boolean isVideoInFocus, String quality, int bitrate, String captionLabel) throws JSONException {
        JSONObject stateJson = new JSONObject();
        stateJson.put("t", sessionTime);
        stateJson.put("pt", playheadTime);
        stateJson.put("bl", bufferLength);
        stateJson.put("st", playerState);
        stateJson.put("tp", totalPlayed);
        stateJson.put("tc", totalCovered);
        stateJson.put("vo", volume);
        stateJson.put("ib", isBuffering);
        stateJson.put("is", isFullscreen);
        stateJson.put("bw", currentRenditionIndex);
        stateJson.put("fs", position);
        stateJson.put("isInView", isInView);
        stateJson.put("isWindowInFocus", hasWindowFocus);
        stateJson.put("isVideoInFocus", isVideoInFocus);
        stateJson.put("qp", quality);
        stateJson.put("qb", bitrate);
        stateJson.put("cc", captionLabel);
        return stateJson;
    }

    /**
     * The version literal matches sdkVersion in deviceInfoJson, so both must change together.
     */
    private static JSONObject sdkInfoJson() throws JSONException {
        return new JSONObject()
                .put("name", "android")
                .put("version", "1.26.8-bg-zen-1")
                .put("versionCode", 117);
    }

    /**
     * The int cast holds up to 2,147,483,647 ms, about 24.8 days after startTime.
     */
    public int elapsedMillis() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public boolean hasPlaybackUrl() {
        return playbackUrl != null;
    }

    /**
     * The device fields are nested under an "android" key, so the session's "device" entry reads
     * {"android": {...}}.
     */
    private static JSONObject deviceInfoJson(Context context) throws JSONException {
        JSONObject deviceInfoJson = new JSONObject()
                .put("apiLevel", Build.VERSION.SDK_INT)
                .put("sdkVersion", "1.26.8-bg-zen-1")
                .put("dev", DeviceInfo.device)
                .put("man", DeviceInfo.manufacturer)
                .put("model", DeviceInfo.model)
                .put("brand", DeviceInfo.brand)
                .put("prod", DeviceInfo.product)
                .put("type", DeviceInfo.deviceType(context))
                .put("primaryAbi", DeviceInfo.primaryAbi())
                .put("secondaryAbi", DeviceInfo.secondaryAbi())
                .put("isDebug", DeviceInfo.isDebuggable(context))
                .put("isSigned", DeviceInfo.isReleaseBuild(context))
                .put("vendor", DeviceInfo.installerSource(context))
                .put("lastBootTime", DeviceInfo.bootTime());

        return new JSONObject().put("android", deviceInfoJson);
    }

    Session(
        Context context,
        JSONObject embedInfo,
        String mediaId,
        JSONObject dimensions,
        String refUrl,
        String refVersion,
        String viewerId
    ) throws SessionException {
        this.mediaId = mediaId;
        this.startTime = System.currentTimeMillis();
        // A fresh random UUID for each session, separate from the sdkSessionId value added below.
        sessionId = UUID.randomUUID().toString();
        this.sessionJson = new JSONObject();
        try {
            sessionJson.put("sessionInitTime", startTime);
            sessionJson.put("embedInfo", embedInfo);
            // The media id is added only when embedInfo has no playbackInfo; embedInfo must be
            // non-null, since a null here throws a NullPointerException that the JSONException
            // catch does not handle.
            if (!embedInfo.has("playbackInfo")) {
                sessionJson.put("media", new JSONObject().put("id", mediaId));
            }
            sessionJson.put("dimensions", dimensions);
            sessionJson.put("refUrl", refUrl);
            sessionJson.put("refVersion", refVersion);
            sessionJson.put("platform", DeviceInfo.platformName());
            // tech is still null at this point, and Android's JSONObject.put removes the key for a
            // null value, so "tech" is absent from the document until something writes it; a null
            // refUrl, refVersion or viewerId is likewise left out.
            sessionJson.put("tech", tech);
            sessionJson.put("viewer", viewerId);
            sessionJson.put("device", deviceInfoJson(context));
            sessionJson.put("sdk", sdkInfoJson());
            sessionJson.put("sdkSessionId", RequestFactory.getSdkSessionId());
            JSONObject toolkitInfo = PlayerUtils.INSTANCE.getToolkitInfoJson();
            // Toolkit details are optional and the key is left out when none are available.
            if (toolkitInfo != null)
                sessionJson.put("toolkit", toolkitInfo);
            sessionJson.put("beats", new JSONArray());
            sessionJson.put("events", new JSONArray());
            sessionJson.put("traces", new JSONArray());
        } catch (JSONException e) {
            DeviceInfo.logError("CSH", Log.getStackTraceString(e));
            throw new SessionException("err", e);
        }
    }

    /**
     * SessionManager.removeSession calls this before dropping the session from its map.
     */
    public abstract void flush();

    public abstract void recordError(Integer code, String api, String message);

    public abstract void recordBeat(JSONObject beat);
    public abstract void recordEvent(JSONObject event, String errorCode, String message);
    public abstract void recordBeats(JSONObject beat);
    public abstract void recordTag(String key, String value);
    public abstract void recordTrace(String trace);
    public abstract void recordTrack(String key, String type, int id, String[] selected);
    public abstract void recordList(String key, String[] values);

    public abstract void setBufferLength(long bufferLengthMillis);
    public abstract void setMediaTitle(String title);
    public abstract void setPlaybackState(int playbackState);
    public abstract void setPlayheadTime(long playheadTime);
    public abstract void setQuality(String quality);
    public abstract void setReferrer(String referrer);
    public abstract void setTechName(String techName);

    /** Length of the media in whole seconds, for counting the seconds played. */
    public abstract void setDuration(int seconds);
    public abstract void markSecondPlayed(int second);
    public abstract void reportStats(String statsJson);

}
