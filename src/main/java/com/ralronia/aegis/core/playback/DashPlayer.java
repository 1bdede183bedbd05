/*
 * Sets up and runs DRM-protected DASH playback on top of the shared ExoPlayer base class.
 * initPlayer reads the video metadata and JSON config and chooses online or offline manifest and
 * license URLs. It then fills mediaInfo and playerOptions and posts message 2 to eventHandler, or
 * message 1 carrying an ErrorResult when a step fails. createMediaSource later turns that state
 * into a MediaItem with a Widevine license setup (stored offline key set or online request
 * headers) and VTT subtitles. mapPlaybackError and its helpers turn media3 playback exceptions
 * into numeric codes and messages, and stop clears the per-playback fields.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import com.ralronia.aegis.core.dash.DashManifest;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.CaptionUtils;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.integrity.IntegrityProviderHolder;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.core.analytics.Session;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.Player;

/**
 * Per-playback state lives in the four instance fields below. initPlayer writes them,
 * createMediaSource, getLicenseRequest and clearOfflineCache read them, and stop resets them to
 * null.
 */
public final class DashPlayer extends com.ralronia.aegis.core.playback.AbstractExoPlayer {

    /**
     * One CookieManager is shared by every instance; the static block limits it to cookies from
     * the original server, and installCookieHandler registers it process-wide only if no default
     * handler exists yet.
     */
    private static final CookieManager cookieManager = new CookieManager();
    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Online this holds the config's dash URL; offline it holds a local file path from "ext_manf",
     * or "" when the cache holder is forced.
     */
    private String manifestUrl;
    /**
     * Cut before "/wv" for online and forced-offline playback, but kept whole for standard offline
     * playback, where it goes to the offline license request.
     */
    private String licenseUrl;
    /**
     * Key-set id decoded from base64 "ext_k"; it is set only for offline, non-forced playback and
     * feeds setKeySetId and the license-duration query.
     */
    private byte[] offlineKey;
    /**
     * Download request used to build the offline MediaItem and to list downloaded captions; null
     * unless the config carried one in offline mode.
     */
    private androidx.media3.exoplayer.offline.DownloadRequest downloadManager;

    public DashPlayer(Context context, Player player, SurfaceView surfaceView, Session session) {
        super(context, player, surfaceView, session);
    }

    @Override
    protected void initPlayer(InternalPlayer.PlaybackConfig config) {
        ErrorResult error = null;
        try {
            // Runs first because mediaInfo below needs pendingKey, pendingValue and
            // lastPositionMs; a bad metadata string falls to the outer catch with code 3100.
            parseMetadata(config.videoId);
            JsonConfig jsonConfig = new JsonConfig(config.videoId);
            try {
                // Cleared on each init so a reused player drops old tracks; online captions come
                // from the config here, while offline captions are added in createMediaSource. A
                // caption JSON error is only logged and playback goes on without them.
                captions.clear();
                if (config.cacheHolder.isIdle()) {
                    jsonConfig.addCaptions(captions);
                }
            } catch (JSONException e) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            }

            if (config.cacheHolder.isIdle()) {
                manifestUrl = jsonConfig.getManifestUrl("dash");
            }
            String licenseServerUrl = jsonConfig.getLicenseServerUrl();
            // Busy cache holder means offline playback; idle means online, and the two branches
            // set the URLs and resumeKey differently.
            if (config.cacheHolder.isBusy()) {
                try {
                    // init params for offline playback
                    resumeKey = config.initParams.mediaId;

                    // Forced offline uses the trimmed license base and an empty manifest; standard
                    // offline reads the manifest path from the userId JSON.
                    licenseUrl = config.cacheHolder.isForced() ? trimToBaseUrl(licenseServerUrl) : licenseServerUrl;
                    manifestUrl = config.cacheHolder.isForced() ? "" : new JSONObject(config.userId).getString("ext_manf");

                    if (config.downloadRequest != null) {
                        downloadManager = config.downloadRequest.request;
                    }

                    // offline license key
                    if (!config.cacheHolder.isForced()) {
                        // Base64.decode throws IllegalArgumentException on malformed input, which
                        // the catch below turns into code 4101.
                        offlineKey = Base64.decode(new JSONObject(config.userId).getString("ext_k"), Base64.DEFAULT);
                    }
                } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                    VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
                    final int errorCode = 4101;
                    String errorMessage = ErrorMessages.getErrorMessage(errorCode);
                    final int httpResponseCode = -1;
                    String httpResponseBody = e.getMessage();
                    String cause = e.getClass().getSimpleName();
                    error = new ErrorResult(errorCode, errorMessage, new ErrorDetail(cause, httpResponseCode, null, httpResponseBody));
                    Message msg = eventHandler.obtainMessage(1, error);
                    msg.sendToTarget();
                    return;
                }
            } else {
                try {
                    // trimToBaseUrl throws IllegalArgumentException when the license URL lacks
                    // "/wv", so a config without that marker ends with code 4101.
                    resumeKey = VdoUtils.decodeVideoId(config.initParams.playbackInfo);
                    licenseUrl = trimToBaseUrl(licenseServerUrl);
                } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                    VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
                    final int errorCode = 4101;
                    String errorMessage = ErrorMessages.getErrorMessage(errorCode);
                    final int httpResponseCode = -1;
                    String httpResponseBody = e.getMessage();
                    String cause = e.getClass().getSimpleName();
                    error = new ErrorResult(errorCode, errorMessage, new ErrorDetail(cause, httpResponseCode, null, httpResponseBody));
                    Message msg = eventHandler.obtainMessage(1, error);
                    msg.sendToTarget();
                    return;
                }
            }
            VdoUtils.logDebug("VdoDash", "[" + manifestUrl + ", " + licenseUrl + "]");

            // set mediaInfo
            final int mediaType = config.cacheHolder.isBusy() ? 2 : 1;
            mediaInfo = new MediaInfo(
                    mediaType,
                    resumeKey,
                    pendingKey,
                    pendingValue,
                    lastPositionMs
            );

            // Installed before any media source is built, so HTTP connections that consult the
            // default CookieHandler share this cookie store.
            installCookieHandler();

            try {
                JsonConfig cfg = new JsonConfig(config.videoId);
                // The scrub preview prefix exists only with a download request; otherwise an empty
                // string is passed.
                String scrubPreviewUrlPrefix = config.downloadRequest != null ? DownloadStatus.getScrubPreviewUrl(config.downloadRequest) : "";
                playerOptions = cfg.getPlayerOptions(config.initParams.mediaId, config.initParams.configMap, scrubPreviewUrlPrefix);
            } catch (Exception e) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
                playerOptions = new PlayerOption();
            }
            // Message 2 is the success signal and is reached only after every step above completed
            // without an early return.
            Message msg = eventHandler.obtainMessage(2);
            msg.sendToTarget();
        } catch (JSONException | NumberFormatException e) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            final int errorCode = 3100;
            String errorMessage = ErrorMessages.getErrorMessage(errorCode);
            final int httpResponseCode = -1;
            String httpResponseBody = e.getMessage();
            String cause = e.getClass().getSimpleName();
            error = new ErrorResult(errorCode, errorMessage, new ErrorDetail(cause, httpResponseCode, null, httpResponseBody));
            Message msg = eventHandler.obtainMessage(1, error);
            msg.sendToTarget();
        }
    }

    /**
     * Pairs a code with its looked-up message; mapDrmError returns these and mapPlaybackError
     * unpacks them.
     */
    private static Pair errorPair(int errorCode) {
        return Pair.create(errorCode, ErrorMessages.getErrorMessage(errorCode));
    }

    @Override
    protected ErrorResult mapPlaybackError(androidx.media3.common.PlaybackException error) {
        int errorCode;
        ErrorDetail errorDetail;
        Pair errPair;

        int httpResponseCode = -1;
        String cause;
        String epId = null;
        String errorMsg = null;
        Exception e;

        // Get the underlying error.
        androidx.media3.exoplayer.ExoPlaybackException playbackException = (androidx.media3.exoplayer.ExoPlaybackException) error;
        String errorTypeStr;
        switch (playbackException.type) {
            case androidx.media3.exoplayer.ExoPlaybackException.TYPE_SOURCE:
                errorTypeStr = "source";
                e = playbackException.getSourceException();

                // DRM session failures are checked before HTTP ones so license problems get DRM
                // codes even when raised from the source.
                if (e instanceof androidx.media3.exoplayer.drm.DrmSession.DrmSessionException) {
                    errPair = mapDrmError((androidx.media3.exoplayer.drm.DrmSession.DrmSessionException) e);
                    errorCode = ((Integer) errPair.first);
                    errorMsg = (String) errPair.second;
                    break;    // drm
                }

                if (e instanceof androidx.media3.datasource.HttpDataSource.HttpDataSourceException) {
                    try {
                        // The request URI identifies the failing endpoint; if the data spec or its
                        // URI is null, epId stays null and the segment branch below is used.
                        epId = ((androidx.media3.datasource.HttpDataSource.HttpDataSourceException) e).dataSpec.uri.toString();
                    } catch (NullPointerException ignored) {
                        // no ep id
                    }
                    // Only InvalidResponseCodeException carries a status; other HTTP failures keep
                    // -1 and fall into the else codes.
                    if (e instanceof androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) {
                        httpResponseCode = ((androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) e).responseCode;
                    }
                    // check if manifest error
                    if (epId != null && epId.contains("mpd")) {
                        if (httpResponseCode >= 400 && httpResponseCode < 500) {
                            errorCode = 5132;
                        } else if (httpResponseCode >= 500 && httpResponseCode < 600) {
                            errorCode = 5133;
                        } else {
                            errorCode = 5130;
                        }
                    } else {
                        if (httpResponseCode >= 400 && httpResponseCode < 500) {
                            errorCode = 5112;
                        } else if (httpResponseCode >= 500 && httpResponseCode < 600) {
                            errorCode = 5113;
                        } else {
                            errorCode = 5114;
                        }
                    }
                    break;
                } else if (e instanceof ParserException) {
                    errorCode = 6130;
                    break;
                } else if (playParams.cacheHolder.isBusy()) {
                    errorCode = mapExceptionCode(e);
                    break;
                }

                // default source error
                errorCode = 5110;
                break;
            case androidx.media3.exoplayer.ExoPlaybackException.TYPE_RENDERER:
                errorTypeStr = "renderer";
                e = playbackException.getRendererException();
                // Renderer errors follow the same order: DRM session first, then codec crypto
                // errors, then decoder setup, and 6120 for the rest.
                if (e instanceof androidx.media3.exoplayer.drm.DrmSession.DrmSessionException) {
                    errPair = mapDrmError((androidx.media3.exoplayer.drm.DrmSession.DrmSessionException) e);
                    errorCode = ((Integer) errPair.first);
                    errorMsg = (String) errPair.second;
                } else if (e instanceof MediaCodec.CryptoException) {
                    errorCode = mapCryptoError((MediaCodec.CryptoException) e);
                } else if (e instanceof MediaCodecRenderer.DecoderInitializationException) {
                    errorCode = 6122;
                } else {
                    // renderer error
                    errorCode = 6120;
                }
                break;
            default:
                errorTypeStr = "unexpected";
                e = playbackException.getUnexpectedException();
                errorCode = 6101;
                // isSurfaceError overrides the generic unexpected code 6101 with 6121.
                if (isSurfaceError(e)) {
                    errorCode = 6121;
                }
                break;
        }
        // The full stack trace becomes the detail text; it is null only when the exception type
        // had no underlying exception.
        cause = e != null ? Log.getStackTraceString(e) : null;

        errorDetail = new ErrorDetail(errorTypeStr, httpResponseCode, epId, cause);
        VdoUtils.logError("VdoDash", "epError: " + errorDetail.toString() + "--" + Log.getStackTraceString(playbackException));

        // for l1 errors: reset monitor and integrity provider
        if (errorCode == 2036 || errorCode == 2039) {
            resetMonitor();
            IntegrityProviderHolder.getInstance(context).clearProvider();
        }

        // A message already set by the DRM mapping, such as the license server's own text, is kept
        // over the table lookup.
        if (errorMsg == null) {
            errorMsg = ErrorMessages.getErrorMessage(errorCode);
        }
        return new ErrorResult(errorCode, errorMsg, errorDetail);
    }

    /**
     * Maps each known MediaCodec.CryptoException reason to 6190–6194; any other reason gives 6196.
     */
    private static int mapCryptoError(MediaCodec.CryptoException e) {
        switch(e.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                return 6190;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                return 6191;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                return 6192;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                return 6193;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                return 6194;
            default:
                return 6196;
        }
    }

    /**
     * Classifies by the cause of the session exception, testing the chain in order; a missing
     * cause or an unrecognised type gives 1250.
     */
    private static Pair mapDrmError(androidx.media3.exoplayer.drm.DrmSession.DrmSessionException error) {
        Throwable e = error.getCause();
        if (e == null) {
            return errorPair(1250);
        }

        if (e instanceof NotProvisionedException) {
            return errorPair(1253);
        } else if (e instanceof ResourceBusyException) {
            return errorPair(6161);
        } else if (e instanceof androidx.media3.exoplayer.drm.MediaDrmCallbackException) {
            // The callback exception only wraps the real failure, so its cause decides the code.
            e = e.getCause();
            int responseCode;
            if (e instanceof KeysExpiredException) {
                return errorPair(6187);
            } else if (e instanceof DrmLicenseRequestHandler.LicenseException) {
                // isKey separates key requests from any other request type, and each HTTP range
                // has one code per kind.
                boolean isKey = (((DrmLicenseRequestHandler.LicenseException) e).type == DrmLicenseRequestHandler.RequestType.KEY);
                Throwable cause = e.getCause();
                if (cause instanceof androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) {
                    responseCode = ((androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    // For example a 403 on a key request gives 2005, and the same status on
                    // another request gives 6178.
                    if (responseCode >= 400 && responseCode < 500) {
                        return isKey ? errorPair(2005) : errorPair(6178);
                    } else if (responseCode >= 500 && responseCode < 600) {
                        return isKey ? errorPair(5152) : errorPair(6179);
                    } else {
                        // A status outside 400–599, such as a redirect, still gives its own code
                        // per request kind.
                        return errorPair(isKey ? 5153 : 6197);
                    }
                } else if (cause instanceof SSLHandshakeException) {
                    return errorPair(5154);
                } else if (cause instanceof IOException) {
                    return errorPair(isKey ? 5151 : 6198);
                } else {
                    DrmLicenseRequestHandler.LicenseException licenseException = (DrmLicenseRequestHandler.LicenseException) e;
                    int serverErrorCode = licenseException.errorCode;
                    // A positive error code from the license server wins and keeps the server's
                    // message; zero or below falls through to the HTTP status.
                    if (serverErrorCode > 0) {
                        return Pair.create(serverErrorCode, licenseException.message);
                    }
                    responseCode = licenseException.httpStatus;
                    if (responseCode >= 400 && responseCode < 500) {
                        return isKey ? errorPair(2005) : errorPair(6178);
                    } else if (responseCode >= 500 && responseCode < 600) {
                        return isKey ? errorPair(5152) : errorPair(6179);
                    } else {
                        // An httpStatus outside 400–599 with no server code gives 5150 for key
                        // requests and 6177 otherwise.
                        return errorPair(isKey ? 5150 : 6177);
                    }
                }
            } else {
                return errorPair(1250);
            }
        } else if (e instanceof MediaCryptoException) {
            return errorPair(6163);
        } else if(e instanceof DeniedByServerException) {
            return errorPair(6164);
        } else if (e instanceof MediaDrm.MediaDrmStateException) {
            // Codes come from substrings of the state exception's message, first match winning; a
            // null or unmatched message gives 6156.
            String errorString = e.getMessage();
            if (errorString != null && errorString.contains("Failed to get provision request")) {
                return errorPair(6176);
            } else if (errorString != null && errorString.contains("Failed to handle provision response")) {
                return errorPair(6181);
            } else if (errorString != null && errorString.contains("Failed to get key request")) {
                return errorPair(6166);
            } else if (errorString != null && errorString.contains("Failed to handle key response")) {
                return errorPair(6172);
            } else if (errorString != null && errorString.contains("Failed to restore keys")) {
                return errorPair(6186);
            } else {
                return errorPair(6156);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof MediaDrmResetException) {
            return errorPair(6157);
        } else if (e instanceof IllegalStateException) {
            String errorString = e.getMessage();
            // This unsupported-scheme message is grouped with the generic 1250 code; other
            // IllegalStateExceptions give 6155.
            if (errorString != null && errorString.contains("Media does not support uuid")) {
                return errorPair(1250);
            }
            return errorPair(6155);
        } else {
            return errorPair(1250);
        }
    }

    // offline source errors: a missing local file gets its own code
    private int mapExceptionCode(Exception e) {
        // Walks the whole cause chain, so a FileNotFoundException nested at any depth inside a
        // FileDataSourceException gives 5161.
        Throwable cause = e;
        if (e instanceof androidx.media3.datasource.FileDataSource.FileDataSourceException) {
            while (cause != null) {
                if (cause instanceof FileNotFoundException) {
                    return 5161;
                }

                cause = cause.getCause();
            }
        } else if ("PlaceholderDataSource cannot be opened".equals(e.getMessage())) {
            return 5161;
        }

        return 5160;
    }

    @Override
    protected MediaItem createMediaSource(androidx.media3.datasource.DataSource.Factory factory, Handler mainHandler, String userAgent, RetryState retryState) {
        Uri manifestUri;
        // In the offline download-request branch below this URI is not used; without a download
        // request it is replaced by the DashManifest result.
        if (playParams.cacheHolder.isBusy()) {
            // offline manifest
            manifestUri = Uri.fromFile(new File(manifestUrl));
        } else {
            manifestUri = Uri.parse(manifestUrl);
        }

        // setup license requests
        MediaItem.DrmConfiguration drmRequest = getLicenseRequest(userAgent, retryState);

        // base source for current manifest
        MediaItem dashSource;    // base
        if (playParams.cacheHolder.isBusy() && playParams.downloadRequest != null) {
            dashSource = downloadManager.toMediaItem()
                    .buildUpon()
                    .setMediaId(playParams.initParams.mediaId)
                    .setDrmConfiguration(drmRequest)
                    .build();

            // re-add downloaded captions whose files still exist
            Caption c;
            for (Pair pp: CaptionUtils.getDownloadedCaptions(downloadManager)) {
                c = (Caption) pp.second;
                // Each caption is rebuilt with the stored file path as its URL, and only files
                // still on disk are added, so deleted caption files are skipped.
                c = new Caption((String)pp.first, c.getLang(), c.getLabel(), c.isDefault(), c.getCaptionName());
                if (new File((String)pp.first).exists()) {
                    captions.add(c);
                }
            }
        } else {
            // resolve the manifest uri
            try {
                // On failure the error is reported and the URI parsed or built above is kept.
                manifestUri = DashManifest.createManifest(context, resumeKey, playParams.videoId);
            } catch (Exception e) {
                ApiUsageTracker.getInstance(context).report(e, null, true);
            }

            dashSource = new MediaItem.Builder()
                        .setMediaId(playParams.cacheHolder.getSourceUrl())
                        .setUri(manifestUri)
                        .setMimeType("application/dash+xml")
                        .setDrmConfiguration(drmRequest)
                        .build();
        }

        // With no captions the base item is returned unchanged.
        if (captions.isEmpty()) {
            return dashSource;
        }

        try {
            List<MediaItem.SubtitleConfiguration> caps = new ArrayList<>();
            MediaItem.SubtitleConfiguration c;
            for (Caption cc: captions) {
                // Every caption is declared as text/vtt whatever its file holds.
                c = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(cc.getUrl()))
                        .setMimeType("text/vtt")    // vtt
                        .setLanguage(cc.getLang())
                        .setLabel(cc.getLabel())
                        .build();
                caps.add(c);
            }

            return dashSource.buildUpon()
                    .setSubtitleConfigurations(caps)
                    .build();
        } catch (Exception e) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
        }

        return dashSource;
    }

    @Override
    public void release() {
        // Adds nothing beyond the base class; per-playback fields are cleared in stop, not here.
        super.release();
    }

    /**
     * Title is required, description defaults to "NA", and duration is a seconds string turned
     * into milliseconds, so "125" gives 125000. A non-numeric duration throws
     * NumberFormatException, and int arithmetic wraps above 2147483 seconds.
     */
    private void parseMetadata(String metadataStr) throws JSONException {
        JSONObject met = new JSONObject(metadataStr);
        pendingKey = met.getString("title");
        pendingValue = (met.has("description") ? met.getString("description") : "NA");    // no description, set to NA
        lastPositionMs = Integer.parseInt(met.getString("duration"))*1000;
    }

    /**
     * Cuts at the first "/wv", so "a/b/wv/c" becomes "a/b"; with no marker it throws
     * IllegalArgumentException, which initPlayer turns into code 4101.
     */
    private static String trimToBaseUrl(String licenseUrl) {
        int marker = licenseUrl.indexOf("/wv");
        if (marker < 0) {
            throw new IllegalArgumentException();
        }
        return licenseUrl.substring(0, marker);
    }

    private String getHref() {
        // Reads "href" from app-private shared preferences; null when never stored, and then the
        // header is left out.
        return context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE).getString("href", null);
    }

    private void installCookieHandler() {
        // An already installed default handler is left in place.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Only standard offline playback uses the stored key set; online and forced-offline playback
     * both send the full online license request.
     */
    private MediaItem.DrmConfiguration getLicenseRequest(String userAgent, RetryState retryState) {
        if (playParams.cacheHolder.isBusy() && !playParams.cacheHolder.isForced()) {
            // offline standard
            return buildOfflineLicenseRequest(offlineKey, licenseUrl, retryState);
        }
        return buildLicenseRequest(userAgent, licenseUrl, playParams, retryState);
    }

    /**
     * Collects identity, session and attestation values and sends them as license request headers
     * on a Widevine configuration with no key set.
     */
    private MediaItem.DrmConfiguration buildLicenseRequest(String userAgent, String licenseUrl, InternalPlayer.PlaybackConfig pars, RetryState retryState) {
        String packageName = VdoUtils.getAppPackageName(context);    // may be null

        final String href = getHref();
        // L3 enforcement is on when this is an L3 retry, or when shouldEnforceAL3 says so for this
        // video, taking the attestation-skipped flag into account.
        final boolean l3EnforcementValue = retryState == RetryState.L3 ||
                ((pars!=null && pars.videoId != null) && (VdoUtils.shouldEnforceAL3(pars.videoId, pars.drmParams != null && pars.drmParams.attestationSkipped)));

        String licenseServerArray = null;
        if (pars != null) {
            try {
                // A JSON error here just leaves the fallback header out.
                licenseServerArray = new JsonConfig(pars.videoId).getFallbackLicenseServers();
            } catch (JSONException e) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            }
        }

        // setup query params
        Map<String, String> params = new HashMap<String, String>();

        if (packageName != null) {
            params.put("packageName", packageName);
        }
        // The "wrapped" marker is added on every request.
        params.put("wrapped", "wrapped");
        if (pars.initParams.otp != null) {
            params.put("otp", pars.initParams.otp);    // otplayback
        }
        if (pars.initParams.playbackInfo != null) {
            params.put("playbackInfo", pars.initParams.playbackInfo);    // otplayback
        }
        if (pars.sessionToken != null) {
            params.put("playerViewId",pars.sessionToken);
        }
        if (pars.initParams.mediaId != null) {
            params.put("videoId", pars.initParams.mediaId);
        }
        params.put("l3EnforcementValue", l3EnforcementValue ? "true" : "false");

        // l1 params
        if (pars.drmParams != null) {
            if (pars.drmParams.attestationResult != null) {
                params.put("attestationResult", pars.drmParams.attestationResult);
            }
            if (pars.drmParams.reVerificationKey != null) {
                params.put("reVerificationKey", pars.drmParams.reVerificationKey);
            }
            if (pars.drmParams.integrityCloudId != null) {
                params.put("integrityCloudId", pars.drmParams.integrityCloudId);
            }
            params.put("isAttestationSkipped", pars.drmParams.attestationSkipped ? "true" : "false");
            params.put("attFailReason", String.valueOf(pars.drmParams.attFailReason));
            params.put("attErrorJsonStr", pars.drmParams.attErrorJson != null ? pars.drmParams.attErrorJson : "");
        }

        if (href != null) {
            params.put("href", href);
        }
        if (userAgent != null) {
            params.put("userAgent", userAgent);
        }
        if (licenseServerArray != null) {
            params.put("fallbackLicenseServerArray", licenseServerArray);
        }

        // build drm configuration
        return new MediaItem.DrmConfiguration.Builder(androidx.media3.common.C.WIDEVINE_UUID).setLicenseUri(licenseUrl).setLicenseRequestHeaders(params).build();
    }

    /**
     * Same core keys as the online request, plus the offline markers and a fixed userAgent. The L3
     * decision uses isAL3Enforced rather than shouldEnforceAL3.
     */
    private MediaItem.DrmConfiguration buildOfflineLicenseRequest(byte[] offlineKey, String licenseUrl, RetryState retryState) {
        // Reads playParams directly. Unlike the online request it adds no href, attestation values
        // or fallback servers.
        final UUID uuid = androidx.media3.common.C.WIDEVINE_UUID;
        final String packageName = VdoUtils.getAppPackageName(context);    // may be null
        final boolean l3EnforcementValue = retryState == RetryState.L3 ||
                ((playParams.videoId != null) && (VdoUtils.isAL3Enforced(playParams.videoId)));

        // setup query params
        Map<String, String> params = new HashMap<String, String>();

        if (packageName != null) {
            params.put("packageName", packageName);
        }
        // This marker and "offlinePlayback" below tell offline license requests apart from online
        // ones.
        params.put("failOnKeyRequestWithExpiry", "failOnKeyRequestWithExpiry");
        params.put("wrapped", "wrapped");
        if (playParams.initParams.otp != null) {
            params.put("otp", playParams.initParams.otp);    // otplayback
        }
        if (playParams.initParams.playbackInfo != null) {
            params.put("playbackInfo", playParams.initParams.playbackInfo);    // otplayback
        }
        if (playParams.sessionToken != null) {
            params.put("playerViewId",playParams.sessionToken);
        }
        if (playParams.initParams.mediaId != null) {
            params.put("videoId", playParams.initParams.mediaId);
        }
        params.put("l3EnforcementValue", l3EnforcementValue ? "true" : "false");

        params.put("userAgent", "VdoDash");
        params.put("offlinePlayback", "offlinePlayback");

        // build drm configuration with the offline key set
        return new MediaItem.DrmConfiguration.Builder(uuid).setLicenseUri(licenseUrl).setLicenseRequestHeaders(params).setKeySetId(offlineKey).build();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        // Returns what initPlayer stored, including its default PlayerOption fallback.
        return playerOptions;
    }

    @Override
    protected void clearOfflineCache() {
        // get playback duration left
        long durationLeft = -1;
        long licDurationLeft = -1;
        try {
            OfflineLicenseHelper drm = OfflineLicenseHelper.newWidevineInstance(licenseUrl,
                    new androidx.media3.datasource.DefaultHttpDataSource.Factory()
                            .setUserAgent("VdoDash"),
                    new androidx.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher());
            // first is the remaining license duration and second the remaining playback duration,
            // both in seconds.
            Pair<Long, Long> durations = drm.getLicenseDurationRemainingSec(offlineKey);
            licDurationLeft = durations.first;
            durationLeft = durations.second;
            VdoUtils.logDebug("VdoDash", "lic rem "+licDurationLeft+", playback "+durationLeft);
            drm.release();
        } catch (Exception e) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
        }

        // report remaining license durations
        try {
            // Recording has its own try block, so a failed query still reports -1 values and a
            // recording failure is only logged.
            LicenseRecorder.record(eventLogger, licDurationLeft, durationLeft);
        } catch (Exception e) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        // The base class stops first, then the per-playback fields are nulled, so a later
        // initPlayer must set them again before createMediaSource runs.
        super.stop();
        manifestUrl = null;
        licenseUrl = null;
        offlineKey = null;
        downloadManager = null;
    }
}
