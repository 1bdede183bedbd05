/*
 * Supplies media3 with a Widevine DrmSessionManager for each MediaItem and reacts to the results
 * of its license requests. get builds the manager from the item's DRM configuration, whose
 * licenseRequestHeaders carry every option, and keeps one cached manager under lock until the
 * configuration changes. Each manager gets a DrmLicenseRequestHandler wired to sessionCallback.
 * That callback sends each license response to handleSessionEvent, which parses the response JSON.
 * handleSessionEvent then records the annotation code, tags and activation time, stores any
 * re-verify token, and broadcasts the annotation and server resume setting through
 * LocalBroadcastManager.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.SessionTokenStore;
import com.ralronia.aegis.core.analytics.Session;
import com.ralronia.aegis.core.analytics.SessionManager;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.dash.VdoUtils;

import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.MediaItem;

import androidx.media3.common.util.Util;

public class DrmSessionManagerProvider implements androidx.media3.exoplayer.drm.DrmSessionManagerProvider {
    private final Context context;
    /**
     * Guards lastKeyRequest and cachedSessionManager together, so concurrent get calls never pair
     * a manager with the wrong configuration.
     */
    private final Object lock;
    /**
     * Configuration the cached manager was built from; get compares the next request with it by
     * equality.
     */
    private MediaItem.DrmConfiguration lastKeyRequest;
    private DrmSessionManager cachedSessionManager;
    /**
     * Given to every DrmLicenseRequestHandler built by createSessionManager; it forwards each
     * license event unchanged to handleSessionEvent.
     */
    private final DrmLicenseRequestHandler.LicenseCallback sessionCallback = (sessionEstablished, otp, activationKey, response, activationTime) ->
            handleSessionEvent(sessionEstablished, otp, activationKey, response, activationTime);

    /**
     * The create flag is passed straight through; handleSessionEvent sets it from
     * sessionEstablished.
     */
    private Session getDrmSession(String otp, boolean create) {
        return SessionManager.getInstance().getSession(otp, create);
    }

    public DrmSessionManagerProvider(Context context) {
        this.context = context;
        lock = new Object();
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        // A MediaItem without localConfiguration fails here with an exception before any DRM work.
        androidx.media3.common.util.Assertions.checkNotNull(mediaItem.localConfiguration);
        MediaItem.DrmConfiguration keyRequest = mediaItem.localConfiguration.drmConfiguration;
        // Items with no DRM configuration get the shared DrmSessionManager.DRM_UNSUPPORTED instead of a newly built
        // manager.
        if (keyRequest == null) {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }
        DrmSessionManager sessionManager;
        synchronized (lock) {
            // Rebuild the session manager only when the DRM configuration changes
            if (!Util.areEqual(keyRequest, lastKeyRequest)) {
                lastKeyRequest = keyRequest;
                // Only one manager is cached, so switching back and forth between two different
                // configurations rebuilds a manager on every switch.
                cachedSessionManager = createSessionManager(keyRequest);
            }
            sessionManager = (DrmSessionManager) androidx.media3.common.util.Assertions.checkNotNull(cachedSessionManager);
        }
        return sessionManager;
    }

    /**
     * Both values default to 0 when lastResumeTime or either of its keys is missing, e.g.
     * {"lastResumeTime":{"syncDelta":5}} gives TimeRange(0, 5).
     */
    private TimeRange parseResumeSetting(String jsonStr) {
        TimeRange resumeSetting = new TimeRange();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            long serverSyncDelta = 0;
            long resumeAtTime = 0;
            if (jsonObject.has("lastResumeTime")) {
                JSONObject resumeJson = jsonObject.getJSONObject("lastResumeTime");
                if (resumeJson.has("syncDelta")) {
                    serverSyncDelta = resumeJson.getLong("syncDelta");
                }
                if (resumeJson.has("resumeTime")) {
                    // resumeTime is scaled by 1000, e.g. 42 becomes 42000, while syncDelta is kept
                    // as read.
                    resumeAtTime = resumeJson.getLong("resumeTime") * 1000;
                }
            }
            resumeSetting = new TimeRange(resumeAtTime, serverSyncDelta);
        } catch (JSONException e2) {
            ApiUsageTracker.getInstance(this.context).report(e2, null, true);
        }
        return resumeSetting;
    }

    /**
     * A missing annotationCode gives null, and invalid JSON throws to the caller. Any
     * reVerifyString is stored as a side effect before returning.
     */
    private String parseAnnotationCode(String jsonStr) throws JSONException {
        JSONObject meta = new JSONObject(jsonStr);
        String annotationCode = meta.has("annotationCode") ? meta.getString("annotationCode") : null;
        if (meta.has("reVerifyString")) {
            notifyReVerify(meta.getString("reVerifyString"));
        }
        return annotationCode;
    }

    /**
     * Hands the string to the shared SessionTokenStore singleton, so it is visible outside this
     * provider.
     */
    void notifyReVerify(String reVerifyString) {
        SessionTokenStore.getInstance().setToken(reVerifyString);
    }

    /**
     * Every option is read as a string from keyRequest.licenseRequestHeaders. A flag counts as set only when its value
     * matches its fixed word exactly, so any other value, including null, means false.
     */
    private DrmSessionManager createSessionManager(MediaItem.DrmConfiguration keyRequest) {
        String packageName = (String) keyRequest.licenseRequestHeaders.getOrDefault("packageName", null);
        String failOnKeyRequestWithExpiry = (String) keyRequest.licenseRequestHeaders.getOrDefault("failOnKeyRequestWithExpiry", null);
        String playerTypeWrapped = (String) keyRequest.licenseRequestHeaders.getOrDefault("wrapped", null);
        String otp = (String) keyRequest.licenseRequestHeaders.getOrDefault("otp", null);
        String playbackInfo = (String) keyRequest.licenseRequestHeaders.getOrDefault("playbackInfo", null);
        String clientSideVideoId = (String) keyRequest.licenseRequestHeaders.getOrDefault("videoId", null);
        // The license URI is used as the URL for both the HTTP callback and the request handler;
        // it is null when the configuration has none.
        String manifestUrl = keyRequest.licenseUri != null ? keyRequest.licenseUri.toString() : null;
        String attestationResult = (String) keyRequest.licenseRequestHeaders.getOrDefault("attestationResult", null);
        String sessionToken = (String) keyRequest.licenseRequestHeaders.getOrDefault("reVerificationKey", null);
        String integrityCloudId = (String) keyRequest.licenseRequestHeaders.getOrDefault("integrityCloudId", null);
        String isAttestationSkipped = (String) keyRequest.licenseRequestHeaders.getOrDefault("isAttestationSkipped", "false");
        String fallbackServerArrayString = (String) keyRequest.licenseRequestHeaders.getOrDefault("fallbackLicenseServerArray", null);
        String requestReferrer = (String) keyRequest.licenseRequestHeaders.getOrDefault("href", null);
        String userAgent = (String) keyRequest.licenseRequestHeaders.getOrDefault("userAgent", null);
        String offlinePlayback = (String) keyRequest.licenseRequestHeaders.getOrDefault("offlinePlayback", null);
        String extraPlayerViewId = (String) keyRequest.licenseRequestHeaders.getOrDefault("playerViewId", null);
        String l3Enforced = (String) keyRequest.licenseRequestHeaders.getOrDefault("l3EnforcementValue", "false");
        String attFailReason = (String) keyRequest.licenseRequestHeaders.getOrDefault("attFailReason", "-1");
        // attFailReason defaults to "-1" when absent, and a non-numeric value makes parseInt throw
        // NumberFormatException out of get.
        Objects.requireNonNull(attFailReason);
        int attestationFailureReason = Integer.parseInt(attFailReason);
        String attErrorJsonStr = (String) keyRequest.licenseRequestHeaders.getOrDefault("attErrorJsonStr", "");
        boolean isL3Enforced = l3Enforced != null && l3Enforced.equals("true");
        boolean attestationSkipped = isAttestationSkipped != null && isAttestationSkipped.equals("true");
        IntegrityResult integrityResult = new IntegrityResult(attestationResult, sessionToken, integrityCloudId, attestationSkipped, attestationFailureReason, attErrorJsonStr);
        boolean isPlaybackInfoWrapped = playerTypeWrapped != null && playerTypeWrapped.equals("wrapped");
        boolean isOfflinePlayback = offlinePlayback != null && offlinePlayback.equals("offlinePlayback");
        boolean shouldFailOnKeyRequestWithExpiry = failOnKeyRequestWithExpiry != null && failOnKeyRequestWithExpiry.equals("failOnKeyRequestWithExpiry");
        // Stays empty when the header is absent or its JSON array cannot be parsed; the parse
        // error is only logged.
        ArrayList<String> fallbackServers = new ArrayList<>();
        if (fallbackServerArrayString != null) {
            try {
                fallbackServers = VdoUtils.parseStringArray(fallbackServerArrayString);
            } catch (JSONException e2) {
                VdoUtils.logInfo("VdoDrmSessionManagerProvider", Log.getStackTraceString(e2));
            }
        }
        androidx.media3.datasource.DefaultHttpDataSource.Factory httpDataSourceFactory = new androidx.media3.datasource.DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        // The true argument makes the callback always use this URL instead of any URL carried in
        // the key request.
        HttpMediaDrmCallback dataSourceFactory = new HttpMediaDrmCallback(manifestUrl, true, httpDataSourceFactory);
        DrmLicenseRequestHandler licenseRequestHandler = new DrmLicenseRequestHandler(this.context.getResources(), packageName, shouldFailOnKeyRequestWithExpiry, isPlaybackInfoWrapped, otp, playbackInfo, clientSideVideoId, integrityResult, manifestUrl, fallbackServers, dataSourceFactory, this.sessionCallback, requestReferrer, extraPlayerViewId);
        // Set on the same callback instance already passed to the handler, so it applies to
        // requests made later.
        dataSourceFactory.setKeyRequestProperty("vdo-sdk", "Aegis/1.26.8-bg-zen-1");
        // When L3 is enforced, the Widevine DRM is opened with the L3 security level
        androidx.media3.exoplayer.drm.DefaultDrmSessionManager.Builder drmSessionManagerBuilder = new androidx.media3.exoplayer.drm.DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(androidx.media3.common.C.WIDEVINE_UUID, isL3Enforced ? uuid -> createDrmFallback(uuid) : FrameworkMediaDrm.DEFAULT_PROVIDER);
        // Offline playback keeps the library's default load error policy; only streaming gets
        // LicenseLoadErrorPolicy.
        if (!isOfflinePlayback) {
            drmSessionManagerBuilder.setLoadErrorHandlingPolicy(new DrmLicenseRequestHandler.LicenseLoadErrorPolicy());
        }
        androidx.media3.exoplayer.drm.DefaultDrmSessionManager drmSessionManager = drmSessionManagerBuilder.build(licenseRequestHandler);
        // With a stored key set id, the manager is put in mode 0 with that id instead of working
        // with fresh keys only.
        if (keyRequest.getKeySetId() != null) {
            drmSessionManager.setMode(0, keyRequest.getKeySetId());
        }
        return drmSessionManager;
    }

    /**
     * If the DRM cannot be opened (UnsupportedDrmException), a DummyExoMediaDrm is returned in its place, so the builder still
     * gets an instance instead of an exception.
     */
    private static androidx.media3.exoplayer.drm.ExoMediaDrm createDrmFallback(UUID uuid) {
        try {
            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(androidx.media3.common.C.WIDEVINE_UUID);
            mediaDrm.setPropertyString("securityLevel", "L3");
            return mediaDrm;
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }

    /**
     * Runs once for each license event; the three parses of the response are independent, so a
     * failure in one only logs and the rest still run.
     */
    private void handleSessionEvent(boolean sessionEstablished, String otp, String activationKey, String response, long activationTime) {
        String annotationCode;
        // A new analytics session is created only when sessionEstablished is true; otherwise an
        // existing one is looked up.
        Session sessionLogger = getDrmSession(otp, sessionEstablished);
        try {
            annotationCode = parseAnnotationCode(response);
        } catch (Exception e2) {
            annotationCode = null;
            VdoUtils.logInfo("VdoDrmSessionManagerProvider", Log.getStackTraceString(e2));
        }
        TimeRange serverResumeSetting = parseResumeSetting(response);
        ApiUsageTracker.getInstance(this.context).recordAnnotationCode(otp, annotationCode);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("tags")) {
                LicenseRecorder.recordTags(sessionLogger, jsonObject.getString("tags"));
            }
        } catch (Exception e3) {
            VdoUtils.logInfo("VdoDrmSessionManagerProvider", Log.getStackTraceString(e3));
        }
        // The annotation broadcast goes only to a non-empty view id and carries "" when no
        // annotation code was found.
        if (activationKey != null && !activationKey.isEmpty()) {
            Intent broadcastIntent = new Intent("vdo_player_annotation_filter");
            broadcastIntent.putExtra("vdo_player_view_id", activationKey);
            broadcastIntent.putExtra("vdo_player_annotation", annotationCode != null ? annotationCode : "");
            Context localContext = this.context;
            if (localContext != null) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(localContext).sendBroadcast(broadcastIntent);
            }
        }
        // Always sent, even when parsing failed, in which case it carries the default TimeRange.
        Intent intent = new Intent("server_resume_setting_action");
        intent.putExtra("server_resume_setting", serverResumeSetting);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        LicenseRecorder.recordActivationTime(sessionLogger, activationTime);
    }
}
