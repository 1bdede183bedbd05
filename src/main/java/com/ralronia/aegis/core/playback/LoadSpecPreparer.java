/*
 * Turns the player's init parameters into a ready playback configuration and hands it to a
 * PreparerListener. start resolves the playback info into an id, looks for a local download,
 * builds the PrepareState flags and opens or reuses an analytics session, then loadMeta gets the
 * meta JSON from the local store, a cached MetaEntry or a network fetch. The meta then goes
 * through requestMeta, where an integrity token may be needed, and then to deliverSpecAsync, which
 * runs prepareTech on a background thread; prepareTech chooses a StreamType and posts
 * startTech/startPlayback back to the main thread, which ends in listener.onPrepared. Errors from
 * every stage go through reportError to listener.onError. The released flag, metaResponse,
 * downloadEntry, savedOffline and loadFlags are shared across these async hops; start must come
 * before release, and start after release throws.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.media3.exoplayer.offline.Download;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.common.base.Charsets;

import com.ralronia.aegis.core.analytics.Session;
import com.ralronia.aegis.core.analytics.SessionManager;
import com.ralronia.aegis.core.dash.DrmInfoCache;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.CaptionUtils;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.IntegrityTokenHandler;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.meta.PlayerConfig;
import com.ralronia.aegis.core.metastore.MetaEntry;
import com.ralronia.aegis.core.session.SessionPrefs;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives both the meta fetch callbacks (onSuccess, onError, onRetry,
 * onNotAvailable) and the integrity token callbacks, so each callback checks released before
 * continuing the flow.
 */
public final class LoadSpecPreparer implements MetaFetcher.MetaCallback, IntegrityTokenHandler.IntegrityResultListener {

    /**
     * onPrepared and onError get back the callbackTarget passed to start unchanged; onStatus
     * receives the raw meta JSON before a stream type is chosen.
     */
    interface PreparerListener {
        void onPrepared(Object callbackTarget, InternalPlayer.PlaybackConfig config,
                StreamType streamType, Session session);

        void onError(Object callbackTarget, ErrorDescription errorDescription);

        void onStatus(String spec);
    }

    /**
     * Set by the constructor and separate from the local offline computed in start; it skips
     * analytics recording of stream type and DRM info, and in loadMeta it chooses direct delivery
     * of a cached meta over the integrity step.
     */
    final boolean offline;
    private final Context context;
    private final VdoInitParams initParams;
    private final PlaybackState playbackState;
    private final String sessionKey;
    private final PreparerListener listener;
    private final ApiUsageTracker metaStore;
    private final MetaFetcher metaFetcher;
    /**
     * release clears this handler's queue, which drops pending startTech and notifyListener posts;
     * fetchLoadSpec posts through its own handler, so deliverMeta and reportException check
     * released themselves.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built in start; its isBusy result decides the local meta path in loadMeta, forces DASH in
     * prepareTech, enables license extras in startPlayback and keys the session lookup.
     */
    PrepareState loadFlags;
    /**
     * Filled by loadDownloadEntry or loadOfflineEntry; null means no local download was found, and
     * getDssMeta, getAnnotationCode and the extras choice in startPlayback all branch on it.
     */
    private Download downloadEntry = null;
    /**
     * True only when loadDownloadEntry finds a download whose request data JSON has saved_offline
     * set; until that runs it stays false.
     */
    private boolean savedOffline = false;
    private Session session;
    private Object callbackTarget;
    private boolean released = false;
    /**
     * Caps the retry broadcast to a single retry; any later broadcast is reported as an error.
     */
    private int retryCount = 0;
    /**
     * Output of encodePlaybackInfo, used as the key for the download tracker, session lookup,
     * cached meta entry and the fetch URL.
     */
    private String encodedPlaybackInfo;
    /**
     * Last meta JSON received or loaded; the retry receiver reuses it so that a retry can skip the
     * network fetch.
     */
    private String metaResponse;
    private String requestUrl;

    /**
     * Listens for the local broadcast registered in the constructor; the first broadcast restarts
     * from the stored meta, or from loadMeta when none arrived yet, and the second reports the
     * ErrorResult carried in the intent's "error" extra.
     */
    private final BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (released) {
                return;
            }
            
            if (retryCount == 0) {
                retryCount++;
                // retry once
                if (metaResponse != null) {
                    // meta response already received, only re-request from it
                    requestMeta(metaResponse);
                } else {
                    // retry the entire meta flow
                    loadMeta(encodedPlaybackInfo, initParams.customPlayerId);
                }
            } else {
                // already retried once, report the error
                ErrorResult error = (ErrorResult) intent.getSerializableExtra("error");
                // Reported with no duid, because the retry failure is not tied to a parsed spec.
                reportError(error, null);
            }
        }
    };

    /**
     * Registers the retry receiver right away, so release must be called to unregister it; each
     * preparer owns its own MetaFetcher, which release shuts down.
     */
    public LoadSpecPreparer(Context context, String sessionKey, VdoInitParams initParams, PlaybackState playbackState, boolean offline,
                     ApiUsageTracker metaStore, PreparerListener listener) {
        this.context = context;
        this.initParams = initParams;
        this.offline = offline;
        this.playbackState = playbackState;

        this.sessionKey = sessionKey;
        this.metaStore = metaStore;
        this.listener = listener;
        this.metaFetcher = new MetaFetcher(context);
        // Set up retry receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(retryReceiver, new IntentFilter("vdo-action-retry-playback"));

    }

    /**
     * The download request data is JSON whose "dlspec" field is itself a JSON string; returns that
     * inner object's "dss.meta". Returns null only when there is no download entry, because a
     * missing key makes getString throw JSONException.
     */
    private String getDssMeta() throws JSONException {
        JSONObject meta = downloadEntry != null ?
                new JSONObject(new String(downloadEntry.request.data, Charsets.UTF_8)) : null;

        String dlspec = meta != null ? meta.getString("dlspec") : null;
        if (dlspec != null) {
            JSONObject specJson = new JSONObject(dlspec);
            return specJson.getString("dss.meta");
        } else {
            return null;
        }
    }

    /**
     * Saved-offline downloads get an empty JSON object. Otherwise the download's keySetId is
     * Base64 encoded into ext_k, with ext_kt "ksid" and an empty ext_manf; only called when
     * downloadEntry is non-null.
     */
    private String buildLicenseExtras() throws JSONException {
        if (savedOffline) {
            return new JSONObject().toString();
        }
        String keysetId = Base64.encodeToString(downloadEntry.request.keySetId, Base64.DEFAULT);
        if (keysetId != null) {
            JSONObject extrasJson = new JSONObject();
            extrasJson.put("ext_manf", "");
            extrasJson.put("ext_kt", "ksid");
            extrasJson.put("ext_k", keysetId);
            return extrasJson.toString();
        } else {
            throw new IllegalStateException("Invalid entry");
        }
    }

    /**
     * Returns (entry exists, entry expired). No playback info, no download or a lookup exception
     * gives (false,false); a saved-offline download gives (true,false) without an expiry check;
     * otherwise an expired entry is reported here as code 6187 and (true,true) is returned, so the
     * caller only has to stop.
     */
    private synchronized Pair loadDownloadEntry(String encodedPlaybackInfo, Context context) {
        if (encodedPlaybackInfo == null) {
            return new Pair<>(false, false);
        }
        DownloadTracker downloadTracker = CaptionUtils.getDownloadTracker(context);
        try {
            Download downloadObj = downloadTracker.getDownload(encodedPlaybackInfo);
            downloadEntry = downloadObj;
            if (downloadObj == null) {
                return new Pair<>(false, false);
            }
            savedOffline = isSavedOffline(downloadObj);
            if (savedOffline) {
                return new Pair<>(true, false);
            }
            boolean expired = DownloadStatus.getDownloadStatus(downloadEntry).isExpired(context);
            if (expired) {
                ErrorDetail detail = new ErrorDetail("DRM KEYS EXPIRED", -1, null, null);
                ErrorResult offlineExpired = new ErrorResult(6187,
                        ErrorMessages.getErrorMessage(6187), detail);
                reportError(offlineExpired, null);
            }
            return new Pair<>(true, expired);
        } catch (Exception e) {
            VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
            // Lookup failures go to the usage tracker and are treated as "no download", so
            // playback falls back to the meta flow.
            ApiUsageTracker.getInstance(context).report(e, null, true);
            return new Pair<>(false, false);
        }
    }

    /**
     * Runs on the short-lived thread started in start; DRM info is recorded only for online
     * preparers, and any failure is only logged so it cannot stop playback.
     */
    private void reportCdmInfo() {
        try {
            if (!offline) {
                DrmInfoCache drmInfoCache = DrmInfoCache.getInstance();
                LicenseRecorder.recordDrmInfo(session, drmInfoCache.getDrmInfo());
            }
        } catch (Exception e) {
            VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
        }
    }

    /**
     * Reads "annotationCode" from the download request data; this value later travels as the duid
     * argument through deliverMeta, deliverSpecAsync and prepareTech.
     */
    private String getAnnotationCode() throws JSONException {
        JSONObject metaObject = downloadEntry != null ?
                new JSONObject(new String(downloadEntry.request.data, Charsets.UTF_8)) : null;
        return metaObject != null ? metaObject.getString("annotationCode") : null;
    }

    /**
     * Sets released before tearing down, so callbacks already on their way return early; clearing
     * the main handler drops queued startTech and status posts.
     */
    public void release() {
        this.released = true;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(retryReceiver);
        metaFetcher.shutdown();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Techs from the meta are first filtered by the caller's override and then tried in order.
     * DASH is accepted when the meta has no DASH URL or DRM is available, otherwise the loop moves
     * on; hlse ends the loop, giving HLSE or null depending on VdoUtils.isDottedPair(token).
     * Example: techs [dash, hlse] with a DASH URL and no DRM skips dash and returns HLSE for a
     * token that is not a dotted pair. A null result becomes an unsupported-tech error in
     * prepareTech.
     */
    private static StreamType selectTech(JsonConfig jsonConfig, String[] techOverride,
            String token) throws JSONException {
        String[] supported = jsonConfig.getTechs();
        supported = VdoUtils.filterStringArray(supported, techOverride);
        VdoUtils.logVerbose("LoadSpecPreparer", Arrays.toString(supported));
        for (String tech : supported) {
            if ("dash".equals(tech)) {
                String dashUrl;
                try {
                    dashUrl = jsonConfig.getDashUrl();
                } catch (JSONException e) {
                    dashUrl = null;
                }
                if (dashUrl == null || VdoUtils.isDrmAvailable()) {
                    return StreamType.DASH;
                }
            } else if ("hlse".equals(tech)) {
                return !VdoUtils.isDottedPair(token) ? StreamType.HLSE : null;
            }
        }
        return null;
    }

    /**
     * Offline playback uses mediaId as is; online playback decodes the id from playbackInfo, and
     * start maps any decode exception to code 4101.
     */
    private static String encodePlaybackInfo(VdoInitParams initParams) throws UnsupportedEncodingException, JSONException {
        return initParams.offlinePlayback ?
                initParams.mediaId : VdoUtils.decodeVideoId(initParams.playbackInfo);
    }

    private void reportUnsupportedTech(String duid) {
        VdoUtils.logInfo("LoadSpecPreparer", "not supported");
        ErrorDetail detail = new ErrorDetail("UnsupportedTech", -1, null, null);
        reportError(new ErrorResult(1220,
                ErrorMessages.getErrorMessage(1220),
                detail), duid);
    }

    /**
     * Runs on the background thread from fetchLoadSpecAsync. Meta comes from the metaStore when no
     * download entry is loaded, or from the download's own request data otherwise, and the result
     * is posted to the main thread.
     */
    private void fetchLoadSpec(String mediaId) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        String meta = null;
        String annotationCode = null;
        Exception exception = null;
        try {
            if (downloadEntry == null) {
                meta = metaStore.getOfflineMeta(mediaId);
                annotationCode = metaStore.getOfflineAnnotationCode(mediaId);
            } else {
                meta = getDssMeta();
                annotationCode = getAnnotationCode();
            }
            VdoUtils.logVerbose("LoadSpecPreparer", "got : " + meta);
        } catch (Exception e) {
            VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
            exception = e;
        }
        if (meta != null) {
            final String finalMeta = meta;
            final String finalAnnotationCode = annotationCode;
            mainHandler.post(() -> deliverMeta(finalMeta, finalAnnotationCode));
        } else {
            final Exception finalException = exception;
            // A null meta with no exception reaches reportFailure as null, which becomes code 4102
            // with "NoOfflineMeta".
            mainHandler.post(() -> reportException(finalException));
        }
    }

    private void notifyListener(String spec) {
        listener.onStatus(spec);
    }

    /**
     * quitSafely still lets the task already posted run before the looper stops, so the thread
     * ends once fetchLoadSpec returns.
     */
    private void fetchLoadSpecAsync(String mediaId) {
        HandlerThread prepareThread = new HandlerThread("LoadSpecPreparer");
        prepareThread.start();
        Handler bgHandler = new Handler(prepareThread.getLooper());
        bgHandler.post(() -> fetchLoadSpec(mediaId));
        prepareThread.quitSafely();
    }

    /**
     * Reached on the main thread through startTech. A saved playbackState, when present, restores
     * position (narrowed to int), captions, tracks, speed and playing state; otherwise autoplay
     * decides playing and the speed can come from the player config.
     */
    void startPlayback(StreamType streamType, String spec, String duid, IntegrityResult integrityResult) {
        if (!offline) {
            try {
                LicenseRecorder.recordStreamType(session, streamType.getLabel());
            } catch (Exception e) {
                VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
            }
        }
        int startTimeMs = 0;

        boolean isPlaying = initParams.autoplay;

        String captionsOverride = null;
        Track[] initialTracks = null;
        float startSpeed = 1.0f;

        if (playbackState != null) {
            startTimeMs = (int) playbackState.playbackTimeMs;
            captionsOverride = playbackState.captionsOverride;
            initialTracks = playbackState.nonAdaptiveSelectedTracks;
            startSpeed = playbackState.playbackSpeed;
            isPlaying = playbackState.wasPlaying;
        } else {
            try {
                JsonConfig jConf = new JsonConfig(spec);
                PlayerConfig pConf = jConf.resolveConfig(initParams.mediaId, initParams.configMap)
                        .getPlayerConfig().getConfig();
                // apply the speed preference only when enabled in the player config
                if (pConf != null && Boolean.TRUE.equals(pConf.getUseSpeedPreference())) {
                    float startSpeedPreference = SessionPrefs.getInstance().getSpeed(context);
                    List<Double> speeds = pConf.getSpeeds();
                    // select speed closest to start speed preference, else keep 1.0
                    double speedMismatch = 1023.0;
                    for (double speed : speeds) {
                        double speedDiff = speed - startSpeedPreference;
                        if (Math.abs(speedDiff) < speedMismatch) {
                            startSpeed = (float) speed;
                            speedMismatch = Math.abs(speedDiff);
                        }
                    }
                }
            } catch (JSONException e) {
                VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
            }
        }

        String extras = null;
        // License extras are built only for DASH under busy flags: from the metaStore keys when no
        // download entry exists, or from the download's keySetId. A failure is reported as code
        // 6102, and no onPrepared follows.
        if (StreamType.DASH == streamType && loadFlags.isBusy()) {
            try {
                extras = downloadEntry == null ? buildOfflineExtras(metaStore, initParams.mediaId) : buildLicenseExtras();
            } catch (JSONException | SQLiteException | IllegalStateException e) {
                VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
                reportLoadError(e, spec);
                return;
            }
        }

        InternalPlayer.PlaybackConfig playConfig =
                new InternalPlayer.PlaybackConfig(initParams, spec, integrityResult,
                        startTimeMs, captionsOverride, initialTracks, null, duid,
                        extras, downloadEntry, loadFlags, startSpeed, isPlaying, offline, sessionKey);
        listener.onPrepared(callbackTarget, playConfig, streamType, session);
    }

    /**
     * Both the stored key and manf must be present; otherwise the IllegalStateException is caught
     * in startPlayback and becomes a load error.
     */
    private static String buildOfflineExtras(ApiUsageTracker metaStore, String mediaId) throws JSONException {
        String headerB64 = metaStore.getExtKey(mediaId);
        String manf = metaStore.getExtManf(mediaId);
        if (headerB64 != null && manf != null) {
            JSONObject extrasJson = new JSONObject();
            extrasJson.put("ext_manf", manf);
            extrasJson.put("ext_kt", "ksid");
            extrasJson.put("ext_k", headerB64);
            return extrasJson.toString();
        } else {
            throw new IllegalStateException("Invalid entry");
        }
    }

    /**
     * Reports the fetcher's error with the current metaResponse passed as the duid.
     */
    @Override
    public void onNotAvailable(ErrorResult err) {
        if (released) {
            return;
        }
        reportError(err, metaResponse);
    }

    private void reportException(Exception e) {
        if (released) {
            return;
        }
        reportFailure(e);
    }

    /**
     * Error codes by status. A 404 gives 5135 and uses the server's message from the body when it
     * is non-empty; any other 4xx gives 5122; 5xx gives 5123. Only when the status is outside
     * those ranges does an IOException give 5124, and everything else gives 5120. Example: status
     * 0 with an IOException gives 5124, while 503 with an IOException still gives 5123.
     */
    private void handleMetaFailure(int statusCode, String responseBody, Throwable error, String metaUrl) {
        int errorCode;
        String errorMessage = null;
        if (statusCode >= 400 && statusCode < 500) {
            if (statusCode == 404) {
                errorCode = 5135;
                errorMessage = VdoUtils.getErrorMessage(responseBody);
            } else {
                errorCode = 5122;
            }
        } else if (statusCode >= 500 && statusCode < 600) {
            errorCode = 5123;
        } else if (error instanceof IOException) {
            errorCode = 5124;
        } else {
            errorCode = 5120;
        }
        ErrorDetail detail = new ErrorDetail(
                error != null ? error.getClass().getSimpleName() : "MetaFetchFailure",
                statusCode, metaUrl, responseBody);
        // if errorMessage is already defined use that, else use default message for this errorCode
        reportError(new ErrorResult(errorCode,
                errorMessage == null || errorMessage.isEmpty() ?
                        ErrorMessages.getErrorMessage(errorCode) : errorMessage, detail), null);
    }

    /**
     * Used when license extras cannot be built; detail keeps the exception class and message.
     */
    private void reportLoadError(Exception e, String duid) {
        int errorCode = 6102;
        String message = ErrorMessages.getErrorMessage(errorCode);
        ErrorDetail detail = new ErrorDetail(e.getClass().getSimpleName(), -1,
                null, e.getMessage());
        reportError(new ErrorResult(errorCode, message, detail), duid);
    }

    /**
     * Raised by prepareTech when the meta lists no techs at all, before any override filtering.
     */
    private void reportEmptyTech(String duid) {
        VdoUtils.logInfo("LoadSpecPreparer", "tech empty");
        ErrorDetail detail = new ErrorDetail("EmptyTech", -1, null, null);
        reportError(new ErrorResult(1223, ErrorMessages.getErrorMessage(1223),
                detail), duid);
    }

    /**
     * Resolves the playback info, checks downloads, builds the flags and session, starts the DRM
     * info report and finally begins loading meta; an invalid playback info is reported as 4101
     * and stops here.
     */
    public void start(Context context, Object callbackTarget) {
        int errorCode;
        if (released) {
            throw new IllegalStateException();
        }
        this.callbackTarget = callbackTarget;
        try {
            encodedPlaybackInfo = encodePlaybackInfo(initParams);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            errorCode = 4101;
            VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
            ErrorDetail detail = new ErrorDetail("InvalidPI", -1, null, e.getMessage());
            reportError(new ErrorResult(errorCode, ErrorMessages.getErrorMessage(errorCode), detail), null);
            return;
        }

        // Shadows the field: covers both an offline playback request and a download already known
        // to be saved offline.
        final boolean offline = initParams.offlinePlayback || savedOffline;
        // Short-circuit order matters: loadOfflineEntry runs only for online requests with an otp
        // and playback info, and as a side effect it sets downloadEntry; isPending is true when no
        // such download exists.
        boolean isPending = !savedOffline && initParams.otp != null && initParams.playbackInfo != null
                && !loadOfflineEntry();

        // Loading here updates savedOffline and downloadEntry before the flags are built, so
        // setForced below sees the result.
        if ((offline || savedOffline) && !isPending) {
            // preload download entry early
            loadDownloadEntry(encodedPlaybackInfo, context);
        }

        loadFlags = new PrepareState();
        loadFlags.setPending(offline);
        loadFlags.setCancelled(isPending);
        loadFlags.setForced(savedOffline);
        loadFlags.setSourceUrl(encodedPlaybackInfo);

        // Reuses a session keyed by the playback info and busy state; a new one is created only
        // when analytics are enabled, so session may stay null.
        session = SessionManager.getInstance().getSession(encodedPlaybackInfo, loadFlags.isBusy());
        if (session == null && !initParams.disableAnalytics) {
            session = SessionManager.getInstance().createSession(context, initParams.mediaId, initParams.otp, initParams.playbackInfo,
                    initParams.customPlayerId, loadFlags.isBusy());
        }

        // check downloads first
        if (initParams.offlinePlayback || savedOffline) {
            Pair<Boolean, Boolean> loadEntryResp = loadDownloadEntry(encodedPlaybackInfo, context);

            boolean downloadEntryExist = loadEntryResp.first;
            boolean downloadExpired = loadEntryResp.second;

            // The expiry error was already reported inside loadDownloadEntry, so nothing more is
            // done.
            if (downloadEntryExist && downloadExpired) {
                return;
            }
        }

        // DRM info reporting runs on its own thread so it does not delay the meta load; quitSafely
        // ends the thread after that one task.
        HandlerThread drmInfoThread = new HandlerThread("LoadSpecPreparer-cdm");
        drmInfoThread.start();
        Handler drmInfoHandler = new Handler(drmInfoThread.getLooper());
        drmInfoHandler.post(this::reportCdmInfo);
        drmInfoThread.quitSafely();

        // Checked again because listener code reached synchronously above, such as reportError
        // from loadDownloadEntry, can call release.
        if (!released) {
            loadMeta(encodedPlaybackInfo, initParams.customPlayerId);
        }
    }

    /**
     * Only runs with a session. Records the meta, the video id and the media info, converting
     * duration to whole seconds (for example 125400 ms gives 125, and a non-positive value gives
     * 0); missing techs are recorded as an empty array.
     */
    private static void storeOfflineMeta(Session session, String metaString, VdoInitParams initParams)
            throws UnsupportedEncodingException, JSONException {
        if (session != null) {
            // store for analytics
            LicenseRecorder.recordMeta(session, metaString);

            String videoId = initParams.offlinePlayback ? initParams.mediaId :
                    VdoUtils.decodeVideoId(initParams.playbackInfo);
            JsonConfig jsonConfig = new JsonConfig(metaString);
            String[] tech;
            try {
                tech = jsonConfig.getTechs();
            } catch (JSONException e) {
                tech = new String[]{};
            }
            long dur = jsonConfig.getDurationMs();
            int durSec = dur > 0 ? (int) (dur / 1000) : 0;
            LicenseRecorder.recordVideoInfo(session, videoId, jsonConfig.getMediaInfo(), durSec, tech);
        }
    }

    /**
     * Main-thread entry point for meta found by fetchLoadSpec; there is no integrity result on
     * this path.
     */
    private void deliverMeta(String meta, String annotationCode) {
        if (released) {
            return;
        }
        deliverSpecAsync(meta, annotationCode, null);
    }

    /**
     * Analytics failures are only logged. The status post, the saved meta and prepareTech on a
     * fresh background thread follow in that order, and the thread quits after its single task.
     */
    private void deliverSpecAsync(String metaResponse, String annotationCode, IntegrityResult integrityResponse) {
        try {
            storeOfflineMeta(session, metaResponse, initParams);
        } catch (Exception e) {
            VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        // Posted, so onStatus runs on the main thread after the current work rather than inline.
        mainHandler.post(() -> notifyListener(metaResponse));
        // store api responses
        ApiUsageTracker.getInstance(context).saveMeta(initParams.mediaId, session != null ? session.sessionId : null, metaResponse, annotationCode);
        HandlerThread prepareThread = new HandlerThread("bgThread");
        prepareThread.start();
        Handler bgHandler = new Handler(prepareThread.getLooper());
        bgHandler.post(() -> prepareTech(metaResponse, annotationCode, integrityResponse));
        prepareThread.quitSafely();
    }

    /**
     * Runs on the main thread from prepareTech's post; a release in between drops the playback
     * start.
     */
    private void startTech(StreamType streamType, String spec, String duid, IntegrityResult integrityResult) {
        if (released) {
            return;
        }
        startPlayback(streamType, spec, duid, integrityResult);
    }

    /**
     * Reports the error with the current metaResponse as the duid, after logging its detail even
     * if already released.
     */
    @Override
    public void onError(ErrorResult err) {
        VdoUtils.logInfo("LoadSpecPreparer", "SN failure " + err.detail.toString());
        if (released) {
            return;
        }
        reportError(err, metaResponse);
    }

    /**
     * Every error is recorded in analytics first, with recording failures only logged. The
     * listener is told only when the error and its detail exist and the detail is not suppressed;
     * this runs on the caller's thread, which is a background thread when prepareTech reports.
     */
    private void reportError(ErrorResult err, String duid) {
        try {
            LicenseRecorder.recordError(session, "LoadSpecPreparer",
                    VdoUtils.getNetworkType(context), err);
        } catch (Exception e) {
            VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        if (err != null && err.detail != null && !err.detail.suppressed) {
            ErrorDescription errorDescription = new ErrorDescription(err.code,
                    err.message, err.detail.httpStatusCode);
            listener.onError(callbackTarget, errorDescription);
        }
    }

    /**
     * Resumes the flow with the stored metaResponse and this integrity result; no annotation code
     * is carried on this path.
     */
    @Override
    public void onToken(IntegrityResult integrityResult) {
        if (integrityResult.getIntegrityToken() != null) {
            VdoUtils.logVerbose("LoadSpecPreparer", "SNResponse: " + integrityResult.getIntegrityToken().length());
        }
        // ignore if already released
        if (released) {
            return;
        }
        deliverSpecAsync(metaResponse, null, integrityResult);
    }

    /**
     * A null exception means no offline meta was found (4102), a JSONException gives 3101, and any
     * other exception gives 5125.
     */
    private void reportFailure(Exception e) {
        int errorCode;
        if (e == null) {
            errorCode = 4102;
        } else if (e instanceof JSONException) {
            errorCode = 3101;
        } else {
            errorCode = 5125;
        }

        ErrorDetail detail = new ErrorDetail(e != null ? e.getClass().getSimpleName() : "NoOfflineMeta",
                -1, null, e != null ? e.getMessage() : null);
        reportError(new ErrorResult(errorCode, ErrorMessages.getErrorMessage(errorCode), detail), null);
    }

    /**
     * The exception's message is preferred, falling back to the catalog message for 3102 when it
     * is null or empty.
     */
    private void reportPrepareError(Exception e, String duid) {
        int errorCode = 3102;
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
            message = ErrorMessages.getErrorMessage(errorCode);
        }
        ErrorDetail detail = new ErrorDetail(e.getClass().getSimpleName(), -1,
                null, message);
        reportError(new ErrorResult(errorCode, message, detail), duid);
    }

    /**
     * The response is stored and its timing recorded before the released check, so a later retry
     * broadcast can reuse it without fetching again.
     */
    @Override
    public void onSuccess(Object caller, int statusCode, String response, long apiResponseTss,
            String url) {
        VdoUtils.logVerbose("LoadSpecPreparer", "received");
        metaResponse = response;
        requestUrl = url;
        LicenseRecorder.recordApiResponseTime(session, apiResponseTss);
        if (released) {
            return;
        }
        requestMeta(response);
    }

    @Override
    public void onError(Object caller, int statusCode, String responseBody, Throwable throwable,
            String metaUrl) {
        VdoUtils.logInfo("LoadSpecPreparer", "not received " + (throwable != null ? throwable.toString() : ""));
        if (released) {
            return;
        }
        handleMetaFailure(statusCode, responseBody, throwable, metaUrl);
    }

    /**
     * Retries are recorded in analytics only and do not change the flow; a JSON build failure is
     * ignored.
     */
    @Override
    public void onRetry(Object caller, int statusCode, String metaUrl, boolean isCronet) {
        try {
            JSONObject retryObj = new JSONObject();
            retryObj.put("metaUrl", metaUrl);
            retryObj.put("statusCode", statusCode);
            retryObj.put("isCronetEnabled", isCronet);
            LicenseRecorder.recordRetry(session, retryObj);
        } catch (JSONException ignored) {
        }
    }

    /**
     * An unparsable meta leaves annotationUrl null and skips the integrity step. A non-blank URL
     * starts an IntegrityTokenHandler whose result comes back through onToken or onError;
     * otherwise the spec goes straight to deliverSpecAsync.
     */
    private void requestMeta(String metaResponse) {
        String annotationUrl = null;
        boolean forceZeroAsset = false;
        try {
            JsonConfig jConf = new JsonConfig(metaResponse);
            annotationUrl = jConf.getAnnotationUrl();
            forceZeroAsset = jConf.isForceZeroAsset();
        } catch (JSONException e) {
            VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        if (annotationUrl != null && !annotationUrl.trim().isEmpty()) {
            IntegrityTokenHandler snHandler = new IntegrityTokenHandler(
                    context,
                    initParams.token,
                    annotationUrl,
                    forceZeroAsset);
            snHandler.start(LoadSpecPreparer.this);
        } else {
            deliverSpecAsync(metaResponse, null, null);
        }
    }

    /**
     * There are three sources: busy flags read local offline meta on a background thread, a cached
     * MetaEntry is reused, and otherwise the meta is fetched over the network with results
     * arriving in onSuccess or onError.
     */
    private void loadMeta(String encodedPlaybackInfo, String customPlayerId) {
        String metaResponse;
        if (loadFlags.isBusy()) {
            fetchLoadSpecAsync(initParams.mediaId);
        } else {
            MetaEntry metaEntry = ApiUsageTracker.getInstance(context).getMetaEntry(encodedPlaybackInfo);
            if (metaEntry != null) {
                metaResponse = metaEntry.getMeta();
                this.metaResponse = metaResponse;
                if (released) {
                    return;
                }
                // Online preparers send cached meta through the integrity step again; offline ones
                // deliver it directly, using the entry's token as the annotation code.
                if (!offline) {
                    requestMeta(metaResponse);
                } else {
                    deliverSpecAsync(metaResponse, metaEntry.getToken(), null);
                }
            } else {
                // The path ends with the playback info, and "/player/" plus the custom player id
                // is appended only when that id is non-empty.
                String playApiUrl = "https://meta.example/api/meta/" + encodedPlaybackInfo;
                if (customPlayerId != null && !customPlayerId.isEmpty()) {
                    playApiUrl += "/player/" + customPlayerId;
                }
                this.requestUrl = playApiUrl;
                metaFetcher.start(playApiUrl, initParams, LoadSpecPreparer.this);
            }
        }
    }

    /**
     * Runs on a background thread. Busy flags force DASH without parsing; no techs gives 1223, a
     * parse failure gives 3102 and no usable tech gives 1220, each passing the spec as duid. Only
     * a chosen type is posted to the main thread.
     */
    private void prepareTech(String spec, String duid, IntegrityResult integrityResult) {
        StreamType streamType;
        if (loadFlags.isBusy()) {
            streamType = StreamType.DASH;
        } else {
            try {
                JsonConfig jsonConfig = new JsonConfig(spec);
                String[] supported = jsonConfig.getTechs();
                if (supported.length == 0) {
                    // report empty tech
                    reportEmptyTech(spec);
                    return;
                }
                streamType = selectTech(jsonConfig, initParams.techOverride, initParams.token);
            } catch (JSONException e) {
                VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
                // report error & stop
                reportPrepareError(e, spec);
                return;
            }
        }
        if (streamType == null) {
            // report unsupported tech
            reportUnsupportedTech(spec);
            return;
        }
        // switch to main thread
        mainHandler.post(() -> startTech(streamType, spec, duid, integrityResult));
    }

    /**
     * Looks up the download for the encoded playback info and stores it in downloadEntry; a
     * missing playback info or an IOException counts as not found.
     */
    private boolean loadOfflineEntry() {
        if (encodedPlaybackInfo == null) {
            return false;
        }
        DownloadTracker downloadTracker = CaptionUtils.getDownloadTracker(context);
        try {
            downloadEntry = downloadTracker.getDownload(encodedPlaybackInfo);
            return downloadEntry != null;
        } catch (IOException e) {
            VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Request data that cannot be parsed, or that lacks the saved_offline flag, counts as not
     * saved offline.
     */
    public boolean isSavedOffline(Download download) {
        JSONObject downloadMeta = null;
        try {
            downloadMeta = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logInfo("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        return downloadMeta != null && downloadMeta.optBoolean("saved_offline", false);
    }
}
