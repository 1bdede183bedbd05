/*
 * Builds an OfflineLicenseHelper around a Widevine DefaultDrmSessionManager whose license requests
 * go through a DrmLicenseRequestHandler that posts to mediaUrl with an HttpMediaDrmCallback. When
 * a signature JSON is passed, mediaUrl is cut to its base before "/wv", and the token with either
 * its videoId or its playbackInfo becomes the request parameters. Each license response reaches
 * onLicenseResponse, which fills the fields behind getAnnotationCode and getMetaData and hands any
 * reVerifyString to the shared SessionTokenStore. After construction, createKeyRequest downloads a
 * license for a format, processKeyResponse reads the time left on those key bytes, and release
 * frees the helper.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.SessionTokenStore;
import com.ralronia.aegis.core.network.SchemeRouterDataSource;
import com.ralronia.aegis.core.playback.DrmLicenseRequestHandler;
import com.ralronia.aegis.player.VdoInitParams;

import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.C;
import androidx.media3.common.Format;

public class OfflineLicenseDownloader {

    private final Context context;
    private OfflineLicenseHelper session;
    /**
     * Both fields stay null until a license response carries the key, and keep their last value
     * when a later response lacks it.
     */
    private String annotationCode;
    private String metaData;

    /**
     * Takes the key set id bytes returned by createKeyRequest; media3 returns a Pair of the
     * remaining license and playback durations in seconds.
     */
    public Pair processKeyResponse(byte[] keyResponse) throws androidx.media3.exoplayer.drm.DrmSession.DrmSessionException {
        return session.getLicenseDurationRemainingSec(keyResponse);
    }

    /**
     * Used as the factory only when synchronizeIntegrity is true. It forces "securityLevel" to
     * "L3", and if construction throws UnsupportedDrmException it returns a DummyExoMediaDrm instead, so the builder never
     * receives null.
     */
    private static ExoMediaDrm createDrm(UUID drmScheme) {
        try {
            FrameworkMediaDrm drm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            drm.setPropertyString("securityLevel", "L3");
            return drm;
        }
        catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }

    public String getMetaData() {
        return metaData;
    }

    public void release() {
        session.release();
    }

    private static String trimToBaseUrl(String url) {
        // the base url is everything before the widevine path segment
        final String suffix = "/wv";
        // indexOf finds the first "/wv", so "host/v1/wv/lic" becomes "host/v1"; a URL with no
        // "/wv" throws, and the constructor rethrows that as IllegalArgumentException.
        int index = url.indexOf(suffix);
        if (index < 0) throw new IllegalArgumentException();

        return url.substring(0, index);
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    private void handleReVerify(String token) {
        // Replaces the token held by the process-wide SessionTokenStore instance.
        SessionTokenStore.getInstance().setToken(token);
    }

    /**
     * Only responseBody is read; the other arguments are ignored. Each of the three keys is
     * optional. A body that is not JSON is logged, then rethrown as IllegalArgumentException to
     * the code that invoked the callback.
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
                metaData = VdoUtils.decodeLicenseFlag(responseJson.getString("metaData"));
            }
            if (responseJson.has("reVerifyString")) {
                handleReVerify(responseJson.getString("reVerifyString"));
            }
        } catch (JSONException e) {
            VdoUtils.logInfo("OfflineLicenseDownloader", Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * downloadLicense returns the key set id of the offline license, which is the input
     * processKeyResponse expects.
     */
    public byte[] createKeyRequest(Format format) throws androidx.media3.exoplayer.drm.DrmSession.DrmSessionException {
        return session.downloadLicense(format);
    }

    public OfflineLicenseDownloader(
            Context context,
            SchemeRouterDataSource.SchemeRouterDataSourceFactory dataSourceFactory,
            String mediaUrl,
            ArrayList trackList,
            String signature,
            IntegrityResult integrityResult,
            boolean synchronizeIntegrity
    ) throws JSONException {
        // A null signature skips URL trimming and leaves initParams null, so the request handler
        // gets null otp and playbackInfo.
        boolean hasRoot = signature != null;
        VdoInitParams initParams = null;
        if (hasRoot) {
            try {
                mediaUrl = trimToBaseUrl(mediaUrl);
            } catch (Exception e) {
                // Only the message is kept; the original exception is not attached as the cause.
                throw new IllegalArgumentException(e.getMessage());
            }
            // These JSON reads sit outside the try below, so a malformed signature or a missing
            // key throws JSONException out of the constructor.
            JSONObject signatureJson = new JSONObject(signature);
            // A dotted token is paired with videoId through createParamsWithToken; any other token
            // is paired with playbackInfo through createParamsWithOtp.
            boolean isOtpPlaybackInfoPair = VdoUtils.isDottedPair(signatureJson.getString("token"));
            String token = signatureJson.getString("token");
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
        String packageName = VdoUtils.getAppPackageName(context);
        try {
            // With synchronizeIntegrity false the stock framework provider is used; with true,
            // createDrm supplies the DRM. The same mediaUrl serves as the handler's URL and as the
            // HttpMediaDrmCallback license URL.
            androidx.media3.exoplayer.drm.DefaultDrmSessionManager mediaDrm = new androidx.media3.exoplayer.drm.DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(
                            C.WIDEVINE_UUID,
                            !synchronizeIntegrity ? FrameworkMediaDrm.DEFAULT_PROVIDER : OfflineLicenseDownloader::createDrm
                    )
                    .setLoadErrorHandlingPolicy(new DrmLicenseRequestHandler.LicenseLoadErrorPolicy())
                    .setKeyRequestParameters(null)
                    .build(new DrmLicenseRequestHandler(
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
                            new HttpMediaDrmCallback(mediaUrl, false, dataSourceFactory),
                            (success, message, licenseUrl, responseBody, timestampMs) -> onLicenseResponse(success, message, licenseUrl, responseBody, timestampMs)
                    ));
            // A new event dispatcher with no listeners added.
            DrmSessionEventListener.EventDispatcher sessionManager = new DrmSessionEventListener.EventDispatcher();
            session = new OfflineLicenseHelper(mediaDrm, sessionManager);
        }
        catch (Exception e) {
            Log.e(OfflineLicenseDownloader.class.getName(), Log.getStackTraceString(e));
        }
    }
}
