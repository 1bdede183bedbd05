package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.dash.CoreUtils;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.SessionTokenStore;
import com.ralronia.aegis.core.network.SchemeRouterDataSource;
import com.ralronia.aegis.core.playback.DrmLicenseRequestHandler;
import com.ralronia.aegis.player.VdoInitParams;

import i1.c0_2;
import i1.f0_2;
import i1.o0_2;
import i1.p0_2;
import i1.v_2;
import i1.y0_2;
import i1.z0_2;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import t0.k_2;
import t0.z_2;

/**
 * Holds one session built in the constructor. Key request, key response and release all go through
 * it, and the license callback fills the annotation code and metadata fields.
 */
public class OfflineLicenseDownloader {

    private final Context context;
    private y0_2 session;
    private String annotationCode;
    private String metaData;

    public Pair processKeyResponse(byte[] keyResponse) throws i1.n_2.a_2 {
        return session.j(keyResponse);
    }

    /**
     * Used as the factory only when synchronizeIntegrity is true. It forces "securityLevel" to
     * "L3", and if construction throws z0_2 it returns a c0_2 instead, so the builder never
     * receives null.
     */
    private static f0_2 createDrm(UUID drmScheme) {
        try {
            o0_2 drm = o0_2.C(k_2.d);
            drm.D("securityLevel", "L3");
            return drm;
        }
        catch (z0_2 e) {
            return new c0_2();
        }
    }

    /**
     * Null until a license response containing "metaData" has been handled.
     */
    public String getMetaData() {
        return metaData;
    }

    public void release() {
        session.s();
    }

    private static String trimToBaseUrl(String url) {
        // the base url is everything before the widevine path segment
        final String suffix = "/wv";
        int index = url.indexOf(suffix);
        if (index < 0) throw new IllegalArgumentException();

        return url.substring(0, index);
    }

    /**
     * Null until a license response containing "annotationCode" has been handled.
     */
    public String getAnnotationCode() {
        return annotationCode;
    }

    private void handleReVerify(String token) {
        SessionTokenStore.getInstance().setToken(token);
    }

    /**
     * Only the body is read. Each key is optional, and an absent key keeps the earlier value. A
     * body that is not JSON is logged, then rethrown as IllegalArgumentException.
     */
    private void onLicenseResponse(boolean success,
                                   String message,
                                   String licenseUrl,
                                   String responseBody,
                                   long receivedTimestampMillis) {
        try {
            JSONObject responseJson = new JSONObject(responseBody);
            if (responseJson.has("annotationCode")) {
                annotationCode = responseJson.getString("annotationCode");
            }
            if (responseJson.has("metaData")) {
                metaData = CoreUtils.decodeLicenseFlag(responseJson.getString("metaData"));
            }
            if (responseJson.has("reVerifyString")) {
                // Replaces the token held by the shared SessionTokenStore instance for every user
                // of it.
                handleReVerify(responseJson.getString("reVerifyString"));
            }
        } catch (JSONException e) {
            CoreUtils.logInfo("OfflineLicenseDownloader", Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] createKeyRequest(z_2 format) throws i1.n_2.a_2 {
        return session.i(format);
    }

    /**
     * A null signature means no otp or playbackInfo is sent and mediaUrl is used as given. A
     * signature that is not JSON or has no "token" throws JSONException. A url without "/wv"
     * throws IllegalArgumentException.
     */
    public OfflineLicenseDownloader(
            Context context,
            SchemeRouterDataSource.SchemeRouterDataSourceFactory dataSourceFactory,
            String mediaUrl,
            ArrayList trackList,
            String signature,
            IntegrityResult integrityResult,
            boolean synchronizeIntegrity
    ) throws JSONException {
        boolean hasRoot = signature != null;
        VdoInitParams initParams = null;
        if (hasRoot) {
            try {
                mediaUrl = trimToBaseUrl(mediaUrl);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            JSONObject signatureJson = new JSONObject(signature);
            boolean isOtpPlaybackInfoPair = CoreUtils.isDottedPair(signatureJson.getString("token"));
            String token = signatureJson.getString("token");
            // A dotted token is paired with "videoId"; any other token is paired with
            // "playbackInfo". Each branch needs its own key to be present.
            if (isOtpPlaybackInfoPair) {
                initParams = VdoInitParams.createParamsWithToken(
                        token,
                        signatureJson.getString("videoId")
                );
            } else {
                initParams = VdoInitParams.createParamsWithOtp(
                        token,
                        signatureJson.getString("playbackInfo")
                );
            }
        }

        this.context = context;
        String packageName = CoreUtils.getAppPackageName(context);
        // A failure here is only logged and session stays null, so the constructor still returns
        // normally.
        try {
            i1.h_2 mediaDrm = new i1.h_2.b_2()
                    .g(
                            k_2.d,
                            !synchronizeIntegrity ? o0_2.d : OfflineLicenseDownloader::createDrm
                    )
                    .c(new DrmLicenseRequestHandler.LicenseLoadErrorPolicy())
                    .b(null)
                    .a(new DrmLicenseRequestHandler(
                            context.getResources(),
                            packageName,
                            false,
                            hasRoot,
                            initParams != null ? initParams.otp : null,
                            initParams != null ? initParams.playbackInfo : null,
                            null,
                            integrityResult,
                            mediaUrl,
                            trackList,
                            new p0_2(mediaUrl, false, dataSourceFactory),
                            (success, message, licenseUrl, responseBody, timestampMs) -> onLicenseResponse(success, message, licenseUrl, responseBody, timestampMs)
                    ));
            v_2.a_2 sessionManager = new v_2.a_2();
            session = new y0_2(mediaDrm, sessionManager);
        }
        catch (Exception e) {
            Log.e(OfflineLicenseDownloader.class.getName(), Log.getStackTraceString(e));
        }
    }
}
