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

import i1.a0_2;
import i1.c0_2;
import i1.o0_2;
import i1.p0_2;
import i1.z0_2;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import t0.f0_2;

import w0.g1_2;

/**
 * Supplies a DRM session manager per media item, reusing the one already built while the item's
 * DRM configuration equals the last one seen.
 */
public class DrmSessionManagerProvider implements a0_2 {
    private final Context context;
    private final Object lock;
    private f0_2.f_2 lastKeyRequest;
    private i1.x_2 cachedSessionManager;
    /**
     * Kept in a field so every license handler built by this provider reports into
     * handleSessionEvent.
     */
    private final DrmLicenseRequestHandler.LicenseCallback sessionCallback = (sessionEstablished, otp, activationKey, response, activationTime) ->
            handleSessionEvent(sessionEstablished, otp, activationKey, response, activationTime);

    private Session getDrmSession(String otp, boolean create) {
        return SessionManager.getInstance().getSession(otp, create);
    }

    public DrmSessionManagerProvider(Context context) {
        this.context = context;
        lock = new Object();
    }

    @Override // i1.a0_2
    public i1.x_2 get(f0_2 mediaItem) {
        w0.a_2.f(mediaItem.b);
        f0_2.f_2 keyRequest = mediaItem.b.c;
        // Items with no DRM configuration get the shared i1.x_2.a instead of a newly built
        // manager.
        if (keyRequest == null) {
            return i1.x_2.a;
        }
        i1.x_2 sessionManager;
        // The lock keeps lastKeyRequest and cachedSessionManager in step, so a concurrent caller
        // never pairs a new request with the old manager.
        synchronized (lock) {
            // Rebuild the session manager only when the DRM configuration changes
            if (!g1_2.f(keyRequest, lastKeyRequest)) {
                lastKeyRequest = keyRequest;
                cachedSessionManager = createSessionManager(keyRequest);
            }
            sessionManager = (i1.x_2) w0.a_2.f(cachedSessionManager);
        }
        return sessionManager;
    }

    /**
     * Missing keys default to 0. resumeTime arrives in seconds and is kept in milliseconds, e.g.
     * 95 becomes 95000. Malformed JSON is logged and an empty TimeRange is returned instead.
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
                    resumeAtTime = resumeJson.getLong("resumeTime") * 1000;
                }
            }
            resumeSetting = new TimeRange(resumeAtTime, serverSyncDelta);
        } catch (JSONException e2) {
            ApiUsageTracker.getInstance(this.context).logException(e2, null, true);
        }
        return resumeSetting;
    }

    /**
     * A reVerifyString in the response replaces the stored session token before the annotation
     * code is returned. Returns null when there is no annotationCode and throws on malformed JSON.
     */
    private String parseAnnotationCode(String jsonStr) throws JSONException {
        JSONObject meta = new JSONObject(jsonStr);
        String annotationCode = meta.has("annotationCode") ? meta.getString("annotationCode") : null;
        if (meta.has("reVerifyString")) {
            notifyReVerify(meta.getString("reVerifyString"));
        }
        return annotationCode;
    }

    void notifyReVerify(String reVerifyString) {
        SessionTokenStore.getInstance().setToken(reVerifyString);
    }

    /**
     * Every option is read as a string from keyRequest.e. A flag counts as set only when its value
     * matches its fixed word exactly, so any other value, including null, means false.
     */
    private i1.x_2 createSessionManager(f0_2.f_2 keyRequest) {
        String packageName = (String) keyRequest.e.getOrDefault("packageName", null);
        String failOnKeyRequestWithExpiry = (String) keyRequest.e.getOrDefault("failOnKeyRequestWithExpiry", null);
        String playerTypeWrapped = (String) keyRequest.e.getOrDefault("wrapped", null);
        String otp = (String) keyRequest.e.getOrDefault("otp", null);
        String playbackInfo = (String) keyRequest.e.getOrDefault("playbackInfo", null);
        String clientSideVideoId = (String) keyRequest.e.getOrDefault("videoId", null);
        String manifestUrl = keyRequest.c != null ? keyRequest.c.toString() : null;
        String attestationResult = (String) keyRequest.e.getOrDefault("attestationResult", null);
        String sessionToken = (String) keyRequest.e.getOrDefault("reVerificationKey", null);
        String integrityCloudId = (String) keyRequest.e.getOrDefault("integrityCloudId", null);
        String isAttestationSkipped = (String) keyRequest.e.getOrDefault("isAttestationSkipped", "false");
        String fallbackServerArrayString = (String) keyRequest.e.getOrDefault("fallbackLicenseServerArray", null);
        String requestReferrer = (String) keyRequest.e.getOrDefault("href", null);
        String userAgent = (String) keyRequest.e.getOrDefault("userAgent", null);
        String offlinePlayback = (String) keyRequest.e.getOrDefault("offlinePlayback", null);
        String extraPlayerViewId = (String) keyRequest.e.getOrDefault("playerViewId", null);
        String l3Enforced = (String) keyRequest.e.getOrDefault("l3EnforcementValue", "false");
        // A key present with a null value fails requireNonNull, and a non-numeric value makes
        // parseInt throw; either one aborts building the manager.
        String attFailReason = (String) keyRequest.e.getOrDefault("attFailReason", "-1");
        Objects.requireNonNull(attFailReason);
        int attestationFailureReason = Integer.parseInt(attFailReason);
        String attErrorJsonStr = (String) keyRequest.e.getOrDefault("attErrorJsonStr", "");
        boolean isL3Enforced = l3Enforced != null && l3Enforced.equals("true");
        boolean attestationSkipped = isAttestationSkipped != null && isAttestationSkipped.equals("true");
        IntegrityResult integrityResult = new IntegrityResult(attestationResult, sessionToken, integrityCloudId, attestationSkipped, attestationFailureReason, attErrorJsonStr);
        boolean isPlaybackInfoWrapped = playerTypeWrapped != null && playerTypeWrapped.equals("wrapped");
        boolean isOfflinePlayback = offlinePlayback != null && offlinePlayback.equals("offlinePlayback");
        boolean shouldFailOnKeyRequestWithExpiry = failOnKeyRequestWithExpiry != null && failOnKeyRequestWithExpiry.equals("failOnKeyRequestWithExpiry");
        // A malformed fallback server list is logged and leaves the list empty rather than failing
        // the build.
        ArrayList<String> fallbackServers = new ArrayList<>();
        if (fallbackServerArrayString != null) {
            try {
                fallbackServers = VdoUtils.parseStringArray(fallbackServerArrayString);
            } catch (JSONException e2) {
                VdoUtils.logInfo("VdoDrmSessionManagerProvider", Log.getStackTraceString(e2));
            }
        }
        androidx.media3.datasource.q_2.b_2 httpDataSourceFactory = new androidx.media3.datasource.q_2.b_2().c(userAgent);
        p0_2 dataSourceFactory = new p0_2(manifestUrl, true, httpDataSourceFactory);
        DrmLicenseRequestHandler licenseRequestHandler = new DrmLicenseRequestHandler(this.context.getResources(), packageName, shouldFailOnKeyRequestWithExpiry, isPlaybackInfoWrapped, otp, playbackInfo, clientSideVideoId, integrityResult, manifestUrl, fallbackServers, dataSourceFactory, this.sessionCallback, requestReferrer, extraPlayerViewId);
        dataSourceFactory.c("vdo-sdk", "Aegis/1.26.8-bg-zen-1");
        // When L3 is enforced, the Widevine DRM is opened with the L3 security level
        i1.h_2.b_2 drmSessionManagerBuilder = new i1.h_2.b_2()
                .g(t0.k_2.d, isL3Enforced ? uuid -> createDrmFallback(uuid) : o0_2.d);
        // The custom license load-error policy is installed only for streaming; offline playback
        // keeps the builder's default.
        if (!isOfflinePlayback) {
            drmSessionManagerBuilder.c(new DrmLicenseRequestHandler.LicenseLoadErrorPolicy());
        }
        i1.h_2 drmSessionManager = drmSessionManagerBuilder.a(licenseRequestHandler);
        if (keyRequest.f() != null) {
            drmSessionManager.F(0, keyRequest.f());
        }
        return drmSessionManager;
    }

    /**
     * If the DRM cannot be opened (z0_2), a c0_2 is returned in its place, so the builder still
     * gets an instance instead of an exception.
     */
    private static i1.f0_2 createDrmFallback(UUID uuid) {
        try {
            o0_2 mediaDrm = o0_2.C(t0.k_2.d);
            mediaDrm.D("securityLevel", "L3");
            return mediaDrm;
        } catch (z0_2 e) {
            return new c0_2();
        }
    }

    /**
     * Runs once for each license callback. Each parsing step fails on its own: a bad annotation,
     * resume or tags section is logged and the remaining steps still run, so the resume broadcast
     * and activation time are always sent.
     */
    private void handleSessionEvent(boolean sessionEstablished, String otp, String activationKey, String response, long activationTime) {
        String annotationCode;
        // sessionEstablished is passed through as the create flag of getSession.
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
        // The annotation broadcast needs a target view id. A null annotation code is sent as "".
        if (activationKey != null && !activationKey.isEmpty()) {
            Intent broadcastIntent = new Intent("vdo_player_annotation_filter");
            broadcastIntent.putExtra("vdo_player_view_id", activationKey);
            broadcastIntent.putExtra("vdo_player_annotation", annotationCode != null ? annotationCode : "");
            Context localContext = this.context;
            if (localContext != null) {
                r0.a_2.b(localContext).d(broadcastIntent);
            }
        }
        // Sent even when parsing failed; it then carries the empty TimeRange.
        Intent intent = new Intent("server_resume_setting_action");
        intent.putExtra("server_resume_setting", serverResumeSetting);
        r0.a_2.b(this.context).d(intent);
        LicenseRecorder.recordActivationTime(sessionLogger, activationTime);
    }
}
