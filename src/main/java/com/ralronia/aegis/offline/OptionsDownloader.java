package com.ralronia.aegis.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.analytics.RetryReporter;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.DownloadOptionsFetcher;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.media.ErrorDescription;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Class for downloading options for a given video
 */
public final class OptionsDownloader {
    /**
     * Fetches download options in two steps: a meta request first, then a DownloadOptionsFetcher
     * using the URL that succeeded.
     */
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onOptionsReceived(@NonNull DownloadOptions options);
        void onOptionsNotReceived(@NonNull ErrorDescription errorDescription);
    }

    private String playbackInfo, playbackToken;
    private DownloadOptionsFetcher optionsFetcher;
    private MetaFetcher httpRequester;
    private Callback callback;
    private String token;

    private final MetaFetcher.MetaCallback requestListener = new MetaFetcher.MetaCallback() {
        @Override
        public void onSuccess(Object clientTag, int statusCode, String responseBody, long metaRespTime,
                              String metaUrl) {
            // Releases any earlier fetcher so only one fetch is active at a time.
            if (optionsFetcher != null) {
                optionsFetcher.release();
            }
            optionsFetcher = new DownloadOptionsFetcher();
            optionsFetcher.start(context, playbackInfo, token, responseBody, playbackToken, callback);
        }

        @Override
        public void onError(Object clientTag, int responseCode, String responseBody, Throwable t,
                            String metaUrl) {
            int vdoError;
            // An HTTP status takes precedence over the exception type. 4xx gives 5127 and 5xx
            // gives 5128. Without such a status, an IOException gives 5129 and anything else 5126.
            if (responseCode >= 400 && responseCode < 500) {
                vdoError = 5127; // client error response
            } else if (responseCode >= 500 && responseCode < 600) {
                vdoError = 5128; // server error response
            } else if (t instanceof IOException){
                vdoError = 5129; // network failure
            } else {
                vdoError = 5126;
            }
            ErrorDescription errorDescription = new ErrorDescription(vdoError, ErrorMessages.getErrorMessage(vdoError), responseCode);
            notifyOptionsNotReceived(errorDescription);
        }

        @Override
        public void onRetry(Object clientTag, int statusCode, String failedUrl,
                            boolean cronetEnabled) {
            RetryReporter.getInstance().reportRetry(statusCode, failedUrl, cronetEnabled);
        }
    };

    private void notifyOptionsNotReceived(@NonNull ErrorDescription errorDescription) {
        if (callback != null) {
            callback.onOptionsNotReceived(errorDescription);
        }
    }

    public OptionsDownloader(Context context) {
        this.context = context;
    }

    private void fetchOptions(String videoId, @Nullable String playbackToken){
        String metaUrl = "https://dev.example/api/meta/" + videoId;
        // The token is added as a "/player/" segment only when it is non-null and non-empty.
        if (playbackToken != null && !playbackToken.isEmpty()) {
            metaUrl = metaUrl + "/player/" + playbackToken;
        }
        // Reads httpRequester when the posted task runs, so the most recent requester is used.
        httpRequester.start(metaUrl, new Object(), requestListener);
    }

    private void requestOptions(String videoId, @Nullable String playbackToken) {
        // Shuts down any earlier request, and drops its start if still posted, before replacing
        // the requester.
        if (httpRequester != null) {
            httpRequester.shutdown();
        }
        mainHandler.removeCallbacksAndMessages(null);
        httpRequester = new MetaFetcher(context);
        // post the request to the main thread
        mainHandler.post(() -> OptionsDownloader.this.fetchOptions(videoId, playbackToken));
    }

    private void prepareRequest(@Nullable String token, // otp or token handed on to the options fetcher
                                @Nullable String videoId, // videoId used for the meta api request
                                String playbackInfo, @Nullable String playbackToken, Callback callback) {
        // These fields must be set before the request starts, because the listener reads them when
        // the response arrives.
        this.token = token;
        this.callback = callback;
        this.playbackToken = playbackToken;
        this.playbackInfo = playbackInfo;
        requestOptions(videoId, playbackToken);
    }

    /**
     * start downloading download options
     * @param otp otp handed on to the options fetcher
     * @param playbackInfo the video's playback info
     * @param callback callback to get download options
     */
    public void downloadOptionsWithOtp(@Nullable String otp,
                                      String playbackInfo, @Nullable String playbackToken, Callback callback) {
        String videoIdFromInfo = null;
        try {
            // A decode failure throws before any field or request is touched.
            videoIdFromInfo = VdoUtils.decodeVideoId(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
       }

        prepareRequest(otp, videoIdFromInfo, playbackInfo, playbackToken, callback);
    }

    /**
     * start downloading download options
     * @param token token handed on to the options fetcher
     * @param callback callback to get download options
     */
    public void downloadOptionsWithToken(@Nullable String token, String videoId, @Nullable String playbackToken,
                          Callback callback) {
        String playbackInfo = null;
        try {
            playbackInfo = VdoUtils.encodeVideoId(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
           throw new IllegalArgumentException("Invalid videoId");
        }

        prepareRequest(token, videoId, playbackInfo, playbackToken, callback);
    }

    public void cancel() {
        // Clearing the callback stops later error results from being delivered, and a request not
        // started yet never starts.
        callback = null;
        mainHandler.removeCallbacksAndMessages(null);

        if (httpRequester != null) {
            httpRequester.shutdown();
        }
        if (optionsFetcher != null) {
            optionsFetcher.release();
        }
    }
}
