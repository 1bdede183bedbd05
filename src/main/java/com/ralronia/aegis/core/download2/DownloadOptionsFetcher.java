/*
 * Builds the download options for one video through a chain of thread hops and reports the result
 * through an OptionsDownloader.Callback on the looper of the thread that called start. start
 * stores its inputs in shared fields and posts startSetup to the OpF worker. startSetup parses the
 * spec in createSpec, which runs resolveOptions on a short-lived thread. resolveOptions checks
 * that DASH with DRM is usable and posts requestDashOptions to the main looper, which hands a
 * manifest to a TrackExtractor whose onTracksReady or onError finishes the job. Failures become
 * ErrorDescription codes sent through postError, success goes through postOptions, and release
 * clears the callback under the same lock the notify methods hold, so later results are dropped.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralronia.aegis.core.dash.DashManifest;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches manifest and track info for a specified video.
 */
public final class DownloadOptionsFetcher implements TrackExtractor.Listener {

    private static final String TAG = "DOptF";

    /**
     * These error codes are passed to both ErrorDescription and ErrorMessages.getErrorMessage, and
     * CLIENT_ERROR is used for I/O failures that are not encoding errors.
     */
    private static final int CLIENT_ERROR_INVALID_REQUEST = 3106;
    private static final int CLIENT_ERROR = 5130;
    private static final int CLIENT_ERROR_DRM_UNAVAILABLE = 1222;
    private static final int CLIENT_ERROR_INVALID_OPTION = 3107;
    private static final int CLIENT_ERROR_TRACKS_UNAVAILABLE = 3108;

    @NonNull
    private final HandlerThread worker;
    @NonNull
    private final Handler workerHandler;

    @Nullable
    private OptionsDownloader.Callback callback = null;

    /**
     * These fields are written in start and read later from the worker, background and main
     * threads, so start must run before anything else uses them.
     */
    private JsonConfig spec;
    private Handler handler;
    private Context context;
    private String specJson;
    private String playbackInfo;
    private String token;
    private String sessionKey;

    public DownloadOptionsFetcher() {
        worker = new HandlerThread("OpF");
        worker.start();
        workerHandler = new Handler(worker.getLooper());
    }

    /**
     * Must be called on a thread that has a Looper: Looper.myLooper() is null otherwise, and every
     * result is posted back to that looper.
     */
    public synchronized void start(@NonNull Context context, String playbackInfo, String token, String specJson,
               String sessionKey, @NonNull OptionsDownloader.Callback optionsCallback) {
        this.handler = new Handler(Looper.myLooper());
        this.playbackInfo = playbackInfo;
        this.token = token;
        this.specJson = specJson;
        this.context = context;
        this.sessionKey = sessionKey;
        this.callback = optionsCallback;

        workerHandler.post(this::startSetup);
    }

    /**
     * Holding the lock while calling out means release waits for a callback that is running, and a
     * callback cleared by release is never invoked.
     */
    private void notifyReceived(DownloadOptions options) {
        synchronized (this) {
            if (callback != null) {
                callback.onOptionsReceived(options);
            }
        }
    }

    private void notifyNotReceived(ErrorDescription error) {
        synchronized (this) {
            if (callback != null) {
                callback.onOptionsNotReceived(error);
            }
        }
    }

    /**
     * HandlerThread.quit discards messages that have not yet run, so a startSetup still queued on
     * the worker never runs.
     */
    public synchronized void release() {
        this.callback = null;
        worker.quit();
    }

    /**
     * Returns "dash" only when the spec lists it, has a DASH URL and VdoUtils.isDrmAvailable is
     * true. Otherwise it returns null, and requestDashOptions reports that as
     * CLIENT_ERROR_DRM_UNAVAILABLE; a getDashUrl JSONException just moves the scan on.
     */
    private static String pickDashOption(JsonConfig mediaSpec) throws JSONException {
        final String[] types = mediaSpec.getTypes();
        VdoUtils.logVerbose("DOptF", Arrays.toString(types));
        for (String option : types) {
            if ("dash".equals(option)) {
                try {
                    String url = mediaSpec.getDashUrl();
                    if (url == null || !VdoUtils.isDrmAvailable()) {
                        continue;
                    }
                    return "dash";
                } catch (JSONException e) {
                    // try the next option
                }
            }
        }
        return null;
    }

    /**
     * The JSON key is chosen by the token's shape: a dotted pair goes under jwt, any other
     * non-null token under otp, and null is rejected with IllegalArgumentException. For example,
     * an OTP t gives {"otp":t,"playbackInfo":p} before encoding.
     */
    private static String encodeAuth(String playbackInfo, String token) throws UnsupportedEncodingException, JSONException {
        JSONObject authJson = new JSONObject();
        // is jwt or otp?
        String tokenKey;
        if (token != null && VdoUtils.isDottedPair(token)) {
            tokenKey = "jwt";
        } else if (token != null) {
            tokenKey = "otp";
        } else {
            // error: invalid token
            throw new IllegalArgumentException();
        }
        authJson.put(tokenKey, token);
        authJson.put("playbackInfo", playbackInfo);
        // url-safe base64 without line wraps
        return Base64.encodeToString(authJson.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * The spec is parsed on the worker so that parse errors reach startSetup's catch.
     * resolveOptions then runs once on a new thread, and quitSafely still lets that already-posted
     * task run before the thread ends.
     */
    private void createSpec() throws JSONException, IOException {
        spec = new JsonConfig(this.specJson);
        HandlerThread workerThread = new HandlerThread("bgThread");
        workerThread.start();
        Handler bgHandler = new Handler(workerThread.getLooper());
        bgHandler.post(this::resolveOptions);
        workerThread.quitSafely();
    }

    @WorkerThread
    private void startSetup() {
        try {
            createSpec();
        } catch (JSONException | IOException | IllegalArgumentException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            // Every caught type maps to CLIENT_ERROR_INVALID_REQUEST except an IOException that is
            // not an UnsupportedEncodingException, which maps to CLIENT_ERROR.
            int errorCode = CLIENT_ERROR_INVALID_REQUEST;
            if (!(e instanceof JSONException)
                    && !(e instanceof IllegalArgumentException)
                    && !(e instanceof UnsupportedEncodingException)) {
                errorCode = CLIENT_ERROR;
            }
            postError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(
                    errorCode), -1), e);
        }
    }

    @WorkerThread
    private void resolveOptions() {
        try {
            String option = pickDashOption(spec);
            // The chosen option, possibly null, is handed on, and requestDashOptions runs on the
            // main looper rather than the caller's.
            new Handler(Looper.getMainLooper()).post(() -> requestDashOptions(option));
        } catch (Exception e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            postError(new ErrorDescription(CLIENT_ERROR_INVALID_REQUEST, ErrorMessages.getErrorMessage(
                    CLIENT_ERROR_INVALID_REQUEST), -1), e);
        }
    }

    /**
     * Both post helpers deliver on the handler captured in start.
     */
    private void postError(final ErrorDescription error, Throwable session) {
        handler.post(() -> notifyNotReceived(error));
    }

    private void postOptions(final DownloadOptions options) {
        handler.post(() -> notifyReceived(options));
    }

    private void requestDashOptions(String option) {

        try {
            if (option != null && option.equals("dash")) {
                //noinspection UnnecessaryLocalVariable
                final String type = "dash";
                // The spec's URL is only a default. It is replaced by the manifest built by
                // DashManifest.createManifest, and if that throws, the error is reported to
                // ApiUsageTracker and the spec URL stays.
                String dashUrl = spec.getUrlFor(type);
                try {
                    String videoId = VdoUtils.decodeVideoId(playbackInfo);
                    String temp = DashManifest.createManifest(context, videoId, specJson).toString();
                    dashUrl = temp;
                } catch (Exception e) {
                    ApiUsageTracker.getInstance(context).report(e, null, true);
                }
                // A null URL here means that neither the spec nor the built manifest supplied one.
                if (dashUrl == null) {
                    postError(new ErrorDescription(CLIENT_ERROR_INVALID_OPTION,
                            ErrorMessages.getErrorMessage(CLIENT_ERROR_INVALID_OPTION), -1), null);
                } else {
                    TrackExtractor trackExtractor = new TrackExtractor();
                    // The extractor later calls onTracksReady or onError on this fetcher, and
                    // nothing is posted until then.
                    trackExtractor.prepare(context, dashUrl, this);
                    // waits for tracks to be ready
                }
            } else {
                postError(new ErrorDescription(CLIENT_ERROR_DRM_UNAVAILABLE,
                        ErrorMessages.getErrorMessage(CLIENT_ERROR_DRM_UNAVAILABLE), -1), null);
            }
        } catch (Exception e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            postError(new ErrorDescription(CLIENT_ERROR_INVALID_REQUEST, ErrorMessages.getErrorMessage(
                    CLIENT_ERROR_INVALID_REQUEST), -1), e);
        }
    }

    /**
     * The auth JSON is Base64-encoded and inserted into the spec's DASH URL by
     * VdoUtils.replaceAuthToken, and only the first fallback URL is kept. The options then combine
     * that URL with the extracted tracks, the stream URL, the license URL and the spec's media and
     * aux URLs.
     */
    @Override
    public void onTracksReady(@NonNull String streamUrl, @NonNull TrackList trackList) {
        try {
            String baseUrl = spec.getDashUrl();
            String authJson = encodeAuth(playbackInfo, token);
            String authUrl = VdoUtils.replaceAuthToken(baseUrl, authJson);
            String licenseUrl = spec.getLicenseUrl();
            String fallbackUrl = null;
            try {
                String[] alternates = spec.getFallbackUrls();
                if (alternates.length > 0) {
                    fallbackUrl = alternates[0];
                }
            } catch (JSONException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                // fallback url is optional.
            }

            // The comparison is by identity, so only the shared EMPTY instance counts as having no
            // tracks.
            if (trackList == TrackList.EMPTY) {
                postError(new ErrorDescription(CLIENT_ERROR_TRACKS_UNAVAILABLE,
                        ErrorMessages.getErrorMessage(CLIENT_ERROR_TRACKS_UNAVAILABLE), -1), null);
            } else {
                String videoId = VdoUtils.decodeVideoId(playbackInfo);
                MediaInfo mediaInfo = new MediaInfo(3, videoId, spec.getTitle(),
                        spec.getChannel(), spec.getDuration());
                // meta stores the token, the decoded video id and playbackInfo as one JSON string,
                // which travels with the options.
                String meta = new JSONObject().put("token", this.token)
                        .put("videoId", videoId)
                        .put("playbackInfo", playbackInfo).toString();
                List<String> keys = new ArrayList<>();
                spec.fillMediaUrls(keys);
                List<String> aux = new ArrayList<>();
                List<String> auxUrls = spec.collectAux(aux);
                DownloadOptions options = new DashDownloadOptions(videoId, mediaInfo,
                        trackList.tracks, specJson, streamUrl, fallbackUrl, authUrl,
                        licenseUrl, meta, keys, auxUrls, sessionKey);
                postOptions(options);
            }
        } catch (JSONException | IOException | IllegalArgumentException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            int errorCode = CLIENT_ERROR_INVALID_REQUEST;
            if (!(e instanceof JSONException)
                    && !(e instanceof IllegalArgumentException)
                    && !(e instanceof UnsupportedEncodingException)) {
                errorCode = CLIENT_ERROR;
            }
            postError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(
                    errorCode), -1), e);
        }
    }

    /**
     * Maps to CLIENT_ERROR, except that UnsupportedEncodingException maps to
     * CLIENT_ERROR_INVALID_REQUEST, matching the other handlers.
     */
    @Override
    public void onError(@NonNull IOException exception) {
        VdoUtils.logInfo(TAG, Log.getStackTraceString(exception));
        int errorCode = CLIENT_ERROR;
        if (exception instanceof UnsupportedEncodingException) {
            errorCode = CLIENT_ERROR_INVALID_REQUEST;
        }
        postError(new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(
                errorCode), -1), exception);
    }
}
