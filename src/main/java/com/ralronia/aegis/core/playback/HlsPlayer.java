/*
 * Plays HLS streams whose manifest URL comes from a metadata server instead of from the caller.
 * initPlayer loads captions and player options, then posts fetchMeta to a private network
 * HandlerThread. fetchMetaFromServer fetches base64-encoded JSON with the token and stores the
 * manifest URL, media info and cookies. It then sends message 2 to eventHandler on success, or
 * message 1 with an ErrorResult on failure. createMediaSource builds the MediaItem from that
 * stored manifest URL plus VTT subtitle tracks. mapPlaybackError turns media3 errors into numbered
 * ErrorResults, and stop and releaseResources clear the fetched state and end the thread.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.core.network.VendorServer;
import com.ralronia.aegis.core.analytics.Session;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;

public final class HlsPlayer extends AbstractExoPlayer {
    private final HandlerThread networkThread;
    private final Handler networkHandler;
    private String manifestUrl;
    private String metaJson;
    /**
     * Shared by every instance; its ACCEPT_ORIGINAL_SERVER policy keeps only cookies whose domain
     * matches the server that sent them.
     */
    private static final CookieManager cookieManager;

    static {
        CookieManager manager = new CookieManager();
        cookieManager = manager;
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public HlsPlayer(Context context, Player player, SurfaceView surfaceView, Session logger) {
        super(context, player, surfaceView, logger);
        // The thread is started here and quit in releaseResources, so the blocking metadata call
        // never runs on the caller's thread.
        this.networkThread = new HandlerThread("VdoHls:NetworkThread");
        this.networkThread.start();
        this.networkHandler = new Handler(networkThread.getLooper());
    }

    @Override // com.ralronia.aegis.core.playback.AbstractExoPlayer
    protected ErrorResult mapPlaybackError(PlaybackException error) {
        // Assumes every error reaching here is an ExoPlaybackException; the cast fails for any
        // other PlaybackException subtype.
        androidx.media3.exoplayer.ExoPlaybackException exoPlaybackException = (androidx.media3.exoplayer.ExoPlaybackException) error;
        String source = exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE ? "source" : exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER ? "renderer" : "unexpected";
        int httpResponseCode = -1;
        String url = null;
        Exception cause;
        int errCode;
        if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
            cause = exoPlaybackException.getSourceException();
            if (cause instanceof androidx.media3.datasource.HttpDataSource.HttpDataSourceException) {
                androidx.media3.datasource.HttpDataSource.HttpDataSourceException httpDataSourceException = (androidx.media3.datasource.HttpDataSource.HttpDataSourceException) cause;
                // If the data spec or its uri is null, url stays null and the error is classed as
                // a non-manifest request below.
                try {
                    url = httpDataSourceException.dataSpec.uri.toString();
                } catch (NullPointerException ignore) {}
                // Only InvalidResponseCodeException carries a status, so other HTTP failures keep
                // -1 and fall to 5130 or 5114.
                if (cause instanceof androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) {
                    httpResponseCode = ((androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                }
                // Manifest URLs (containing "m3u8") and other requests get separate codes; e.g. a
                // 404 on a playlist gives 5132, while a 404 on a segment gives 5112.
                if (url != null && url.contains("m3u8")) {
                    if (httpResponseCode >= 400 && httpResponseCode < 500) {
                        errCode = 5132;
                    } else if (httpResponseCode >= 500 && httpResponseCode < 600) {
                        errCode = 5133;
                    } else {
                        errCode = 5130;
                    }
                } else {
                    if (httpResponseCode >= 400 && httpResponseCode < 500) {
                        errCode = 5112;
                    } else if (httpResponseCode >= 500 && httpResponseCode < 600) {
                        errCode = 5113;
                    } else {
                        errCode = 5114;
                    }
                }
            } else if (cause instanceof ParserException) {
                errCode = 6130;
            } else {
                errCode = 5110;
            }
        } else if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
            cause = exoPlaybackException.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                errCode = 6122;
            } else {
                errCode = 6120;
            }
        } else {
            cause = exoPlaybackException.getUnexpectedException();
            // isSurfaceError decides between 6121 and 6101 for errors outside source and renderer.
            if (isSurfaceError(cause)) {
                errCode = 6121;
            } else {
                errCode = 6101;
            }
        }
        ErrorDetail detail = new ErrorDetail(source, httpResponseCode, url, cause != null? Log.getStackTraceString(cause) : null);
        VdoUtils.logInfo("VdoHls", "epError: " + detail + "--" + Log.getStackTraceString(exoPlaybackException));
        String errMessage = ErrorMessages.getErrorMessage(errCode);
        return new ErrorResult(errCode, errMessage, detail);
    }

    @Override
    protected void initPlayer(InternalPlayer.PlaybackConfig playbackConfig) {
        try {
            captions.clear();

            // Captions are read from JsonConfig only when the cache holder is idle; otherwise the
            // list stays empty after the clear above.
            if (playbackConfig.cacheHolder.isIdle()) {
                final JsonConfig jsonConfig = new JsonConfig(playbackConfig.videoId);
                jsonConfig.readCaptions(captions);
            }
        } catch (JSONException e2) {
            VdoUtils.logInfo("VdoHls", Log.getStackTraceString(e2));
        }

        installCookieHandler();
        try {
            JsonConfig config = new JsonConfig(playbackConfig.videoId);
            // Without a download request the scrub preview URL is passed as "".
            String scrubPreviewUrl = playbackConfig.downloadRequest != null
                    ? DownloadStatus.getScrubPreviewUrl(playbackConfig.downloadRequest)
                    : "";
            playerOptions = config.toPlayerOption(playbackConfig.initParams.mediaId, playbackConfig.initParams.configMap, scrubPreviewUrl);
        } catch (Exception e) {
            VdoUtils.logInfo("VdoHls", Log.getStackTraceString(e));
            // Any failure building options falls back to a default PlayerOption, so playerOptions
            // is never left unset here.
            playerOptions = new PlayerOption();
        }
        // The blocking HTTP metadata call runs on networkThread; its outcome reaches eventHandler
        // as a message.
        networkHandler.post(() -> fetchMeta(playbackConfig));
    }

    /**
     * Lines are joined without separators. A response without a body (null stream) reads as "".
     */
    private String readStream(InputStream is) throws IOException {
        if (is == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        // The reader is closed only after a full read; if readLine throws, the exception leaves
        // before close.
        reader.close();
        return sb.toString();
    }

    private void notifyCaptions(final WatermarkConfig[] captions) {
        // No listener registered means the captions are dropped without error.
        final InternalPlayer.TrackListener trackListener = (InternalPlayer.TrackListener) subtitleListenerRef.get();
        if (trackListener != null) {
            trackListener.onTracksChanged(captions);
        }
    }

    private void installCookieHandler() {
        CookieHandler curCookieHandler = CookieHandler.getDefault();
        // A CookieHandler already installed elsewhere is left in place and this manager is not
        // used.
        if (curCookieHandler == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    protected MediaItem createMediaSource(androidx.media3.datasource.DataSource.Factory sourceFactory, Handler errorHandler, String userAgent, RetryState retryState) {
        // manifestUrl is only set by a successful metadata fetch, so this depends on
        // fetchMetaFromServer having completed first.
        Uri manifestUri = Uri.parse(manifestUrl);
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(manifestUri)
                .setMediaId(playParams.initParams.mediaId)
                .setMimeType("application/x-mpegURL")
                .build();

        if (captions.isEmpty()) {
            return mediaItem;
        }
        try {
            List<MediaItem.SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();
            // Each caption becomes a text/vtt subtitle track with its language and label; if any
            // entry fails, the plain item without subtitles is returned.
            for (Caption caption : (ArrayList<Caption>) captions) {
                Uri subtitleUri = Uri.parse(caption.getUrl());
                MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType("text/vtt")
                        .setLanguage(caption.getLang())
                        .setLabel(caption.getLabel())
                        .build();
                subtitleConfigurations.add(subtitle);
            }
            return mediaItem.buildUpon()
                    .setSubtitleConfigurations(subtitleConfigurations)
                    .build();
        } catch (Exception e) {
            VdoUtils.logInfo("VdoHls", Log.getStackTraceString(e));
            return mediaItem;
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // Ends the looper thread that fetchMeta runs on; anything still queued on networkHandler
        // will not run after this.
        networkThread.quit();
    }

    private void storeCookies(Map<String, List<String>> headerFields) {
        if (headerFields == null) {
            return;
        }
        // The lookup is case sensitive, so only a header keyed exactly "Set-Cookie" is read.
        List<String> cookieStrings = headerFields.get("Set-Cookie");
        if (cookieStrings == null) {
            return;
        }
        CookieManager manager = (CookieManager) CookieHandler.getDefault();
        for (String cookieString : cookieStrings) {
            // Only the first cookie that HttpCookie.parse returns from each header value is kept,
            // and it is stored with no URI.
            HttpCookie cookie = HttpCookie.parse(cookieString).get(0);
            manager.getCookieStore().add(null, cookie);
        }
    }

    /**
     * IOException maps to code 5124 and JSONException to 3100; both are sent as message 1 with an
     * ErrorResult and the exception message as detail.
     */
    private void fetchMeta(InternalPlayer.PlaybackConfig playbackConfig) {
        try {
            fetchMetaFromServer(playbackConfig.initParams.token);
        } catch (IOException e) {
            VdoUtils.logInfo("VdoHls", "meta data error: " + Log.getStackTraceString(e));
            final int metaNetworkError = 5124;
            final String message = ErrorMessages.getErrorMessage(metaNetworkError);
            final ErrorDetail errorDetail = new ErrorDetail("IOException", -1, null, e.getMessage());
            eventHandler
                    .obtainMessage(1, new ErrorResult(metaNetworkError, message, errorDetail))
                    .sendToTarget();
        } catch (JSONException e) {
            VdoUtils.logInfo("VdoHls", "meta data error: " + Log.getStackTraceString(e));
            final int metaClientError = 3100;
            final String message = ErrorMessages.getErrorMessage(metaClientError);
            final ErrorDetail errorDetail = new ErrorDetail("JSONException", -1, null, e.getMessage());
            eventHandler
                    .obtainMessage(1, new ErrorResult(metaClientError, message, errorDetail))
                    .sendToTarget();
        }
    }

    /**
     * Any failure in decoding or parsing, or a missing "message" key, gives null so the caller
     * falls back to its default message.
     */
    private static String extractErrorMessage(String base64Json) {
        String errorMessage = null;
        try {
            String errJson = new String(Base64.decode(base64Json, Base64.DEFAULT));
            JSONObject errJsonObject = new JSONObject(errJson);
            errorMessage = errJsonObject.getString("message");
        } catch (Exception ignored) {}
        return errorMessage;
    }

    private void fetchMetaFromServer(String token) throws IOException, JSONException {
        final String host = "https://meta.example/a/?p=hls&o=";
        String targetUrl = host + token;
        // The token is appended to the fixed query and the result is passed through
        // VendorServer.url before connecting.
        URL url = new URL(VendorServer.url(targetUrl));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // A connection failure here throws IOException, which fetchMeta reports as 5124.
        int responseCode = conn.getResponseCode();
        VdoUtils.logVerbose("VdoHls", "response code = " + responseCode);
        Message outputMessage;
        if (responseCode == 200) {

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String base64Json = response.toString();
            // The whole body is one base64 string; newlines are dropped by readLine before
            // decoding.
            String json = new String(Base64.decode(base64Json, Base64.DEFAULT));
            VdoUtils.logVerbose("response_decoded",json);
            metaJson = json;
            JSONObject jsonObject = new JSONObject(json);
            // url, id, title and duration are required; a missing one throws JSONException, which
            // becomes 3100, and no success message is sent.
            targetUrl = jsonObject.getString("url");
            VdoUtils.logVerbose("targetUrl",targetUrl);
            manifestUrl = targetUrl;
            resumeKey = jsonObject.getString("id");
            pendingKey = jsonObject.getString("title");
            pendingValue = jsonObject.has("description")? jsonObject.getString("description") : "NA";
            // duration is a string of seconds, e.g. "90" gives lastPositionMs 90000; description
            // falls back to "NA".
            int durationSeconds = Integer.parseInt(jsonObject.getString("duration"));
            lastPositionMs = durationSeconds * 1000;
            mediaInfo = new MediaInfo(1, resumeKey, pendingKey, pendingValue, lastPositionMs);
            try {
                // Annotation and meta reporting failures are only logged, so a bad annotation
                // never blocks playback.
                if (jsonObject.has("annotations")) {
                    parseAnnotations(jsonObject.getString("annotations"));
                }
            } catch (Exception e) {
                VdoUtils.logInfo("VdoHls", Log.getStackTraceString(e));
            }
            try {
                reportHlsMeta(metaJson);
            } catch (Exception e) {
                VdoUtils.logInfo("VdoHls", Log.getStackTraceString(e));
            }
            storeCookies(conn.getHeaderFields());
            // Message 2 signals success with no payload; the fetched state is already stored in
            // the fields above.
            outputMessage = eventHandler.obtainMessage(2);
        }
        else {
            VdoUtils.logVerbose("VdoHls", "meta call failed: " + responseCode);
            String errStr;
            final InputStream errorStream = conn.getErrorStream();
            try {
                // A missing error stream reads as "", and a read failure substitutes "metaError"
                // as the error text.
                errStr = readStream(errorStream);
            } catch (IOException e2) {
                VdoUtils.logInfo("VdoHls", Log.getStackTraceString(e2));
                errStr = "metaError";
            }
            final String serverMessage;
            final int errCode;
            if (responseCode >= 400 && responseCode < 500) {
                // Only 4xx responses try to use the server's own message, taken from a base64 JSON
                // body; e.g. a 403 with a readable body shows that text under code 5122.
                serverMessage = extractErrorMessage(errStr);
                errCode = 5122;
            } else if (responseCode >= 500 && responseCode < 600) {
                errCode = 5123;
                serverMessage = null;
            } else {
                // some other unexpected code including 3xx
                errCode = 5120;
                serverMessage = null;
            }
            String msg = serverMessage != null ? serverMessage : ErrorMessages.getErrorMessage(errCode);
            // targetUrl still holds the request URL here, since only the success path replaces it
            // with the manifest URL.
            ErrorDetail errorDetail = new ErrorDetail("metaError", responseCode, targetUrl, errStr);
            outputMessage = eventHandler.obtainMessage(1, new ErrorResult(errCode, msg, errorDetail));
        }
        outputMessage.sendToTarget();
    }

    private void reportHlsMeta(String meta){
        if(eventLogger != null)
            eventLogger.recordTag("hlsMeta",meta);
    }

    private void parseAnnotations(String jsonStr) throws JSONException {
        WatermarkConfig[] annotations = VdoUtils.parseRichTextCues(jsonStr);
        // An empty cue array posts nothing, so listeners are not called with an empty track list.
        if (annotations.length == 0) {
            return;
        }
        // Posted to eventHandler so the listener runs on that handler's thread, not on
        // networkThread.
        eventHandler.post(() -> notifyCaptions(annotations));
    }

    @Override
    protected void clearOfflineCache() {}

    @Override
    public void stop() {
        super.stop();
        // Clearing the fetched manifest and metadata means nothing from the previous fetch is
        // reused after stop.
        manifestUrl = null;
        metaJson =  null;
    }
}
