/*
 * Static helpers that obtain an offline DRM license for a PlaybackSession and turn failures into
 * OfflineException codes. buildCredentials reads an optional token from the session's
 * audioLanguage JSON and, when a license URL is set, waits for integrity credentials. fetchLicense
 * passes those credentials to acquireLicense and maps its exceptions. acquireLicense loads the
 * DASH manifest from a URL or a local file, reads the DRM-bearing format of the first period, and
 * drives an OfflineLicenseDownloader through the key request, metadata, annotation code and key
 * response before releasing it.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.media3.datasource.HttpDataSource;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.integrity.IntegrityProviderHolder;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.SessionTokenStore;
import com.ralronia.aegis.core.network.SchemeRouterDataSource;
import com.ralronia.aegis.core.playback.DrmLicenseRequestHandler;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LicenseDownloader {

    private static final int CLIENT_ERROR_INVALID_USER_AUTH = 1050;
    private static final int CLIENT_ERROR_CREDENTIALS_INVALID = 1051;
    private static final int CLIENT_ERROR_TLS = 1052;
    private static final int CLIENT_ERROR_LICENSE_FETCH = 1060;
    /**
     * LICENSE_ERROR_FIRST through CLIENT_ERROR_NOT_AUTHORIZED bound the range of license error
     * codes that fetchLicense checks.
     */
    private static final int LICENSE_ERROR_FIRST = 2029;
    private static final int CLIENT_ERROR_CREDENTIALS_EXPIRED = 2036;
    private static final int CLIENT_ERROR_NOT_AUTHORIZED = 2039;

    /**
     * Walks the cause chain starting below e and returns the first LicenseException, or null when
     * the chain ends without one.
     */
    public static DrmLicenseRequestHandler.LicenseException findCause(androidx.media3.exoplayer.drm.DrmSession.DrmSessionException e) {
        Throwable trace = e;
        do {
            trace = trace.getCause();
            if (trace == null) {
                return null;
            }
        } while (!(trace instanceof DrmLicenseRequestHandler.LicenseException));
        return (DrmLicenseRequestHandler.LicenseException) trace;
    }

    /**
     * Returns a LicenseInfo built from the key request bytes, the annotation code, the metadata,
     * and the license and playback durations. Once the downloader has been created, it is released
     * on each exit: a failure in either try block, a null key request, or a successful
     * processKeyResponse.
     */
    public static LicenseInfo acquireLicense(Context context, PlaybackSession item, IntegrityResult creds)
            throws IOException, JSONException, InterruptedException, androidx.media3.exoplayer.drm.UnsupportedDrmException {
        final String KEY_REQ = "OffLicDlStep";
        VdoUtils.logVerbose(KEY_REQ, "get lic");
        String userAgent = VdoUtils.buildUserAgent(context, KEY_REQ);
        SchemeRouterDataSource.SchemeRouterDataSourceFactory df = new SchemeRouterDataSource.SchemeRouterDataSourceFactory().setUserAgent(userAgent);

        androidx.media3.exoplayer.dash.manifest.DashManifest m;
        if (item.playbackInfo.startsWith("http")) {
            m = androidx.media3.exoplayer.dash.DashUtil.loadManifest(df.createDataSource(), Uri.parse(item.playbackInfo));
        } else {
            String path = item.playbackInfo.replace("file://", "");
            m = androidx.media3.exoplayer.dash.DashUtil.loadManifest(df.createDataSource(), Uri.fromFile( new File(path)));
        }

        // Only the first period is searched for a format carrying DRM init data for the key
        // request.
        androidx.media3.common.Format f = androidx.media3.exoplayer.dash.DashUtil.loadFormatWithDrmInitData(df.createDataSource(), m.getPeriod(0));
        byte[] ks = null;
        String ac = null;
        String metadata = null;
        // preferSW is true only when an otp is present and VdoUtils.shouldEnforceAL3 agrees, and a
        // null creds counts as attestation not skipped.
        boolean preferSW = item.otp != null && VdoUtils.shouldEnforceAL3(item.otp, creds != null && creds.attestationSkipped);
        OfflineLicenseDownloader licenseDownloader = null;
        try {
            licenseDownloader = new OfflineLicenseDownloader(context, df, item.token, item.trackList, item.audioLanguage,creds, preferSW);
            ks = licenseDownloader.createKeyRequest(f);
        }catch (Exception e) {
            Log.e(KEY_REQ, Log.getStackTraceString(e));
            if (licenseDownloader != null) {
                licenseDownloader.release();
            }
            // The exception is rethrown unchanged, so fetchLicense can map it by its original
            // type.
            throw e;
        }
        if (ks == null) {
            licenseDownloader.release();
            throw new IllegalStateException("null ks");
        }
        long ldur;
        long pdur;
        try {
            VdoUtils.logVerbose(KEY_REQ, "ksid " + ks.length + " bytes");


            metadata = licenseDownloader.getMetaData();
            VdoUtils.logVerbose(KEY_REQ, "sl " + metadata);

            ac = licenseDownloader.getAnnotationCode();
            VdoUtils.logVerbose(KEY_REQ, "ac " + ac);

            // first holds the license duration and second the playback duration, as the log line
            // below shows.
            Pair<Long, Long> duration = licenseDownloader.processKeyResponse(ks);
            ldur = duration.first;
            pdur = duration.second;
            VdoUtils.logVerbose(KEY_REQ, "duration license " + duration.first + ", playback "+duration.second);
            licenseDownloader.release();
        } catch (Exception e) {
            Log.e(KEY_REQ, Log.getStackTraceString(e));
            licenseDownloader.release();
            throw e;
        }
        return new LicenseInfo(ks, ac, metadata, ldur, pdur);
    }

    /**
     * Returns null when the session has no license URL; otherwise it blocks in awaitResult until
     * credentials arrive. Malformed audioLanguage JSON fails with CLIENT_ERROR_INVALID_USER_AUTH,
     * and a failed fetch fails with CLIENT_ERROR_CREDENTIALS_INVALID.
     */
    public static IntegrityResult buildCredentials(@NonNull Context context, @NonNull PlaybackSession input) throws OfflineException {
        String token = null;
        if (input.audioLanguage != null) {
            try {
                JSONObject authInfo = new JSONObject(input.audioLanguage);
                if (authInfo.has("token")) {
                    token = authInfo.getString("token");
                }
            } catch (JSONException e) {
                throw new OfflineException(CLIENT_ERROR_INVALID_USER_AUTH, -1,
                        e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
        IntegrityResult creds = null;
        if (input.licenseUrl != null && !input.licenseUrl.isEmpty()) {
            LicenseFetchWaiter credentialFuture = new LicenseFetchWaiter(context, token,
                    input.licenseUrl, input.offline);
            try {
                creds = credentialFuture.awaitResult();
            } catch (LicenseFetchWaiter.FetchException e) {
                throw new OfflineException(CLIENT_ERROR_CREDENTIALS_INVALID, -1,
                        e.error.message, e);
            }
        }

        return creds;
    }

    /**
     * Each failure from acquireLicense becomes one OfflineException, with its code, sub code and
     * detail chosen by the type of the exception.
     */
    public static LicenseInfo fetchLicense(Context context, PlaybackSession item, IntegrityResult creds)
            throws OfflineException {
        try {
            return acquireLicense(context, item, creds);
        } catch (androidx.media3.exoplayer.drm.DrmSession.DrmSessionException e) {
            int code = CLIENT_ERROR_LICENSE_FETCH;
            int subCode = -1;
            String detail = e.getClass().getSimpleName() + ": " + e.getMessage();
            DrmLicenseRequestHandler.LicenseException translated = findCause(e);
            if (translated != null) {
                // Within the license error range, only the expired and not-authorized codes clear
                // the stored session token and the integrity provider.
                if (translated.errorCode >= LICENSE_ERROR_FIRST
                        && translated.errorCode <= CLIENT_ERROR_NOT_AUTHORIZED) {
                    boolean jwtExpired = translated.errorCode == CLIENT_ERROR_CREDENTIALS_EXPIRED;
                    jwtExpired = jwtExpired || translated.errorCode == CLIENT_ERROR_NOT_AUTHORIZED;
                    if (jwtExpired) {
                        SessionTokenStore.getInstance().clearToken();
                        IntegrityProviderHolder.getInstance(context).clearProvider();
                    }
                }
                // A TLS handshake failure under the license error takes precedence over the
                // license error's own code. Otherwise the license error's code, HTTP status and
                // message pass through, and the class name is used when the message is null.
                if (translated.getCause() instanceof SSLHandshakeException) {
                    code = CLIENT_ERROR_TLS;
                    subCode = translated.httpStatus;
                    detail = "Unable to establish a secure connection";
                } else {
                    code = translated.errorCode;
                    subCode = translated.httpStatus;
                    detail = translated.message;
                    if (detail == null) {
                        detail = translated.getClass().getSimpleName();
                    }
                }
            } else if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException drpr =
                            (HttpDataSource.InvalidResponseCodeException) e.getCause();
                    subCode = drpr.responseCode;
                    detail = "License denied: " + drpr.responseCode;
                }
                code = CLIENT_ERROR_INVALID_USER_AUTH;
            }

            // keep the license error as cause when there is one
            throw new OfflineException(code, subCode, detail, translated != null ? translated : e);

        } catch (androidx.media3.exoplayer.drm.UnsupportedDrmException | IllegalStateException e){
            String detail = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new OfflineException(CLIENT_ERROR_LICENSE_FETCH, -1, detail, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new OfflineException(CLIENT_ERROR_INVALID_USER_AUTH, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new OfflineException(CLIENT_ERROR_INVALID_USER_AUTH, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
