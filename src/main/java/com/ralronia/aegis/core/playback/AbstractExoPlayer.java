/*
 * Wraps a media3 Player so the SDK's playback interface can drive it, and turns player callbacks
 * into listener events on the main thread. prepare either reports an ADB error or hands the config
 * to the subclass's initPlayer. A MSG_START message then runs startPlayback, which builds
 * track-selection limits, a data source factory, metadata and clipping, and prepares the media
 * item through the subclass's createMediaSource. Player.Listener callbacks post MSG_* messages to
 * eventHandler, and handleMessage fans them out to the registered PlaybackEventListeners. Three
 * local broadcast receivers feed in played/covered totals, playback exceptions and server resume
 * settings. stop resets per-session state so a later prepare can start over, and releaseResources
 * tears everything down for good.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cronet.CronetDataSource;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralronia.aegis.core.adb.AdbDetector;
import com.ralronia.aegis.core.adb.AdbMonitor;
import com.ralronia.aegis.core.analytics.Session;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.integrity.SessionTokenStore;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.core.network.CronetEngineHolder;
import com.ralronia.aegis.core.network.ErrorMessageProvider;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.session.SessionPrefs;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoMediaMetadata;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.cache.CacheManager;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.subtitle.WebVttParser;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.C;
import androidx.media3.common.Format;

import com.google.common.collect.ImmutableList;

/**
 * Implements Handler.Callback so that eventHandler, bound to the main looper, routes every MSG_*
 * message through handleMessage. It also implements AdbListener so an AdbMonitor can call
 * onAdbEnabled mid-playback.
 */
public abstract class AbstractExoPlayer implements InternalPlayer, Handler.Callback, AdbMonitor.AdbListener {

    protected Context context;
    /**
     * May be null; every use checks for null first, except logTrack, which is reached only from
     * logTrackSupport after that method's own null check.
     */
    final Session eventLogger;
    /**
     * Main-looper handler with this object as its callback, so listener notifications always run
     * on the main thread, whichever thread produced the event.
     */
    final Handler eventHandler;
    /**
     * Started in the constructor and used only through workerHandler, which writes resume
     * positions off the main thread; releaseResources quits it.
     */
    private final HandlerThread playbackThread;
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;
    private final Player exoPlayer;
    private SurfaceView surfaceView;
    private TrackSelectionParameters trackParameters;
    private Handler workerHandler;
    /**
     * Allows a single automatic retry of a retryable error. It is cleared when that retry is used
     * and set again on every transition to STATE_READY, so each recovery earns one more retry.
     */
    private boolean canRetry = true;
    private final ApiUsageTracker resumeStore;
    /**
     * Target for decoded rich-text cues in deliverSubtitleCues; that method dereferences it
     * without a null check, so setTrackListener must run before MSG_LOADED can parse subtitles.
     */
    WeakReference subtitleListenerRef;
    private WeakReference videoSizeListenerRef;
    private WeakReference cuesListenerRef;
    private AutoResumeCallback autoResumeCallback;
    private AdbMonitor adbMonitor;
    /**
     * Starts at L1 and moves to L3 at most once, when a fallback error code arrives. It is passed
     * to createMediaSource, so the rebuilt media item can differ between the two states.
     */
    protected RetryState state = RetryState.L1;

    InternalPlayer.PlaybackConfig playParams;
    /**
     * Track selections to reapply once the player reports its tracks. It is set to null for busy
     * (offline) configs and cleared after the first restore in onTracksChanged.
     */
    Track[] pendingTracks;
    String pendingKey;
    String pendingValue;
    int lastPositionMs;
    MediaInfo mediaInfo;
    final ArrayList<Caption> captions;
    private final Object lock = new Object();
    /**
     * Parsed subtitle cue lists keyed by subtitle URL, so repeated searches in the same caption
     * file skip the download and parse; it is concurrent because searches run on their own
     * threads.
     */
    private final ConcurrentHashMap subtitleCache= new ConcurrentHashMap();
    /**
     * Previous Player state, starting at 1 (STATE_IDLE), kept so onPlaybackStateChanged can detect
     * entering and leaving buffering.
     */
    private volatile int playbackState = 1;
    /**
     * Makes handleReady fire the loaded message and start the progress ticker once per session;
     * stop clears it.
     */
    private volatile boolean started = false;
    /**
     * Once true (after a load or a first load error), later player errors are reported as
     * MSG_ERROR instead of MSG_LOAD_ERROR, and further load errors are dropped.
     */
    private volatile boolean errorReported = false;
    volatile boolean stopped = false;
    private boolean released = false;
    String resumeKey;
    PlayerOption playerOptions;
    /**
     * Filled only by timeReceiver and read back through getPlaybackProperty; stop resets both to
     * zero.
     */
    private long totalPlayed = 0, totalCovered = 0;
    /**
     * Lets setSelectedTracks log the "visible" tag only on a change from hidden to shown, not on
     * every caption switch.
     */
    private boolean captionsVisible = false;

    /**
     * Receives the "action_vdo_tc_tp" broadcast; a missing extra reads as 0, overwriting any
     * earlier value.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                totalPlayed = intent.getLongExtra("vdo_total_played", 0);
                totalCovered = intent.getLongExtra("vdo_total_covered", 0);
            }
        }
    };

    /**
     * Passes the server's TimeRange from "server_resume_setting_action" to applyResumeSetting,
     * which decides the start position and autoplay for non-busy configs.
     */
    private final BroadcastReceiver resumeSettingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                TimeRange timeRange = intent.getParcelableExtra("server_resume_setting");
                applyResumeSetting(timeRange);
            }
        }
    };

    /**
     * L1 is the first attempt; L3 marks that the media item has been rebuilt after a fallback
     * error code.
     */
    enum RetryState {
        L1,
        L3
    }

    /**
     * Decides what a playback exception triggers, in this order: ignore, forward as a retry
     * broadcast, rebuild once in state L3, retry once in place, or report as an error through
     * MSG_EXO_ERROR.
     */
    private final BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // The exception travels as a Serializable extra and is mapped to an ErrorResult by the
            // subclass's mapPlaybackError; the branches below test only result.code.
            ExoPlaybackException exception = (ExoPlaybackException) intent.getSerializableExtra("vdo_playback_exception");
            ErrorResult result = mapPlaybackError(exception);
            // Once release() has been called, code 6121 is dropped silently.
            if (released && result.code == 6121) return;

            // Codes 2036 and 2039 are not handled here at all: they are re-broadcast on
            // "vdo-action-retry-playback" with the ErrorResult, and nothing is logged or reported.
            if (result.code == 2036 ||
                    result.code == 2039) {
                Intent errorIntent = new Intent("vdo-action-retry-playback");
                errorIntent.putExtra("error", result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent);
                return;
            }

            // If JsonConfig fails, the list stays empty, so the fallback branch can never be taken
            // and every code falls through to the retry-or-report path.
            ArrayList<Integer> errorArray = new ArrayList<>();
            JsonConfig jsonConfig;
            try {
                jsonConfig = new JsonConfig(playParams.videoId);
                errorArray = jsonConfig.getFallbackErrorCodes();
            } catch (Exception e) {
                String message = Log.getStackTraceString(e);
                VdoUtils.logInfo("VdoExo", message);
            }
            // A fallback code is acted on only while state is L1. For example, if a listed code
            // arrives first, the media item is rebuilt under L3; a second listed code then takes
            // the else branch.
            if (errorArray.contains(result.code) && state == RetryState.L1) {
                logError(result);
                state = RetryState.L3;

                try {
                    // Rebuilds the media item with state L3 so createMediaSource can choose a
                    // different setup; the existing player listener stays attached.
                    prepareExoPlayer();
                } catch (Exception e) {
                    String message = Log.getStackTraceString(e);
                    VdoUtils.logInfo("VdoExo", message);
                    // A failed rebuild is reported as a load error with the "retryfail" type,
                    // using the same code mapping as MSG_START.
                    ErrorDetail detail = new ErrorDetail("retryfail", -1, null, message);
                    int errorCode = errorCodeFor(e);
                    eventHandler.obtainMessage(MSG_LOAD_ERROR, new ErrorResult(errorCode,
                            ErrorMessages.getErrorMessage(errorCode),
                            detail)).sendToTarget();
                }
            } else {
                // Fallback codes are removed from the default retryable list, so a fallback code
                // seen again in L3 is reported instead of retried. For example, if 3001 were in
                // both lists, its second occurrence goes to MSG_EXO_ERROR.
                List<Integer> defaultRetryableErrors = Arrays.asList(ErrorCodes.RETRYABLE_ERROR_CODES);
                ArrayList<Integer> retryableErrors = new ArrayList<Integer>(defaultRetryableErrors);
                retryableErrors.removeAll(errorArray);
                // The first retryable error since the last READY state re-prepares the player in
                // place; a second one before reaching READY is reported.
                if (canRetry && retryableErrors.contains(result.code)) {
                    canRetry = false;
                    logError(result);
                    retry();
                } else {
                    // MSG_EXO_ERROR picks load error or playback error on the main thread, based
                    // on errorReported at the time it is handled.
                    eventHandler.obtainMessage(MSG_EXO_ERROR, result).sendToTarget();
                }
            }
        }

        // Same mapping as MSG_START: UnsupportedDrmException with reason 1 gives 1251, any other gives 6151, and
        // any other exception gives 6101.
        private int errorCodeFor(Exception e) {
            return e instanceof UnsupportedDrmException ?
                    (((UnsupportedDrmException) e).reason == 1 ? 1251 : 6151) :
                    6101;
        }
    };

    /**
     * Values 1 and 2 are internal commands; values from 101 up carry player events posted by the
     * listener and receivers. All are handled in handleMessage.
     */
    private static final int MSG_LOAD_ERROR = 1;
    private static final int MSG_START = 2;
    private static final int MSG_LOADED = 101;
    private static final int MSG_STATE_CHANGED = 102;
    private static final int MSG_ERROR = 103;
    private static final int MSG_TRACKS_CHANGED = 104;
    private static final int MSG_PLAYBACK_STATE = 105;
    private static final int MSG_COMPLETED  = 106;
    private static final int MSG_PLAYBACK_PARAMS = 107;
    private static final int MSG_EXO_ERROR = 108;

    /**
     * Margin, in bits per second, added to a chosen video bitrate before it is saved as the
     * persisted quality cap.
     */
    private static final int BITRATE_DEFAULT_DELTA = 50000;

    /**
     * The saved cap is the chosen bitrate plus this step, which prepareExoPlayer later applies as
     * the max video bitrate. For example, with tracks at 800000 and 1500000, choosing 800000 saves
     * 850000 and choosing 1500000 saves 2500000. The chosen track stays under the cap either way.
     */
    private int getBitrateStep(int currentBitrate) {
        int maxBitrate = 0;
        for (Track t : buildAvailableTracks()) {
            if (t.type == Track.TYPE_VIDEO && maxBitrate < t.bitrate) {
                maxBitrate = t.bitrate;
            }
        }
        return currentBitrate == maxBitrate ? 1_000_000 : BITRATE_DEFAULT_DELTA;
    }

    // Returns the selected caption's index from the list of available captions, if not found returns -1
    private int getSelectedCaptionIndex() {
        Track[] tracks = getAvailableTracks();
        Log.i("VdoExo",tracks.length + " tracks available");
        ArrayList<Track> subtitleTracks = new ArrayList<>();
        for (Track track: tracks){
            if(track.type == Track.TYPE_CAPTIONS){
                subtitleTracks.add(track);
            }
        }
        Track selectedTrack = null;
        for (Track track: getSelectedTracks()){
            if (track.type == Track.TYPE_CAPTIONS){
                selectedTrack = track;
                break;
            }
        }
        if(selectedTrack!=null){
            for (int i=0; i<subtitleTracks.size(); i++){
                Track track = subtitleTracks.get(i);
                if(track.equals(selectedTrack))  return i;
            }
        }
        return -1;
    }

    @Override
    public void setEventListener(WeakReference wr) {
        cuesListenerRef = wr;
    }

    /**
     * The three receivers are registered only here and unregistered in stop(); the worker thread
     * is started here and quit in releaseResources.
     */
    AbstractExoPlayer(Context context, Player exoPlayer, SurfaceView surfaceView, Session eventLogger) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.exoPlayer = exoPlayer;
        // Main looper plus this callback, so posting from any player or worker thread lands in
        // handleMessage on the UI thread.
        this.eventHandler = new Handler(Looper.getMainLooper(), this);
        this.playbackThread = new HandlerThread("VdoExo");
        playbackThread.start();
        this.workerHandler = new Handler(playbackThread.getLooper());
        this.listeners = new CopyOnWriteArraySet<>();
        this.captions = new ArrayList<>();
        this.eventLogger = eventLogger;
        this.resumeStore = ApiUsageTracker.getInstance(context);

        IntentFilter intentFilter = new IntentFilter("action_vdo_tc_tp");
        LocalBroadcastManager.getInstance(context).registerReceiver(timeReceiver, intentFilter);

        intentFilter = new IntentFilter("action_vdo_playback_exception");
        LocalBroadcastManager.getInstance(context).registerReceiver(exceptionReceiver, intentFilter);

        intentFilter = new IntentFilter("server_resume_setting_action");
        LocalBroadcastManager.getInstance(context).registerReceiver(resumeSettingReceiver, intentFilter);
    }

    /**
     * Called from prepare when ADB is not blocking playback; it receives the same config that
     * prepare stored in playParams.
     */
    protected abstract void initPlayer(InternalPlayer.PlaybackConfig playParams);

    /**
     * Secure configs are not prepared here: only the listener is attached, and handleReady(false)
     * reports loaded at once. Other configs call stop() and clearMediaItems() on the player and
     * then prepareExoPlayer, and are reported loaded when the player reaches the ready state.
     */
    private void startPlayback() {
        if (playParams == null) return;
        // Copies the player's current parameters so every later buildUpon starts from them;
        // prepareExoPlayer and applyTrackSelection both dereference trackParameters.
        refreshTrackParams();
        if (!playParams.secure) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
            prepareExoPlayer();
        }
        // Attached after prepare; attachListener also covers a player that was already READY
        // before the listener existed.
        attachListener();
        if (playParams.secure) {
            handleReady(false);
        }
    }

    /**
     * Builds and prepares the media item for the current config. It applies caption and bitrate
     * preferences to trackParameters, picks a data source, adds metadata and clipping, then
     * prepares with playWhenReady false. Busy (offline) configs then get their resume position
     * applied at once.
     */
    private void prepareExoPlayer() {
        if (playParams == null) return;
        // "Busy" here is the same flag stored below as the isOffline extra; for such configs the
        // subclass's offline cache is cleared first.
        if (playParams.cacheHolder.isBusy()) {
            clearOfflineCache();
        }

        Caption captionSelected = VdoUtils.selectCaption(context, captions);
        String captionLanguage = playParams.initParams.preferredCaptionsLanguage;
        String preferredSubs = playParams.otp;

        // Saved selections are restored only for non-busy configs; onTracksChanged applies them
        // once the tracks are known.
        pendingTracks = playParams.cacheHolder.isBusy() ? null : playParams.tracks;
        String preferredCaption = SessionPrefs.getInstance().getCaption(context);
        boolean isPreferredCaption = VdoUtils.hasCaptionLang(preferredCaption, captions);

        // Caption language precedence: the persisted caption (when the persist setting is on and
        // that language is among captions), then the otp value, then preferredCaptionsLanguage,
        // then VdoUtils.selectCaption's choice. Only the first match is applied.
        if (playerOptions.getPlayerConfig().getSettings().persistCaptionLanguage() && isPreferredCaption){
            trackParameters = trackParameters.buildUpon()
                    .setPreferredTextLanguage(preferredCaption)
                    .build();
            exoPlayer.setTrackSelectionParameters(trackParameters);
        } else if (preferredSubs != null) {
            trackParameters = trackParameters.buildUpon()
                    .setPreferredTextLanguage(preferredSubs)
                    .build();
            exoPlayer.setTrackSelectionParameters(trackParameters);
        } else if (!VdoUtils.isNullOrEmpty(captionLanguage)) {
            trackParameters = trackParameters.buildUpon()
                    .setPreferredTextLanguage(captionLanguage)
                    .build();
            exoPlayer.setTrackSelectionParameters(trackParameters);
        } else if (captionSelected != null && !VdoUtils.isNullOrEmpty(captionSelected.getLang())) {
            trackParameters = trackParameters.buildUpon()
                    .setPreferredTextLanguage(captionSelected.getLang())
                    .build();
            exoPlayer.setTrackSelectionParameters(trackParameters);
        }

        // Bitrate limits apply only to idle configs. The persisted quality wins when the setting
        // is on; with that setting on and no saved quality above 0, no cap is set at all and the
        // other two sources are skipped.
        if (playParams.cacheHolder.isIdle()) {
            int forcedVideoBitrate = playParams.initParams.maxVideoBitrateKbps;
            boolean isForcedQuality = false;

            if (Boolean.TRUE.equals(playerOptions.getPlayerConfig().getSettings().persistQuality())) {
                int quality = SessionPrefs.getInstance().getQuality(context);
                // A saved quality also forces the highest supported bitrate below, so playback
                // sits at the cap instead of adapting under it.
                if (quality > 0) {
                    isForcedQuality = true;
                    trackParameters = trackParameters.buildUpon()
                            .setMaxVideoBitrate(quality)
                            .build();
                    exoPlayer.setTrackSelectionParameters(trackParameters);
                }
            } else if (forcedVideoBitrate > 0 && forcedVideoBitrate < Integer.MAX_VALUE) {
                trackParameters = trackParameters.buildUpon()
                        .setMaxVideoBitrate(forcedVideoBitrate * 1000)
                        .build();
                exoPlayer.setTrackSelectionParameters(trackParameters);
            } else {
                // With no persisted or init cap, the per-video JSON config may supply one; a parse
                // failure leaves the bitrate uncapped.
                try {
                    String videoId = playParams.videoId;
                    JsonConfig jsonConfig = new JsonConfig(videoId);
                    int dbKbps = jsonConfig.getMaxBitrateKbps();
                    VdoUtils.logVerbose("VdoExo", "dbkbps " + dbKbps);
                    if (dbKbps > 0) {
                        trackParameters = trackParameters.buildUpon()
                                .setMaxVideoBitrate(dbKbps * 1000)
                                .build();
                        exoPlayer.setTrackSelectionParameters(trackParameters);
                    }
                } catch (JSONException e) {
                    String message = Log.getStackTraceString(e);
                    VdoUtils.logInfo("VdoExo", message);
                }
            }

            // Both forcing flags are rewritten on every prepare, so values from a previous config
            // do not carry over.
            trackParameters = trackParameters.buildUpon()
                    .setForceLowestBitrate(playParams.initParams.forceLowestBitrate)
                    .setForceHighestSupportedBitrate(playParams.initParams.forceHighestSupportedBitrate ||
                            isForcedQuality)
                    .build();
            exoPlayer.setTrackSelectionParameters(trackParameters);
        }

        String userAgent = VdoUtils.buildUserAgent(context, "VdoExo");

        // This local handler shadows the eventHandler field. It has no callback, so messages sent
        // to it never reach handleMessage; it is only handed to createMediaSource.
        Looper eventLooper = android.os.Looper.getMainLooper();
        Handler eventHandler = new Handler(eventLooper);
        DefaultDataSource.Factory factory;
        // When Cronet is supported, network reads go through a shared CronetEngine with a new
        // single-thread executor per prepare. Otherwise the CacheManager's cache data source is
        // the upstream.
        if (VdoUtils.isCronetSupported(context)) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            CronetEngine engine = CronetEngineHolder.Companion.getOrCreate(context).getEngine();
            CronetDataSource.Factory cronetBuilder = new CronetDataSource.Factory(engine, executor);
            factory = new DefaultDataSource.Factory(context, cronetBuilder);
        } else {
            CacheDataSource.Factory httpBuilder = CacheManager.getInstance(context).getCacheDataSource();
            factory = new DefaultDataSource.Factory(context, httpBuilder);
        }
        // state is passed so the subclass can build a different source after the L1-to-L3
        // fallback.
        MediaItem source = createMediaSource(factory, eventHandler, userAgent, state);

        MediaMetadata builder = null;
        Bundle bundle = new Bundle();
        bundle.putBoolean("isOffline",playParams.cacheHolder.isBusy());
        bundle.putString("metaData",playParams.videoId);
        bundle.putString("mediaId",playParams.initParams.mediaId);
        try {
            String videoId = playParams.videoId;
            JsonConfig jsonConfig = new JsonConfig(videoId);
            VdoMediaMetadata mediaMetadata = playParams.initParams.vdoMediaMetadata;
            // Caller-supplied VdoMediaMetadata overrides the JSON config for title, description
            // and poster; the poster falls back to the first JSON poster URL, or null if there is
            // none.
            String title = mediaMetadata!=null ? mediaMetadata.getTitle() : jsonConfig.getTitle();
            String description = mediaMetadata!=null? mediaMetadata.getDescription() : jsonConfig.getDescription();
            Uri poster = mediaMetadata!=null? mediaMetadata.getPoster() : jsonConfig.getPosterUrls().length >= 1 ? Uri.parse(jsonConfig.getPosterUrls()[0]) : null;
            builder = new MediaMetadata.Builder()
                    .setArtworkUri(poster)
                    .setTitle(title)
                    .setDisplayTitle(title)
                    .setDescription(description)
                    .setExtras(bundle)
                    .build();
        } catch (JSONException e) {
            String message = Log.getStackTraceString(e);
            VdoUtils.logInfo("VdoExo", message);
        }
        // If the JSON config fails to parse, the item is prepared without any metadata, and the
        // extras bundle is lost too.
        if (builder != null)
            source = source.buildUpon().setMediaMetadata(builder).build();

        // Clipping is added only when a start or end time is positive. A negative start is clamped
        // to 0, and an end of 0 or Integer.MAX_VALUE or more becomes Long.MIN_VALUE, which media3
        // reads as end of source. For example, start 30000 and end 0 clip from 30 s to the end.
        if (playParams.initParams.startTimeMs > 0 ||
                playParams.initParams.endTimeMs > 0) {
            long start = Math.max(playParams.initParams.startTimeMs, 0);
            long end = playParams.initParams.endTimeMs > 0 &&
                    playParams.initParams.endTimeMs < Integer.MAX_VALUE ?
                    playParams.initParams.endTimeMs : Long.MIN_VALUE;
            source = source.buildUpon().setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(start)
                    .setEndPositionMs(end)
                    .build()).build();
        }

        exoPlayer.setPlaybackSpeed(playParams.playbackSpeed);
        // Playback never starts on prepare; autoplay is decided later by applyResumeSetting, or
        // for secure configs by whoever calls setPlayWhenReady.
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.setMediaItem(source);
        exoPlayer.prepare();
        // Busy configs do not wait for a server resume broadcast; they apply a default TimeRange
        // immediately after prepare.
        if (playParams.cacheHolder.isBusy()) {
            applyResumeSetting(new TimeRange());
        }
    }

    /**
     * Builds the MediaItem from the chosen factory; prepareExoPlayer then adds metadata and
     * clipping to what it returns.
     */
    protected abstract MediaItem createMediaSource(DataSource.Factory factory, Handler handler, String userAgent, RetryState state);

    /**
     * Runs on the player's application thread; every event that listeners see is re-posted to
     * eventHandler instead of being delivered from here.
     */
    private Player.Listener playerListener =  new Player.Listener() {

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {
            VdoUtils.logVerbose("VdoExo", "params changed");
            eventHandler.obtainMessage(MSG_PLAYBACK_PARAMS, params.speed).sendToTarget();
            // The comparison with the saved speed and the save itself run on a new thread, so
            // SessionPrefs access stays off the callback thread.
            new Thread(() -> applySpeed(params)).start();
        }

        // "rateChange" is logged only when the new speed differs from the last saved one; the
        // speed is saved either way.
        private void applySpeed(PlaybackParameters params) {
            float speed = params.speed;
            float prev = SessionPrefs.getInstance().getSpeed(context);
            if(speed != prev){
                logEvent("rateChange");
            }
            SessionPrefs.getInstance().saveSpeed(context,speed);
        }

        @Override
        public void onTracksChanged(Tracks newTracks) {
            // Both arrays are built here, at callback time, and sent as one Pair, so listeners get
            // a consistent snapshot even if tracks change before the main thread runs.
            Track[] availableTracks = buildAvailableTracks();
            Track[] selectedTracks = buildSelectedTracks();
            eventHandler.obtainMessage(MSG_TRACKS_CHANGED, Pair.create(availableTracks, selectedTracks)).sendToTarget();
            try {
                LicenseRecorder.recordSelectedTracks(eventLogger, selectedTracks);
            } catch (JSONException e) {
                String message = Log.getStackTraceString(e);
                VdoUtils.logInfo("VdoExo", message);
            }
            if(context!=null){
                new Thread(() -> saveCaptionLanguage(selectedTracks)).start();
            }

            // Pending selections are applied once and then discarded, so later track changes keep
            // the user's choice. A NullPointerException for one track is logged and the rest are
            // still applied.
            if(playParams.cacheHolder.isIdle()){
                if (pendingTracks != null && pendingTracks.length > 0) {
                    VdoUtils.logVerbose("VdoExo", "restore selections");
                    for (Track t : pendingTracks) {
                        try {
                            applyTrackSelection(t);
                        } catch (NullPointerException e) {
                            String message = Log.getStackTraceString(e);
                            VdoUtils.logInfo("VdoExo", message);
                        }
                    }
                    pendingTracks = null;
                }
            }
            // check if stream has multiple video tracks
            broadcastAdaptive(hasMultipleVideoTracks());
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            notifyVideoSize(videoSize);
        }

        // Logs "captionLanguageChange" only when a previous language exists and differs. Every
        // caption track in the selection is saved in turn, so the last one wins.
        private void saveCaptionLanguage(Track[] selectedTracks) {
            for(Track track : selectedTracks){
                if(track.type == Track.TYPE_CAPTIONS){
                    String prev = SessionPrefs.getInstance().getCaption(context);
                    if(prev != null && !prev.equals(track.language)){
                        logEvent("captionLanguageChange");
                    }
                    SessionPrefs.getInstance().saveCaption(context,track.language);
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int exoPlaybackState) {
            VdoUtils.logVerbose("VdoExo", "state changed: " + exoPlayer.getPlayWhenReady() + " " + VdoUtils.playerStateName(exoPlaybackState));
            // surfaceView is passed to exoPlayer.setVideoSurfaceView on every transition to ready.
            if(exoPlaybackState == Player.STATE_READY){
                exoPlayer.setVideoSurfaceView(surfaceView);
            }
            // The previous state is kept so buffering messages are sent only on entering and
            // leaving buffering. arg1 is 1 when entering buffering from any other state, and 0 when
            // going from buffering to ready.
            int prevState = playbackState;
            playbackState = exoPlaybackState;

            switch (exoPlaybackState) {
                case Player.STATE_READY:
                    // Reaching READY re-arms the one-shot retry and reports loaded the first time.
                    // handleReady(true) is passed regardless of playWhenReady.
                    canRetry = true;
                    handleReady(true);
                    if(prevState == Player.STATE_BUFFERING){
                        Message msg = eventHandler.obtainMessage(MSG_STATE_CHANGED, 0, 0);
                        msg.sendToTarget();
                    }
                    break;
                case Player.STATE_ENDED:
                    Message msg = eventHandler.obtainMessage(MSG_COMPLETED);
                    msg.sendToTarget();
                    break;
                case Player.STATE_BUFFERING:
                    // don't trigger a buffering event if already in that state
                    if(prevState != Player.STATE_BUFFERING) {
                        msg = eventHandler.obtainMessage(MSG_STATE_CHANGED, 1, 0);
                        msg.sendToTarget();
                    }
                    break;
                default:
                    VdoUtils.logVerbose("VdoExo","unexpected state : " + VdoUtils.playerStateName(exoPlaybackState));
            }
            // first argument indicates if playWhenReady is set
            eventHandler.obtainMessage(MSG_PLAYBACK_STATE, exoPlayer.getPlayWhenReady() ? 1 : 0, exoPlaybackState).sendToTarget();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
            // only handle play when ready, the other part of state is handled in onPlaybackStateChanged
            eventHandler.obtainMessage(MSG_PLAYBACK_STATE, playWhenReady ? 1 : 0, exoPlayer.getPlaybackState()).sendToTarget();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // errors arrive through the playback exception broadcast
        }

        // cuesListenerRef must already be set; only the TextOutput it holds receives the cue
        // groups.
        @Override
        public void onCues(androidx.media3.common.text.CueGroup cueGroup) {
            androidx.media3.exoplayer.text.TextOutput listener = (androidx.media3.exoplayer.text.TextOutput) cuesListenerRef.get();
            if(listener!=null){
                listener.onCues(cueGroup);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            VdoUtils.logVerbose("VdoExo", "loading " + isLoading);
        }
    };

    /**
     * Reports adaptive playback only when no bitrate is forced, the config is not busy, and more
     * than one video track is selected. For example, one selected group holding 360p, 720p and
     * 1080p returns true on the second video track counted.
     */
    private boolean hasMultipleVideoTracks() {
        if (trackParameters == null)
            return false;

        if (trackParameters.forceHighestSupportedBitrate ||
                trackParameters.forceLowestBitrate)
            return false;

        if (playParams != null && playParams.cacheHolder.isBusy())
            return false;

        Track[] tracks = getSelectedTracks();
        int nVideo = 0;
        for (Track t : tracks) {
            if (t.type == Track.TYPE_VIDEO) {
                nVideo++;
                if (nVideo > 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * The started guard makes the loaded message and progress ticker happen once per session,
     * whether they are reached from READY, from attachListener or from a secure startPlayback.
     */
    private void handleReady(boolean playWhenReady) {
        if (!started) {
            started = true;
            sendLoadedMessage(playWhenReady);
            scheduleProgressUpdates();
        }
    }

    /**
     * Without the READY check below, a player that was already ready would never send a state
     * change, and loaded would never be reported for it.
     */
    private void attachListener() {
        exoPlayer.addListener(playerListener);
        // handle a corner case: what if the player is already in ready state at this time?
        if (exoPlayer.getPlaybackState() == Player.STATE_READY) {
            exoPlayer.setVideoSurfaceView(surfaceView);
            handleReady(exoPlayer.isPlaying());
        }
    }

    /**
     * Only "totalPlayed" and "totalCovered" are known; any other key returns null.
     */
    private Object readPlaybackProperty(String key) {
        switch (key) {
            case "totalPlayed":
                return totalPlayed;
            case "totalCovered":
                return totalCovered;
        }
        return null;
    }

    /**
     * Applies one track choice through trackParameters. The two sentinel tracks are matched by
     * identity. Real tracks replace any earlier override of their type with a single-track
     * override. A video choice also saves its bitrate plus getBitrateStep as the persisted quality
     * cap.
     */
    private void applyTrackSelection(Track track) {
        if (exoPlayer == null) return;
        if (trackParameters == null) return;

        if (track == Track.DISABLE_CAPTIONS) {
            // Type 3 is C.TRACK_TYPE_TEXT, so DISABLE_CAPTIONS turns off all text tracks until a
            // caption track is chosen again.
            trackParameters = trackParameters
                    .buildUpon()
                    .setTrackTypeDisabled(3, true)
                    .build();
            exoPlayer.setTrackSelectionParameters(trackParameters);
            return;
        } else if (track == Track.SET_ADAPTIVE) {
            // Type 2 is C.TRACK_TYPE_VIDEO: clearing its overrides and both forcing flags lets the
            // selector adapt freely again.
            trackParameters = trackParameters
                    .buildUpon()
                    .clearOverridesOfType(2)
                    .setForceHighestSupportedBitrate(false)
                    .setForceLowestBitrate(false)
                    .build();
            exoPlayer.setTrackSelectionParameters(trackParameters);
            return;
        }

        // The id packs group and track index. A negative value means it could not be unpacked, and
        // the request is dropped with only a log line.
        int group = VdoUtils.unpackGroup(track.id);
        int index = VdoUtils.unpackIndex(track.id);
        if (group < 0 || index < 0) {
            String msg = String.format(Locale.US, "bad index + [%d, %d]", group, index);
            VdoUtils.logInfo("VdoExo", msg);
            return;
        }
        ImmutableList<Tracks.Group> trackGroups = exoPlayer.getCurrentTracks().getGroups();
        // Types other than video, audio and captions map to unknown, and no selection is applied.
        int trackType = track.type == Track.TYPE_VIDEO ? C.TRACK_TYPE_VIDEO :
                track.type == Track.TYPE_AUDIO ? C.TRACK_TYPE_AUDIO :
                        track.type == Track.TYPE_CAPTIONS ? C.TRACK_TYPE_TEXT :
                                C.TRACK_TYPE_UNKNOWN;

        Tracks.Group groupObj = null;
        Iterator iterator = trackGroups.iterator();
        while (iterator.hasNext()) {
            Tracks.Group trackGroup = (Tracks.Group) iterator.next();
            // The group is found by media type plus TrackGroup id rather than by the packed group
            // index; if none matches, nothing changes.
            if (trackGroup.getMediaTrackGroup().type == trackType && trackGroup.getMediaTrackGroup().id.equals(track.groupId)) {
                groupObj = trackGroup;
                break;
            }
        }
        if (groupObj == null)
            return;

        if(trackType != C.TRACK_TYPE_UNKNOWN){

            // Re-enabling the type undoes an earlier DISABLE_CAPTIONS, so picking a caption track
            // after disabling captions shows it again.
            trackParameters = trackParameters.buildUpon()
                    .clearOverridesOfType(trackType)
                    .setTrackTypeDisabled(trackType, false)
                    .addOverride(new TrackSelectionOverride(
                            groupObj.getMediaTrackGroup(),
                            index
                    ))
                    .build();
            exoPlayer.setTrackSelectionParameters(trackParameters);
            if(trackType == C.TRACK_TYPE_VIDEO) {
                int bitrate = groupObj.getMediaTrackGroup().getFormat(index).bitrate;
                SessionPrefs.getInstance().saveQuality(context, bitrate + getBitrateStep(bitrate));
            }
        }
    }

    /**
     * groupIndex counts every group, skipped or not, so track ids match those from
     * buildSelectedTracks. Caption formats with a null label and video formats with a bitrate <= 0
     * are dropped. Video tracks are kept only if PlayerUtils reports the format supported on this
     * device.
     */
    private Track[] buildAvailableTracks() {
        if (exoPlayer == null) return new Track[0];
        List<Track> availableTracks = new ArrayList<>();
        int groupIndex = 0;

        Iterator iterator = exoPlayer.getCurrentTracks().getGroups().iterator();
        while (iterator.hasNext()) {
            Tracks.Group trackGroup = (Tracks.Group) iterator.next();
            TrackGroup group = trackGroup.getMediaTrackGroup();
            int type = trackGroup.getType();
            String groupId = group.id;

            for (int j = 0; j < group.length; j++) {
                // Passing true also accepts tracks that exceed the device's reported capabilities.
                if (trackGroup.isTrackSupported(j, true)) {
                    Format format = group.getFormat(j);
                    if ((type == C.TRACK_TYPE_TEXT && format.label == null) ||
                            (type == C.TRACK_TYPE_VIDEO && format.bitrate <= 0)) {
                        continue;
                    }
                    // groupIndex is the group's position in getGroups(), and createTrack packs it
                    // with j into the track id that applyTrackSelection unpacks later.
                    Track track = VdoUtils.createTrack(groupIndex, groupId, j, type, format);
                    if (type == C.TRACK_TYPE_VIDEO) {
                        if (PlayerUtils.INSTANCE.isFormatSupported(context, format)) {
                            availableTracks.add(track);
                        }
                    } else {
                        availableTracks.add(track);
                    }
                }
            }
            groupIndex++;
        }
        return availableTracks.toArray(new Track[0]);
    }

    /**
     * Lists each selected track of every selected group, with the same filters and id packing as
     * buildAvailableTracks. Groups are visited in HashMap iteration order, so the output need not
     * follow group order.
     */
    private Track[] buildSelectedTracks() {
        if (exoPlayer == null) return new Track[0];

        ImmutableList<Tracks.Group> trackGroups = exoPlayer.getCurrentTracks().getGroups();
        Map<Integer, Tracks.Group> selectedGroups = new HashMap<>();
        int groupIndex = 0;

        Iterator iterator = trackGroups.iterator();
        while (iterator.hasNext()) {
            Tracks.Group trackGroup = (Tracks.Group) iterator.next();
            if (trackGroup.isSelected()) {
                selectedGroups.put(groupIndex, trackGroup);
            }
            groupIndex++;
        }

        List<Track> tracks = new ArrayList<>();
        for (Map.Entry<Integer, Tracks.Group> entry : selectedGroups.entrySet()) {
            TrackGroup group = entry.getValue().getMediaTrackGroup();
            int type = entry.getValue().getType();
            String groupId = group.id;

            for (int j = 0; j < group.length; j++) {
                if (entry.getValue().isTrackSelected(j)) {
                    Format format = group.getFormat(j);
                    if ((type == C.TRACK_TYPE_TEXT && format.label == null) ||
                            (type == C.TRACK_TYPE_VIDEO && format.bitrate <= 0)) {
                        continue;
                    }
                    tracks.add(VdoUtils.createTrack(entry.getKey(), groupId, j, type, format));
                }
            }
        }
        return tracks.toArray(new Track[0]);
    }

    /**
     * Removing the runnable first keeps a single ticker chain running, even if this is called
     * again.
     */
    private void scheduleProgressUpdates() {
        eventHandler.removeCallbacks(progressTicker);
        eventHandler.post(progressTicker);
    }

    /**
     * Runs on the main thread. Most events are dropped once stopped is set, but playback state,
     * track and speed messages are forwarded even then.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_ERROR: {
                if (stopped) return true;
                // Only the first load error of a session reaches listeners; errorReported then
                // routes later errors to MSG_ERROR.
                if (!errorReported) {
                    errorReported = true;
                    notifyLoadError((ErrorResult) msg.obj);
                }
                break;
            }
            case MSG_START: {
                // Start failures, including a NoClassDefFoundError from a missing optional
                // library, become load errors. UnsupportedDrmException with reason 1 maps to 1251
                // and any other reason to 6151; anything else maps to 6101.
                if (!stopped && !released) {
                    try {
                        startPlayback();
                    } catch (Exception | NoClassDefFoundError e) {
                        String message = Log.getStackTraceString(e);
                        VdoUtils.logInfo("VdoExo", message);
                        ErrorDetail detail = new ErrorDetail("startFail", -1, null, message);
                        int errorCode = e instanceof UnsupportedDrmException ?
                                (((UnsupportedDrmException) e).reason == 1 ? 1251 : 6151) :
                                6101;
                        eventHandler.obtainMessage(MSG_LOAD_ERROR, new ErrorResult(errorCode, ErrorMessages.getErrorMessage(errorCode), detail)).sendToTarget();
                    }
                } else {
                    VdoUtils.logVerbose("VdoExo", "stopped or released, skip start");
                }
                break;
            }
            case MSG_LOADED: {
                if (stopped) return true;
                // After a successful load, errors are no longer load errors.
                errorReported = true;
                notifyLoaded(((Boolean) msg.obj).booleanValue());
                // baseUrl carries Base64 text that parseSubtitles decodes into rich-text cues; a
                // decode or JSON failure is logged and playback continues.
                if(playParams.baseUrl!=null){
                    try {
                        String parse = playParams.baseUrl;
                        parseSubtitles(parse);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        String message = Log.getStackTraceString(e);
                        VdoUtils.logInfo("VdoExo", message);
                    }
                }
                break;
            }
            case MSG_STATE_CHANGED: {
                // buffering changes are not forwarded to listeners
                break;
            }
            case MSG_ERROR: {
                if (stopped) return true;
                notifyError((ErrorResult) msg.obj);
                break;
            }
            case MSG_TRACKS_CHANGED: {
                try {
                    Pair<Track[], Track[]> tracks = (Pair<Track[], Track[]>) msg.obj;
                    notifyTracksChanged(tracks.first, tracks.second);
                } catch (ClassCastException e) {
                    String message = Log.getStackTraceString(e);
                    VdoUtils.logInfo("VdoExo", message);
                }
                break;
            }
            case MSG_PLAYBACK_STATE: {
                notifyPlayerStateChanged(msg.arg1 != 0, msg.arg2);
                break;
            }
            case MSG_COMPLETED: {
                if (stopped) return true;
                notifyMediaEnded();
                break;
            }
            case MSG_PLAYBACK_PARAMS: {
                // The Float comes from the speed autoboxed in onPlaybackParametersChanged.
                notifySpeedChanged((float)msg.obj);
                break;
            }
            case MSG_EXO_ERROR: {
                VdoUtils.logInfo("VdoExo", "exo error");
                // The choice between load error and playback error is made here, on the main
                // thread, so it sees errorReported after any earlier MSG_LOADED has been handled.
                Message statusMsg = !errorReported ?
                        eventHandler.obtainMessage(MSG_LOAD_ERROR, msg.obj) :
                        eventHandler.obtainMessage(MSG_ERROR, msg.obj);
                statusMsg.sendToTarget();
                break;
            }
            default: {
                // Returning false hands unknown messages to the Handler's own handleMessage.
                return false;
            }
        }
        return true;
    }

    private void sendLoadedMessage(boolean playWhenReady) {
        Message msg = eventHandler.obtainMessage(MSG_LOADED, Boolean.valueOf(playWhenReady));
        msg.sendToTarget();
    }

    /**
     * Records the event as a tag with an empty value; without an event logger it does nothing.
     */
    void logEvent(String eventType){
        if(eventLogger!=null) {
            eventLogger.recordTag(eventType,"");
        }
    }

    /**
     * Used by exceptionReceiver; every branch there depends only on the code it returns.
     */
    protected abstract ErrorResult mapPlaybackError(PlaybackException e);

    /**
     * Runs every 500 ms on the main thread once started, and stops only when releaseResources
     * removes callbacks. Listeners hear only changed values, so a position of 0 at start is not
     * reported.
     */
    private Runnable progressTicker = new Runnable() {
        long lastPos = 0;
        long lastBuffered = 0;
        @Override
        public void run() {
            long pos = getCurrentTime();
            long buffered = getBufferedTime();
            // Listeners hear position and buffer updates only when the value changed since the
            // last tick.
            if(pos != lastPos) {
                for (VdoPlayer.PlaybackEventListener listener : listeners) {
                    listener.onProgress(pos);
                }
            }
            if(buffered != lastBuffered) {
                for(VdoPlayer.PlaybackEventListener listener: listeners) {
                    listener.onBufferUpdate(buffered);
                }
            }
            lastPos = pos;
            lastBuffered = buffered;
                // The ticker always reschedules itself; only removeCallbacksAndMessages in
                // releaseResources breaks the chain.
                eventHandler.postDelayed(progressTicker, 500);
        }
    };

    /**
     * Clears stopped and stores the config, then stops any monitor left from an earlier session.
     * Unless ADB debugging is allowed or the app is debuggable, ADB already enabled means an error
     * instead of initPlayer. The monitor is started in both cases, so enabling ADB later also ends
     * playback.
     */
    @Override
    public void prepare(InternalPlayer.PlaybackConfig params) {
        stopped = false;
        this.playParams = params;
        if (adbMonitor != null)
            adbMonitor.stop();
        if (!params.initParams.allowAdbDebugging && !VdoUtils.isAppDebuggable(context)) {
            adbMonitor = new AdbMonitor(context);
            if (AdbDetector.isAdbEnabled(context)) {
                onAdbEnabled();
            } else {
                initPlayer(params);
            }
            adbMonitor.start(this);
        } else {
            initPlayer(params);
        }
    }

    @Override
    public void load(VdoInitParams vdoInitParams) {
        // loading is done in prepare
    }

    @Override
    public void onAdbEnabled() {
        // Reported as a playback error (MSG_ERROR) with code 1202. The stop runnable is queued
        // after that message, so the error is handled before stopped becomes true and suppresses
        // it.
        ErrorDetail detail = new ErrorDetail(
                "adb",
                -1,
                null,
                null);
        ErrorResult result = new ErrorResult(
                1202,
                ErrorMessages.getErrorMessage(1202),
                detail);
        eventHandler.obtainMessage(MSG_ERROR, result).sendToTarget();
        eventHandler.post(this::stop);
    }

    /**
     * Stores the target for decoded rich-text cues delivered after load.
     */
    @Override
    public void setTrackListener(WeakReference wr) {
        this.subtitleListenerRef = wr;
    }

    /**
     * Only marks the player as released; resources are freed in releaseResources.
     */
    @Override
    public void release() {
        // Besides marking the release, this makes exceptionReceiver ignore code 6121.
        released = true;
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        // A null listener is ignored, and the set keeps one entry per listener. The copy-on-write
        // set lets listeners be added while a notification loop is running.
        if (listener != null)
            listeners.add(listener);
    }

    @Override
    public Track[] getAvailableTracks() {
        return buildAvailableTracks();
    }

    @Override
    public long getBufferedTime() {
        if(exoPlayer != null) {
            return exoPlayer.getBufferedPosition();
        }
        return 0;
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return mediaInfo;
    }

    @Override
    public long getCurrentTime() {
        if (exoPlayer != null)
            return exoPlayer.getCurrentPosition();
        return 0;
    }

    @Override
    public long getDuration() {
        if(exoPlayer != null) {
            return exoPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean getPlayWhenReady() {
        // With no player, the config's autoplay flag stands in, and false when there is no config.
        if (exoPlayer != null) {
            return exoPlayer.getPlayWhenReady();
        } else {
            return playParams != null &&
                    playParams.initParams.autoplay;
        }
    }

    @Override
    public Object getPlaybackProperty(String key) {
        return readPlaybackProperty(key);
    }

    @Override
    public float getPlaybackSpeed() {
        if(exoPlayer!=null) {
            return exoPlayer.getPlaybackParameters().speed;
        }
        return 1.0f;
    }

    @Override
    public int getPlaybackState() {
        if (exoPlayer != null) {
            // Only BUFFERING, ENDED and READY pass through; every other value reports STATE_IDLE.
            switch (exoPlayer.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    return Player.STATE_BUFFERING;
                case Player.STATE_ENDED:
                    return Player.STATE_ENDED;
                case Player.STATE_READY:
                    return Player.STATE_READY;
            }
        }
        return Player.STATE_IDLE;
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return playerOptions;
    }

    @Override
    public Track[] getSelectedTracks() {
        return buildSelectedTracks();
    }

    @Override
    public boolean isAdaptive() {
        return hasMultipleVideoTracks();
    }

    @Override
    public boolean isSpeedControlSupported() {
        return true;
    }

    /**
     * Called by prepareExoPlayer before building a media item for a busy config.
     */
    protected abstract void clearOfflineCache();

    @Override
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }

    /**
     * Re-prepares the existing media item and starts playing; used for the one automatic retry of
     * a retryable error.
     */
    @Override
    public void retry() {
        if (exoPlayer != null) {
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void searchInSelectedSubtitle(final String text, final SubtitleSearchListener listener) {
        // A caption index beyond the captions list sends nothing to the listener; only -1 produces
        // the not-selected error.
        int index = getSelectedCaptionIndex();
        if (index < 0){
            listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED);
        }else if (index < captions.size()) {
            searchSubtitleAsync(captions.get(index).getUrl(), text, listener);
        }
    }

    @Override
    public void seekTo(long val) {
        try {
            // The cast binds before the division, so the long is truncated to int first; 90500 ms
            // is recorded as 90.
            if(eventLogger!=null)
                LicenseRecorder.recordSeek(eventLogger, true, (int) val / 1000);
        } catch (Exception e) {
            String message = Log.getStackTraceString(e);
            VdoUtils.logInfo("VdoExo", message);
        }
        if(exoPlayer!=null) {
            exoPlayer.seekTo(val);
            // The position is read after the seek and saved on the worker thread as a decimal
            // string. Listeners get the requested value, not the position read back.
            final String valString = String.format("%s", exoPlayer.getCurrentPosition());
            workerHandler.post(() -> saveResumePosition(valString));
            for (VdoPlayer.PlaybackEventListener listener : listeners) {
                listener.onSeekTo(val);
            }
        }
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback callback) {
        this.autoResumeCallback = callback;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (exoPlayer == null)
            return;

        // When the player is a connected, idle MediaController, prepare() is called before
        // playWhenReady is set.
        if (exoPlayer instanceof androidx.media3.session.MediaController) {
            androidx.media3.session.MediaController mediaSession = (androidx.media3.session.MediaController) exoPlayer;
            if (mediaSession.isConnected() &&
                    mediaSession.getPlaybackState() == Player.STATE_IDLE)
                exoPlayer.prepare();
        }
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (exoPlayer != null) {
            // A speed of 0 or less falls back to PlaybackParameters.DEFAULT (speed 1.0); pitch
            // always stays at 1.0. For example, 1.5 sets 1.5x and -2 sets 1x.
            PlaybackParameters params = speed > 0 ? new PlaybackParameters(speed, 1.0f) : PlaybackParameters.DEFAULT;
            exoPlayer.setPlaybackParameters(params);
        }
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        // Only the first caption track in the array drives visibility logging. DISABLE_CAPTIONS
        // always logs "false", while "true" is logged only when captions were hidden.
        if (tracks == null || tracks.length == 0) return;

        for (Track track: tracks) {
            if (track.type == Track.TYPE_CAPTIONS) {
                if(eventLogger!=null) {
                    if (track == Track.DISABLE_CAPTIONS) {
                        eventLogger.recordTag("captionVisibilityFalse","");
                        captionsVisible = false;
                    } else if (!captionsVisible) {
                        eventLogger.recordTag("captionVisibilityTrue","");
                        captionsVisible = true;
                    }
                }
                break;
            }
        }

        // Each track is applied on its own, so a NullPointerException for one is logged and does
        // not block the rest.
        for (Track track: tracks) {
            try {
                applyTrackSelection(track);
            } catch (NullPointerException e) {
                String message = Log.getStackTraceString(e);
                VdoUtils.logInfo("VdoExo", message);
            }
        }
    }

    @Override
    public void stop() {
        // Ends the session but keeps the player, handler thread and listeners. Clearing started
        // and errorReported lets a later session report loaded and load errors afresh. The
        // receivers are unregistered here and are registered again only in the constructor.
        stopped = true;
        setPlayWhenReady(false);
        if (adbMonitor != null)
            adbMonitor.stop();
        if (exoPlayer != null)
            exoPlayer.removeListener(playerListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(timeReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(exceptionReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resumeSettingReceiver);
        // With playParams null, saveResumePosition and applyResumeSetting return early, and the
        // listener notifications that need initParams are skipped.
        playParams = null;
        resumeKey = null;
        pendingKey = null;
        pendingValue = null;
        lastPositionMs = 0;
        mediaInfo = null;
        captions.clear();
        totalPlayed = 0;
        totalCovered = 0;
        started = false;
        errorReported = false;
    }

    @Override
    public void releaseResources() {
        // Final teardown: after this, context is null, so anything that needs it (broadcasts,
        // prefs, stop) fails. Clearing eventHandler also stops the progress ticker, and the worker
        // thread finishes queued writes before it quits.
        context = null;
        listeners.clear();
        captions.clear();
        subtitleListenerRef = null;
        surfaceView = null;
        videoSizeListenerRef = null;
        cuesListenerRef = null;
        playerListener = null;
        eventHandler.removeCallbacksAndMessages(null);
        progressTicker = null;
        workerHandler.removeCallbacksAndMessages(null);
        playbackThread.quitSafely();
        workerHandler = null;
    }

    void resetMonitor(){
        // Clears the stored session token; nothing else here is reset.
        SessionTokenStore.getInstance().clearToken();
    }

    /**
     * Listeners are called only while a config is present. The secure path passes false, which
     * also builds the device-support bitrate cap from the current tracks.
     */
    private void notifyLoaded(boolean vodLoaded) {
        try {
            if(eventLogger!=null){
                LicenseRecorder.recordLoaded(eventLogger,vodLoaded);
            }
        } catch (Exception e) {
            String message = Log.getStackTraceString(e);
            VdoUtils.logInfo("VdoExo",message);
        }
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playParams != null)
                listener.onLoaded(playParams.initParams);
        }
        if(!vodLoaded) buildTrackSelection();
    }

    private void notifyTracksChanged(Track[] tracks, Track[] selectedTracks) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            listener.onTracksChanged(tracks, selectedTracks);
        }
    }

    /**
     * Collects the bitrates of all video tracks with a positive bitrate, device-supported or not,
     * for broadcast. It caps the max video bitrate at the highest device-supported one. For
     * example, a supported track at 1000000 and an unsupported one at 4000000 give a cap of
     * 1000000 and a broadcast set of both. With no supported track, the cap is left unchanged.
     */
    private void buildTrackSelection() {
        androidx.collection.ArraySet<Track> unsupportedTracks = new androidx.collection.ArraySet<>();
        if (exoPlayer == null) return;
        List<Track> supportedTracks = new ArrayList<>();
        Set<Integer> bitrates = new HashSet<>();
        int groupIndex = 0;
        // track the max bitrate among supported tracks
        int maxSupportedBitrate = 0;
        Iterator iterator = exoPlayer.getCurrentTracks().getGroups().iterator();
        while (iterator.hasNext()) {
            Tracks.Group trackGroup = (Tracks.Group) iterator.next();
            final TrackGroup group = trackGroup.getMediaTrackGroup();
            int type = trackGroup.getType();
            // Non-video groups still advance groupIndex, so the packed ids match those from
            // buildAvailableTracks.
            if (type != C.TRACK_TYPE_VIDEO) {
                ++groupIndex;
                continue;
            }
            String groupId = group.id;
            for (int j = 0; j < group.length; j++) {
                if (!trackGroup.isTrackSupported(j, true))
                    continue;
                Format format = group.getFormat(j);
                if (format.bitrate <= 0)
                    continue;
                final Track track = VdoUtils.createTrack(groupIndex, groupId, j, type, format);
                bitrates.add(format.bitrate);
                if (!PlayerUtils.INSTANCE.isFormatSupported(context, format)) {
                    unsupportedTracks.add(track);
                } else {
                    if (maxSupportedBitrate < track.bitrate) {
                        maxSupportedBitrate = track.bitrate;
                    }
                    supportedTracks.add(track);
                }
            }
            ++groupIndex;
        }

        if (maxSupportedBitrate != 0) {
            trackParameters = trackParameters.buildUpon()
                    .setMaxVideoBitrate(maxSupportedBitrate)
                    .build();
            exoPlayer.setTrackSelectionParameters(trackParameters);
        }

        logTrackSupport(supportedTracks.toArray(new Track[0]), unsupportedTracks.toArray(new Track[0]));
        broadcastBitrates(bitrates);
    }

    /**
     * Adaptive state and bitrate sets share the "action_playback_data" action and are told apart
     * only by their extra keys.
     */
    private void broadcastAdaptive(boolean adaptive) {
        Intent intent = new Intent("action_playback_data");
        intent.putExtra("is_adaptive_playback", adaptive);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastBitrates(Set<Integer> bitrateSet) {
        Intent intent = new Intent("action_playback_data");
        intent.putExtra("available_bitrate_set", (Serializable) bitrateSet);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Each track becomes one JSON object passed to setReferrer, marked "yes" or "no"; any failure
     * is logged and stops the remaining tracks.
     */
    private void logTrackSupport(Track[] supportedTracks, Track[] unsupportedTracks) {
        try {
            if(eventLogger!=null) {
                for (Track track : supportedTracks) {
                    logTrack(track, "yes");
                }
                for (Track track : unsupportedTracks) {
                    logTrack(track, "no");
                }
            }
        } catch (Exception e) {
            String message = Log.getStackTraceString(e);
            VdoUtils.logInfo("VdoExo", message);
        }
    }

    private void logTrack(Track track, String supported) {
        try {
            JSONObject trackObject = new JSONObject();
            trackObject.put("type", track.type);
            trackObject.put("codec", track.codec);
            trackObject.put("height", track.height);
            trackObject.put("width", track.width);
            trackObject.put("supported", supported);
            eventLogger.setReferrer(trackObject.toString());
        } catch (JSONException e) {
            VdoUtils.logInfo("VdoExo", "Error while adding track to JSONArray: " + e.getMessage());
        }
    }

    // records the error as retried before playback is attempted again
    private void logError(ErrorResult result) {
        try {
            ErrorDetail detail = result.detail;
            // Copies the detail with its final flag set to true, so the logged error is marked as
            // one that led to a retry; the original result is left unchanged.
            ErrorDetail retriedDetail = new ErrorDetail(detail.type, detail.httpStatusCode, detail.data, detail.stackTrace,
                    true);
            ErrorResult retriedResult = new ErrorResult(result.code, result.message, retriedDetail);
            if(eventLogger!=null)
                LicenseRecorder.recordError(eventLogger, "VdoExo", VdoUtils.getNetworkType(context), retriedResult);
        } catch (Exception e) {
            String message = Log.getStackTraceString(e);
            VdoUtils.logInfo("VdoExo",message);
        }
    }

    /**
     * Logging failures are caught and logged; listeners still get the code, message and HTTP
     * status from the result.
     */
    private void notifyLoadError(ErrorResult result) {
        try {
            if(eventLogger!=null)
                LicenseRecorder.recordLoadError(eventLogger, "VdoExo", VdoUtils.getNetworkType(context), result);
        } catch (JSONException | NullPointerException e) {
            String message = Log.getStackTraceString(e);
            VdoUtils.logInfo("VdoExo",message);
        }
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playParams != null)
                listener.onLoadError(playParams.initParams,
                        new ErrorDescription(result.code, result.message, result.detail.httpStatusCode));
        }
    }

    private void notifyError(ErrorResult result) {
        try {
            if(eventLogger!=null)
                LicenseRecorder.recordError(eventLogger, "VdoExo", VdoUtils.getNetworkType(context), result);
        } catch (Exception e) {
            String message = Log.getStackTraceString(e);
            VdoUtils.logInfo("VdoExo",message);
        }
        // A server-provided message for the code replaces the result's own message; codes missing
        // from the map keep it.
        final Map<Integer, String> errorMessages = ErrorMessageProvider.getOrCreate(context).getMessages();
        String errorMessage = errorMessages.containsKey(result.code) ? errorMessages.get(result.code) : result.message;
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playParams != null)
                listener.onError(playParams.initParams,
                        new ErrorDescription(result.code, errorMessage, result.detail.httpStatusCode));
        }
    }

    private void notifyPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void notifyMediaEnded() {
        for (VdoPlayer.PlaybackEventListener l : listeners) {
            if (playParams != null) {
                l.onMediaEnded(playParams.initParams);
            }
        }
    }

    private void notifySpeedChanged(float speed) {
        for (VdoPlayer.PlaybackEventListener l : listeners) {
            l.onPlaybackSpeedChanged(speed);
        }
    }

    /**
     * The argument is Base64-decoded as UTF-8 text and parsed into cues. An empty result posts
     * nothing; otherwise delivery is posted to the main thread.
     */
    void parseSubtitles(String offlineFilePath) throws UnsupportedEncodingException, JSONException {
        final WatermarkConfig[] cues = VdoUtils.parseRichTextCues(new String(Base64.decode(offlineFilePath, Base64.NO_WRAP), "UTF-8"));
        if (cues.length == 0) return;
        eventHandler.post(() -> deliverSubtitleCues(cues));
    }

    private void deliverSubtitleCues(WatermarkConfig[] cues) {
        // subtitleListenerRef must already be set, since get() is called on it without a null
        // check.
        TrackListener listener = (InternalPlayer.TrackListener) subtitleListenerRef.get();
        if (listener != null) {
            listener.onTracksChanged(cues);
        }
    }

    @Override
    public void setOptionListener(WeakReference listenerRef) {
        this.videoSizeListenerRef = listenerRef;
    }

    private void notifyVideoSize(VideoSize videoSize){
        InternalPlayer.VideoSizeListener listener = (InternalPlayer.VideoSizeListener) videoSizeListenerRef.get();
        // VideoSize.UNKNOWN and non-positive sizes are ignored. videoSizeListenerRef must be set
        // before the first size change.
        if(videoSize != VideoSize.UNKNOWN && videoSize.width > 0 && videoSize.height >0) {
            if(listener != null) listener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
        }
    }

    private void searchSubtitleAsync(String alterUrl, final String searchString, final SubtitleSearchListener listener) {
        // Each search runs on a new thread; results and errors are posted back to the main thread
        // by searchSubtitleFile.
        new Thread(() -> searchSubtitleFile(alterUrl, listener, searchString)).start();
    }

    /**
     * Loads and parses the WebVTT file once per URL, caches the cue list, and filters cues whose
     * text contains the search string, ignoring case. For example, "hello" matches "Hello world".
     * Two searches running at once on an uncached URL may both parse it.
     */
    private void searchSubtitleFile(String alterUrl, final SubtitleSearchListener listener, final String searchString) {
        final List<SubtitleCue> resultCues = new ArrayList<>();
        if (!subtitleCache.containsKey(alterUrl)) {
            SubtitleCueList subtitleCueList;
            try {
                URL url;
                if (alterUrl.contains("https://") ||
                        alterUrl.contains("http://")) {
                    url = new URL(alterUrl);
                } else {
                    url = new URL("file://" + alterUrl);
                }
                InputStream is = url.openStream();
                WebVttParser parser = new WebVttParser();
                subtitleCueList = parser.parse(is);
            } catch (Exception e) {
                VdoUtils.logVerbose("VdoExo", "Subtitle parser failed with msg:" + e.getMessage());
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> deliverSearchError(e, listener));
                return;
            }
            resultCues.addAll(subtitleCueList.getCues());
            subtitleCache.put(alterUrl, subtitleCueList);
        } else if (subtitleCache != null && subtitleCache.get(alterUrl) != null) {
            SubtitleCueList subtitleCueList = ((SubtitleCueList)subtitleCache.get(alterUrl));
            if (subtitleCueList != null)
                resultCues.addAll(subtitleCueList.getCues());
        }
        List<SubtitleCue> filteredCues = new ArrayList<>();
        for (final SubtitleCue cue: resultCues) {
            if(cue.getText()!=null && cue.getText().toLowerCase().contains(searchString.toLowerCase())){
                filteredCues.add(cue);
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> deliverSearchResults(listener, filteredCues));
    }

    private static void deliverSearchResults(SubtitleSearchListener listener, List<SubtitleCue> filteredCues) {
        listener.onResult(filteredCues);
    }

    private void refreshTrackParams() {
        trackParameters = exoPlayer.getTrackSelectionParameters();
    }

    private void saveResumePosition(String seconds) {
        // Shares the lock with applyResumeSetting, so a seek-time write cannot interleave with
        // reading or initializing the stored position. Busy configs also mark the entry as not
        // synced.
        synchronized (lock) {
            if (playParams == null) return;
            resumeStore.updatePosition(playParams.initParams.mediaId, seconds);
            if (playParams.cacheHolder.isBusy()) {
                resumeStore.setSynced(playParams.initParams.mediaId, false);
            }
        }
    }

    /**
     * Walks the whole cause chain and returns true at the first IllegalStateException or
     * IllegalArgumentException whose message contains "setSurface".
     */
    boolean isSurfaceError(Throwable error) {
        while (error != null) {
            if(error instanceof IllegalStateException || error instanceof IllegalArgumentException) {
                String msg = error.getMessage();
                if (msg != null && msg.contains("setSurface")) {
                    return true;
                }
            }
            error = error.getCause();
        }
        return false;
    }

    /**
     * Works out the start position, autoplay and the source of the position under the shared lock.
     * Order: the stored client position, possibly replaced by the server's; then bufferSize,
     * resumeTimeMs or disabled auto-resume override both. Returns early once stop has cleared
     * playParams.
     */
    private void applyResumeSetting(TimeRange setting) {
        synchronized (lock) {
            if (playParams == null) return;
            LicenseAuthority authority = LicenseAuthority.NONE;
            try {
                // The resume key is the mediaId, or the video id decoded from playbackInfo when
                // that is present; a decode failure keeps the previous key.
                if (playParams.initParams.playbackInfo == null) {
                    resumeKey = playParams.initParams.mediaId;
                } else {
                    resumeKey = VdoUtils.decodeVideoId(playParams.initParams.playbackInfo);
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                String message = Log.getStackTraceString(e);
                VdoUtils.logInfo("VdoExo",message);
            }
            int resumePos = 0;
            Pair<String,Date> pair = resumeStore.getPosition(resumeKey);
            if (pair != null) {
                try {
                    String seconds = pair.first;
                    Date lastUpdate = pair.second;
                    resumePos = Integer.parseInt(seconds);
                    authority = LicenseAuthority.CLIENT;
                    // The server position replaces the stored one only when the setting is valid,
                    // its end is non-zero and more time has passed since the last update than that
                    // end allows. For example, a stored position updated 7200000 ms ago with an
                    // end of 3600000 resumes at the server's start.
                    if(setting.valid) {
                        long serverStart = setting.startMs;
                        long serverEnd = setting.endMs;
                        long timeDiff = System.currentTimeMillis() - lastUpdate.getTime();
                        if (serverEnd != 0 && serverEnd < timeDiff) {
                            resumePos = (int) serverStart;
                            authority = LicenseAuthority.SERVER;
                        }
                    }
                } catch (Exception ignored) {
                    // An unparsable stored value gives -1 and keeps CLIENT as the authority.
                    resumePos = -1;
                }
            } else {
                // With no stored entry, the server start is used when valid, else 0, and that
                // value is written as the new stored position.
                if(setting.valid) {
                    resumePos = (int)setting.startMs;
                    authority = LicenseAuthority.SERVER;
                } else {
                    resumePos = 0;
                    authority = LicenseAuthority.NONE;
                }
                resumeStore.initPosition(resumeKey,String.valueOf(resumePos));
            }

            // A resumeTimeMs of 0 or more is an explicit start from the caller and beats the
            // stored position; negative means unset.
            int overridePos = playParams.initParams.resumeTimeMs;
            int defaultProgress = Math.max(playParams.bufferSize,0);
            boolean autoResume = playParams.initParams.isAutoResumeEnabled ||
                    (Boolean.TRUE.equals(getPlayerOptions().getPlayerConfig().getSettings().autoResume()));
            // stays true while the position comes from the stored or server-side resume point
            boolean resumePlayback = true;

            if (defaultProgress > 0) {
                authority = playParams.bufferSize == 0 ? LicenseAuthority.SDK : LicenseAuthority.NONE;
                resumePos = defaultProgress;
                resumePlayback = false;
            } else if (overridePos >= 0) {
                authority = LicenseAuthority.SDK;
                resumePos = overridePos;
                resumePlayback = false;
            } else if (!autoResume) {
                resumePos = 0;
                resumePlayback = false;
            }
            VdoUtils.logVerbose("VdoExo", "resume to " + resumePos);
            if (lastPositionMs - resumePos > 5000)
                exoPlayer.seekTo(resumePos);
            else
                exoPlayer.seekTo(0);

            if (autoResume && resumePlayback) {
                // With auto-resume and a stored or server position over 2000 ms, playback stays
                // paused and the callback gets the position to offer resuming. Without a callback,
                // or at 2000 ms or less, plain autoplay applies.
                if (resumePos > 2000 && autoResumeCallback != null) {
                    exoPlayer.setPlayWhenReady(false);
                    autoResumeCallback.autoResumeVideo(resumePos);
                } else {
                    exoPlayer.setPlayWhenReady(playParams.autoPlay);
                }
            } else {
                exoPlayer.setPlayWhenReady(playParams.autoPlay);
            }

            // The authority label is recorded only when a real source set a non-zero position.
            if (eventLogger != null && authority != LicenseAuthority.NONE && resumePos != 0) {
                eventLogger.setMediaTitle(authority.getLabel());
            }
        }
    }

    /**
     * UnknownHostException maps to a network error and MalformedURLException to an invalid URL;
     * every other failure counts as an unparsable caption file.
     */
    private static void deliverSearchError(Exception e, SubtitleSearchListener listener) {
        SubtitleSearchListener.Error error;
        if (e instanceof UnknownHostException){
            error = SubtitleSearchListener.Error.NETWORK_ERROR;
        }else if (e instanceof MalformedURLException){
            error = SubtitleSearchListener.Error.INVALID_FILE_URL;
        }else {
            error = SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE;
        }
        listener.onError(error);
    }
}
