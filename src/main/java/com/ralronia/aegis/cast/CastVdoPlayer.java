/*
 * Drives playback on a Cast receiver through the RemoteMediaClient of the current CastSession and
 * reports it in the form of a local VdoPlayer. load creates a PlaybackSession and fetches metadata
 * for its video id. When the response arrives, loadRemoteMedia picks a delivery format, builds a
 * Cast MediaInfo with caption tracks and custom data, and sends a load request. The inner
 * CastSessionListener swaps the RemoteMediaClient as Cast sessions start, resume, suspend and end,
 * and relays receiver status and progress. updateInternalState maps that status into Media3 Player
 * states and listener callbacks. currentSession is the shared state: metadata callbacks act only
 * when they belong to it, so a newer load supersedes responses for older ones.
 */
package com.ralronia.aegis.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.Player;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.aegis.core.playback3.MetadataFetcher;
import com.ralronia.aegis.core.playback3.PlaybackUtils;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several interface methods return fixed values here: not adaptive, speed 1.0, no available or
 * selected tracks, and no playback properties.
 */
public class CastVdoPlayer implements VdoPlayer {

    /**
     * Supplies the SessionManager; the constructor registers sessionListener with it and release
     * removes it.
     */
    @NonNull
    private final CastContext castContext;

    /**
     * Null whenever no Cast session is connected. Only setRemoteMediaClient changes it, and that
     * method also moves the callback and progress registrations.
     */
    @Nullable
    private RemoteMediaClient remoteMediaClient;

    /**
     * One object serves as session manager listener, media client callback and progress listener;
     * release sets it to null.
     */
    @Nullable
    private CastSessionListener sessionListener;

    /**
     * Copy-on-write, so a listener may add or remove listeners while a notification loop is
     * running without breaking the iteration.
     */
    @NonNull
    private final CopyOnWriteArraySet<PlaybackEventListener> listeners;

    /**
     * Error notifications are posted through this handler, so listeners receive them after the
     * current call has returned.
     */
    @NonNull
    private final Handler mainHandler;

    @Nullable
    private CastSessionAvailabilityListener sessionAvailabilityListener;

    /**
     * Replaced on each successful metadata load and reset to defaults when caption or option
     * parsing fails.
     */
    @NonNull
    private PlayerOption playerOptions = new PlayerOption();

    @NonNull
    private final ApiUsageSyncScheduler apiUsage;

    /**
     * Set to the metadata title when loadRemoteMedia builds its load request.
     */
    MutableLiveData<String> title = new MutableLiveData<>();

    /**
     * True when the receiver's media custom data carries the same playbackInfo as the current
     * session; updateSameMediaFlag recomputes it on each status update.
     */
    MutableLiveData<Boolean> sameMediaLoaded = new MutableLiveData<>();

    @Nullable
    private MetadataFetcher metaDataFetcher;

    /**
     * Replaced by each load and joinSession. The metadata callbacks compare fetch params against
     * it by identity to drop stale responses.
     */
    @Nullable
    private PlaybackSession currentSession;

    /**
     * Last Media3 state reported to listeners. It is also the input used to tell ended apart from
     * plain idle.
     */
    private int playbackState;

    /**
     * Derived from the receiver's paused flag, not from setPlayWhenReady calls.
     */
    private boolean playWhenReady;

    private MetadataFetcher.MetadataListener metaDataCallback = new MetadataFetcher.MetadataListener() {
        @Override
        @MainThread
        public void onResponse(@NonNull final Object params, int responseCode, @NonNull String responseBody) {
            // Identity check: a response for a session replaced by a later load, or one that
            // arrives after the client is gone, is ignored.
            if (currentSession == params && remoteMediaClient != null) {
                loadRemoteMedia(responseBody);
            }
        }

        @Override
        @MainThread
        public void onError(@NonNull final Object params, int responseCode, @NonNull String errorMessage,
                            @Nullable Throwable throwable) {
            // As in onResponse, errors for superseded sessions are dropped.
            if (currentSession == params) {
                Log.e("CastVdoPlayer", "not received " + (throwable == null ? "" : throwable.toString()));
                // The cast holds because the identity check above only passes when params is
                // currentSession.
                final PlaybackSession session = (PlaybackSession) params;
                int errorCode;
                // Chooses an error code by HTTP range first, then by exception type. For example,
                // 404 gives 5122, 503 gives 5123, and a response code of 0 with an IOException
                // gives 5124.
                if (responseCode >= 400 && responseCode < 500) {
                    errorCode = 5122;
                } else if (responseCode >= 500 && responseCode < 600) {
                    errorCode = 5123;
                } else if (throwable instanceof IOException) {
                    errorCode = 5124;
                } else {
                    errorCode = 5120;
                }
                final ErrorDescription errorDescription = new ErrorDescription(errorCode,
                        "error getting meta data", responseCode);
                // Captures session so the error names this request's init params, even if
                // currentSession changes before the posted task runs.
                mainHandler.post(() -> notifyMetaDataLoadError(session.initParams, errorDescription));
            }
        }

        @MainThread
        private void notifyMetaDataLoadError(@NonNull VdoInitParams params, @NonNull ErrorDescription errorDescription) {
            for (PlaybackEventListener listener : listeners) {
                listener.onLoadError(params, errorDescription);
            }
        }
    };

    /**
     * Instantiate the player
     */
    @SuppressWarnings("WeakerAccess")
    @MainThread
    public CastVdoPlayer(@NonNull CastContext castContext) {
        // Registers for session events and adopts the client of a session that is already
        // connected.
        this.castContext = castContext;
        sessionListener = new CastSessionListener();
        listeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());
        apiUsage = ApiUsageSyncScheduler.getInstance(null);
        final SessionManager sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        final CastSession currentSession = sessionManager.getCurrentCastSession();
        // sessionAvailabilityListener is still null here, so attaching an existing client fires no
        // availability callback.
        setRemoteMediaClient(currentSession != null ? currentSession.getRemoteMediaClient() : null);
        // Set after any update done inside setRemoteMediaClient, so the next update starts from
        // idle; a remote idle is then reported as idle, not ended.
        playbackState = Player.STATE_IDLE;
        // Returns at once when no session was connected.
        updateInternalState();
    }

    @MainThread
    private RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    @MainThread
    private MediaStatus getRemoteMediaStatus() {
        return remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;
    }

    @MainThread
    private void setRemoteMediaClient(@Nullable RemoteMediaClient remoteMediaClient) {
        RemoteMediaClient old = this.remoteMediaClient;
        // Re-setting the same client is a no-op, which avoids registering the listener twice.
        if (old == remoteMediaClient) {
            return;
        }
        if (old != null) {
            // The old client is unhooked first so it can no longer push status or progress into
            // this player.
            old.unregisterCallback(sessionListener);
            old.removeProgressListener(sessionListener);
        }
        this.remoteMediaClient = remoteMediaClient;
        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(sessionListener);
            // Progress callbacks are requested every 1000 ms.
            remoteMediaClient.addProgressListener(sessionListener, 1000);
            // Syncs state from the new client immediately rather than waiting for its first status
            // callback.
            updateInternalState();
            if (sessionAvailabilityListener != null) {
                sessionAvailabilityListener.onCastSessionAvailable();
            }
        } else {
            // When the client is cleared, playbackState, playWhenReady and currentSession keep
            // their last values.
            if (sessionAvailabilityListener != null) {
                sessionAvailabilityListener.onCastSessionUnavailable();
            }
        }
    }

    /**
     * Called from the constructor, from setRemoteMediaClient and from each receiver status update.
     */
    public void updateInternalState() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        final int remoteState = remoteMediaClient.getPlayerState();
        // onLoaded fires once per session, the first time the receiver reports playing or paused;
        // metaLoaded blocks repeats.
        if (currentSession != null && !currentSession.metaLoaded) {
            if (remoteState == MediaStatus.PLAYER_STATE_PLAYING || remoteState == MediaStatus.PLAYER_STATE_PAUSED) {
                for (PlaybackEventListener listener : listeners) {
                    listener.onLoaded(currentSession.initParams);
                }
                currentSession.metaLoaded = true;
            }
        }
        // The ended state lasts for one update only. With a stored ready state, a remote idle
        // gives ended and fires onMediaEnded. The next idle update compares against ended, maps to
        // idle and does not fire it again.
        int playbackState = mapRemoteState(remoteMediaClient);
        // idle after buffering or ready means the media has ended
        if (playbackState == Player.STATE_IDLE && (this.playbackState == Player.STATE_BUFFERING || this.playbackState == Player.STATE_READY)) {
            playbackState = Player.STATE_ENDED;
        }
        if (currentSession != null && playbackState == Player.STATE_ENDED) {
            for (PlaybackEventListener listener : listeners) {
                listener.onMediaEnded(currentSession.initParams);
            }
        }
        // Takes its value from the receiver's paused flag.
        final boolean playWhenReady = !remoteMediaClient.isPaused();
        // Listeners hear only real changes. For example, from a stored READY/true, a remote pause
        // gives READY/false and one callback; a repeated status gives none.
        if (this.playbackState != playbackState || this.playWhenReady != playWhenReady) {
            this.playbackState = playbackState;
            this.playWhenReady = playWhenReady;
            for (PlaybackEventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
        // Refreshed on each status update while a client exists.
        updateSameMediaFlag();
    }

    // maps the remote player state to idle, buffering or ready
    @MainThread
    private static int mapRemoteState(@NonNull RemoteMediaClient remoteMediaClient) {
        // Any other remote state, such as unknown or loading, falls through to idle.
        int playbackState = remoteMediaClient.getPlayerState();
        switch (playbackState) {
            case MediaStatus.PLAYER_STATE_IDLE:
                return Player.STATE_IDLE;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return Player.STATE_BUFFERING;
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_PAUSED:
                return Player.STATE_READY;
        }
        return Player.STATE_IDLE;
    }

    @MainThread
    private void notifyCurrentLoadError(@NonNull ErrorDescription error) {
        // Reports against the session that is current when the posted task runs; nothing is sent
        // if there is none.
        if (currentSession != null) {
            for (PlaybackEventListener listener : listeners) {
                listener.onLoadError(currentSession.initParams, error);
            }
        }
    }

    @MainThread
    private void notifyCurrentLoadFailure(@NonNull ErrorDescription error) {
        // Same reporting rule as notifyCurrentLoadError: current session at run time, none if
        // null.
        if (currentSession != null) {
            for (PlaybackEventListener listener : listeners) {
                listener.onLoadError(currentSession.initParams, error);
            }
        }
    }

    @MainThread
    private void notifyLoadFailure(@NonNull ErrorDescription error) {
        // Same reporting rule as notifyCurrentLoadError.
        if (currentSession != null) {
            for (PlaybackEventListener listener : listeners) {
                listener.onLoadError(currentSession.initParams, error);
            }
        }
    }

    @MainThread
    private void notifyInvalidParams(@NonNull PlaybackSession session) {
        for (PlaybackEventListener listener : listeners) {
            listener.onLoadError(session.initParams, new ErrorDescription(4101, "init params invalid", -1));
        }
    }

    @MainThread
    private void notifyNoSupportedFormat() {
        if (currentSession != null) {
            for (PlaybackEventListener listener : listeners) {
                listener.onLoadError(currentSession.initParams, new ErrorDescription(1220,
                        "no supported media delivery format available", -1));
            }
        }
    }

    @AnyThread
    @NonNull
    private static ErrorDescription createErrorDescription(@NonNull Exception e, int errorCode) {
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
            message = "meta data in bad format";
        }
        return new ErrorDescription(errorCode, message, -1);
    }

    @MainThread
    private void fetchMetaData(@NonNull PlaybackSession session) {
        final String videoId;
        try {
            videoId = PlaybackUtils.extractVideoId(session.initParams.playbackInfo);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));
            mainHandler.post(() -> notifyInvalidParams(session));
            return;
        }
        // release old metadata fetcher
        if (metaDataFetcher != null) {
            metaDataFetcher.release();
        }
        // create new fetcher
        metaDataFetcher = new MetadataFetcher();
        // The session object is passed as params so that the callbacks can match it against
        // currentSession by identity.
        metaDataFetcher.fetch("https://meta.example/api/meta/" + videoId, session, metaDataCallback);
    }

    @Override
    @MainThread
    public void load(@NonNull VdoInitParams initParams) {
        apiUsage.logCaller();
        if (getRemoteMediaClient() != null) {
            PlaybackSession session = new PlaybackSession(initParams);
            // Set before the fetch so that its response matches by identity.
            currentSession = session;
            fetchMetaData(session);
        } else {
            Log.w("CastVdoPlayer", "Cannot load, cast session not available");
        }
    }

    @MainThread
    private void loadWithMetaData(@NonNull VdoInitParams initParams, @Nullable String metaData) {
        PlaybackSession session = new PlaybackSession(initParams);
        currentSession = session;

        try {
            session.mediaInfo = PlaybackUtils.createMediaInfo(metaData, session.initParams);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));
            ErrorDescription errorDescription = createErrorDescription(e, 3103);
            mainHandler.post(() -> notifyCurrentLoadFailure(errorDescription));
            return;
        }
        // The status update that follows runs updateInternalState, which fires onLoaded once the
        // receiver reports playing or paused.
        remoteMediaClient.requestStatus();
    }

    /**
     * Per-load state: the request parameters, whether onLoaded has fired, the parsed media info
     * and the last progress values.
     */
    private static final class PlaybackSession {
        @NonNull
        final VdoInitParams initParams;
        boolean metaLoaded;
        /**
         * The app-level MediaInfo returned by getCurrentMedia; it stays null until metadata
         * parses.
         */
        com.ralronia.aegis.media.MediaInfo mediaInfo;
        /**
         * Last progress values, used by getCurrentTime and getDuration when no client is attached.
         */
        long positionMs;
        long durationMs;

        PlaybackSession(@NonNull VdoInitParams params) {
            initParams = params;
        }
    }

    @Override
    public void setAutoResumeCallback(@Nullable AutoResumeCallback callback) {

    }

    @MainThread
    private void loadRemoteMedia(@NonNull String responseBody) {
        if (currentSession == null) {
            return;
        }
        final String deliveryFormat;
        try {
            // The format is chosen before the media info is built; a parse failure in either gives
            // code 3104.
            deliveryFormat = detectDeliveryFormat(responseBody);
            currentSession.mediaInfo = PlaybackUtils.createMediaInfo(responseBody, currentSession.initParams);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));
            ErrorDescription errorDescription = createErrorDescription(e, 3104);
            mainHandler.post(() -> notifyLoadFailure(errorDescription));
            return;
        }
        if (deliveryFormat == null) {
            Log.e("CastVdoPlayer", "not supported");
            mainHandler.post(this::notifyNoSupportedFormat);
            return;
        }
        final String url;
        final String licenseUrl;
        final String title;
        @Nullable final String[] posters;
        try {
            // Stream URL, license URL, title and posters; failures give code 3105.
            Pair<String, String> urlAndLicense = resolveStreamAndLicense(responseBody, deliveryFormat, currentSession.initParams);
            url = urlAndLicense.first;
            licenseUrl = urlAndLicense.second;
            title = new JsonConfig(responseBody).getTitle();
            posters = new JsonConfig(responseBody).getPosters();
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));
            ErrorDescription errorDescription = createErrorDescription(e, 3105);
            mainHandler.post(() -> notifyCurrentLoadError(errorDescription));
            return;
        }

        // Caption track ids are odd: 1, 3, 5 and so on. A value of 0 in tracks[0] means no caption
        // has been chosen yet.
        final ArrayList<MediaTrack> captionTracks = new ArrayList<>();
        long[] tracks = new long[1];
        try {
            JsonConfig jsonConfig = new JsonConfig(responseBody);
            PlayerOption options = jsonConfig.getPlayerOption(currentSession.initParams.mediaId, currentSession.initParams.configMap);
            ArrayList<Caption> captions = new ArrayList<>();
            jsonConfig.fillCaptions(captions);
            // choose caption
            int captionTrackIndex = 1;
            int defaultTrackIndex = -1;
            String targetCaption = currentSession.initParams.preferredCaptionsLanguage;
            @Nullable Caption defaultCaption = null;
            if (targetCaption == null) {
                // A default caption is looked up only when the params name no preferred language.
                defaultCaption = VdoUtils.selectCaption((Context) null, captions);
            }
            // Example: captions en, fr, hi get ids 1, 3 and 5. A preferred "fr" selects 3; with no
            // preference and hi as the default, 5 is selected. A preferred language matching no
            // caption leaves no active track, because no default was looked up.
            for (Caption caption : captions) {
                if (targetCaption != null && targetCaption.equals(caption.getLang())) {
                    tracks[0] = captionTrackIndex;
                } else if (caption.equals(defaultCaption)) {
                    defaultTrackIndex = captionTrackIndex;
                }
                captionTracks.add(new MediaTrack.Builder(captionTrackIndex, MediaTrack.TYPE_TEXT).setName(caption.getLabel()).setSubtype(MediaTrack.SUBTYPE_CAPTIONS).setContentId(caption.getUrl()).setLanguage(caption.getLang()).build());
                captionTrackIndex += 2;
            }
            // A null array sends the load with no active track.
            if (tracks[0] == 0L && defaultTrackIndex != -1) {
                tracks[0] = defaultTrackIndex;
            } else if (tracks[0] == 0L) {
                tracks = null;
            }
            // Player options are taken only once captions have parsed too.
            playerOptions = options;
        } catch (Exception e) {
            // on failure, media loads with default player options and no active caption track
            VdoUtils.logInfo("CastVdoPlayer", Log.getStackTraceString(e));
            playerOptions = new PlayerOption();
            tracks = null;
        }
        this.title.setValue(title);

        // The full metadata response goes into custom data under "meta", which joinSession later
        // reads back.
        MediaInfo mediaInfo = buildMediaInfo(url, licenseUrl,
                deliveryFormat, title, posters,
                currentSession.initParams.playbackInfo, responseBody,
                captionTracks);

        // Starts at the params' resume time, with autoplay taken from the params.
        MediaLoadRequestData mediaLoadRequest = new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setActiveTrackIds(tracks)
                .setCurrentTime(currentSession.initParams.resumeTimeMs)
                .setAutoplay(currentSession.initParams.autoplay)
                .build();

        remoteMediaClient.load(mediaLoadRequest);
    }

    @MainThread
    void updateSameMediaFlag() {
        if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            com.google.android.gms.cast.MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                JSONObject mediaCustomData = mediaInfo.getCustomData();
                String loadedPlaybackInfo = mediaCustomData != null ? mediaCustomData.optString("playbackInfo") : null;
                if (currentSession != null) {
                    sameMediaLoaded.setValue(currentSession.initParams.playbackInfo.equals(loadedPlaybackInfo));
                }
            }
        }
    }

    @Override
    @MainThread
    public void addPlaybackEventListener(@NonNull PlaybackEventListener listener) {
        apiUsage.logCaller();
        // Set semantics: adding the same listener twice keeps a single entry.
        listeners.add(listener);
    }

    @Override
    @MainThread
    public void removePlaybackEventListener(@NonNull PlaybackEventListener listener) {
        apiUsage.logCaller();
        listeners.remove(listener);
    }

    @SuppressWarnings("deprecation")
    @Override
    @MainThread
    public void retry() {}

    @Override
    @MainThread
    public boolean getPlayWhenReady() {
        apiUsage.logCaller();
        // A cached value that changes only through updateInternalState, after the receiver reports
        // status.
        return playWhenReady;
    }

    @Override
    @MainThread
    public void setPlayWhenReady(boolean playWhenReady) {
        apiUsage.logCaller();
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            if (playWhenReady) {
                remoteMediaClient.play();
            } else {
                remoteMediaClient.pause();
            }
        }
    }

    @Override
    @MainThread
    public int getPlaybackState() {
        apiUsage.logCaller();
        return playbackState;
    }

    @Override
    @AnyThread
    public boolean isAdaptive() {
        apiUsage.logCaller();
        return false;
    }

    @AnyThread
    public boolean isVideoPlaying() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        return (remoteMediaClient != null) && remoteMediaClient.hasMediaSession() &&
                !(remoteMediaClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE &&
                        remoteMediaClient.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED);
    }

    @Override
    @MainThread
    public void seekTo(long positionMs) {
        apiUsage.logCaller();
        if (getRemoteMediaStatus() != null) {
            getRemoteMediaClient().seek(new MediaSeekOptions.Builder().setPosition(positionMs).build());
        }
    }

    @Override
    @MainThread
    public void stop() {
        apiUsage.logCaller();
        // Resetting to idle before stopping means the following remote idle is not taken as the
        // end of the media, because ended is derived only from a stored buffering or ready state.
        // Listeners are not told of this local change.
        playbackState = Player.STATE_IDLE;
        final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
        }
    }

    @Override
    @MainThread
    public void release() {
        apiUsage.logCaller();
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(sessionListener);
            remoteMediaClient.removeProgressListener(sessionListener);
        }
        sessionListener = null;
        sessionAvailabilityListener = null;
        // a metadata fetch still running is dropped, so nothing is loaded after release
        if (metaDataFetcher != null) {
            metaDataFetcher.release();
        }
    }


    @Override
    @MainThread
    public void setPlaybackSpeed(float pbSpeed) {
        apiUsage.logCaller();
    }

    @Override
    @MainThread
    public boolean isSpeedControlSupported() {
        apiUsage.logCaller();
        return false;
    }

    @Override
    @AnyThread
    public long getCurrentTime() {
        apiUsage.logCaller();
        long currentPosition = 0L;
        final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            currentPosition = remoteMediaClient.getApproximateStreamPosition();
        } else if (currentSession != null) {
            currentPosition = currentSession.positionMs;
        }
        return currentPosition;
    }

    @Override
    @AnyThread
    public long getBufferedTime() {
        apiUsage.logCaller();
        return getCurrentTime();
    }

    @Override
    @AnyThread
    public long getDuration() {
        apiUsage.logCaller();
        long duration = 0L;
        final RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient != null) {
            duration = remoteMediaClient.getStreamDuration();
        } else if (currentSession != null) {
            duration = currentSession.durationMs;
        }
        return duration;
    }

    @Override
    @MainThread
    public float getPlaybackSpeed() {
        apiUsage.logCaller();
        return 1.0f;
    }

    @MainThread
    public boolean joinSession(@NonNull VdoInitParams initParams) {
        apiUsage.logCaller();
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return false;
        }
        boolean notifyAvailableMedia = false;
        String mediaData = null;
        String playbackInfo = null;
        if (remoteMediaClient.hasMediaSession()) { // could be playing something else
            com.google.android.gms.cast.MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                JSONObject mediaCustomData = mediaInfo.getCustomData();
                playbackInfo = mediaCustomData != null ? mediaCustomData.optString("playbackInfo") : null;
                mediaData = mediaCustomData != null ? mediaCustomData.optString("meta") : null;
                // Example: receiver custom data with playbackInfo "abc" and
                // initParams.playbackInfo "abc" gives true; a missing custom-data object gives
                // null and false.
                notifyAvailableMedia = initParams.playbackInfo.equals(playbackInfo);
            }
        }
        if (notifyAvailableMedia) {
            loadWithMetaData(initParams, mediaData);
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    @MainThread
    public com.ralronia.aegis.media.MediaInfo getCurrentMedia() {
        apiUsage.logCaller();
        if (currentSession != null) {
            return currentSession.mediaInfo;
        }
        return null;
    }

    @Override
    @AnyThread
    public Object getPlaybackProperty(@NonNull String key) {
        apiUsage.logCaller();
        return null;
    }

    @Override
    @NonNull
    @MainThread
    public PlayerOption getPlayerOptions() {
        // Defaults until a metadata load succeeds.
        return playerOptions;
    }

    @Override
    @AnyThread
    @NonNull
    public Track[] getAvailableTracks() {
        apiUsage.logCaller();
        return new Track[0];
    }

    @Override
    @AnyThread
    @NonNull
    public Track[] getSelectedTracks() {
        apiUsage.logCaller();
        return new Track[0];
    }

    @Override
    @AnyThread
    public void setSelectedTracks(@NonNull Track[] tracks) {
        apiUsage.logCaller();
    }

    @MainThread
    public void setSessionAvailabilityListener(@Nullable CastSessionAvailabilityListener sessionAvailabilityListener) {
        apiUsage.logCaller();
        this.sessionAvailabilityListener = sessionAvailabilityListener;
    }

    @MainThread
    public boolean isCastSessionAvailable() {
        apiUsage.logCaller();
        return remoteMediaClient != null;
    }

    @Override
    @AnyThread
    public void searchInSelectedSubtitle(@NonNull String query, @NonNull SubtitleSearchListener searchListener) {}

    @MainThread
    public MutableLiveData getTitle() {
        return title;
    }

    @AnyThread
    @NonNull
    private static MediaInfo buildMediaInfo(@NonNull String url, @Nullable String licenseUrl,
                                            @NonNull String format, @Nullable String title,
                                            @Nullable String[] posters, @NonNull String playbackInfo,
                                            @NonNull String meta,
                                            @NonNull ArrayList<MediaTrack> captionTracks) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("playbackInfo", playbackInfo);
            jsonObject.put("meta", meta);
            // Only the dash path produces a license URL; for hlse the key is left out.
            if (licenseUrl != null) {
                jsonObject.put("licenseUrl", licenseUrl);
            }
        } catch (JSONException ignored) {
        }

        final String mimeType;
        if ("dash".equals(format)) {
            mimeType = "application/dash+xml";
        } else if ("hlse".equals(format)) {
            mimeType = "application/x-mpegURL";
        } else {
            throw new IllegalArgumentException();
        }
        MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // Only the first poster is used.
        if (posters != null && posters.length > 0) {
            metaData.addImage(new WebImage(Uri.parse(posters[0])));
        }
        metaData.putString(MediaMetadata.KEY_TITLE, title);
        // The stream is sent as buffered, with the caption tracks attached and custom data for
        // later joins.
        MediaInfo.Builder mediaBuilder = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimeType)
                .setMediaTracks(captionTracks)
                .setMetadata(metaData)
                .setCustomData(jsonObject);
        return mediaBuilder.build();
    }

    @NonNull
    @AnyThread
    private static Pair<String, String> resolveStreamAndLicense(@NonNull String metaData,
                                                                @NonNull String deliveryFormat, @NonNull VdoInitParams initParams)
            throws UnsupportedEncodingException, JSONException {
        JsonConfig configJson = new JsonConfig(metaData);
        if (deliveryFormat.equals("dash")) {
            String licenseUrl = PlaybackUtils.replaceAuthToken(configJson.getLicenseUrl(),
                    PlaybackUtils.buildPlaybackToken(initParams));

            return Pair.create(configJson.getStreamUrl(deliveryFormat), licenseUrl);
        } else if (deliveryFormat.equals("hlse")) {
            return Pair.create(configJson.getStreamUrl(deliveryFormat), null);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @AnyThread
    @Nullable
    private static String detectDeliveryFormat(String metaData) throws JSONException {
        JsonConfig configJson = new JsonConfig(metaData);
        String[] allAvailableFormats = configJson.getFormats();
        Log.d("CastVdoPlayer", Arrays.toString(allAvailableFormats));
        for (String format : allAvailableFormats) {
            if ("dash".equals(format)) {
                try {
                    if (configJson.getLicenseUrl() != null) {
                        return "dash";
                    }
                } catch (JSONException e) {
                    // dash not usable, check the next format
                }
            } else if ("hlse".equals(format)) {
                return "hlse";
            }
        }
        return null;
    }

    // cast session and remote media client state listener
    private final class CastSessionListener extends RemoteMediaClient.Callback implements SessionManagerListener, RemoteMediaClient.ProgressListener {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            if (currentSession != null) {
                currentSession.positionMs = progressMs;
                currentSession.durationMs = durationMs;
                for (PlaybackEventListener listener : listeners) {
                    listener.onProgress(progressMs);
                }
            }
        }

        @Override
        public void onStatusUpdated() {
            updateInternalState();
        }

        @Override
        public void onMetadataUpdated() {}

        @Override
        public void onQueueStatusUpdated() {}

        @Override
        public void onPreloadStatusUpdated() {}

        @Override
        public void onSendingRemoteMediaRequest() {}

        @Override
        public void onAdBreakStatusUpdated() {}

        /**
         * A suspended session clears the client, and a resumed one reattaches it through
         * handleSessionResumed.
         */
        @Override
        public void onSessionSuspended(Session session, int reason) {
            handleSessionSuspended((CastSession) session, reason);
        }

        @Override
        public void onSessionResuming(Session session, String id) {
            handleSessionResuming((CastSession) session, id);
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            logResumeFailure((CastSession) session, error);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            handleSessionResumed((CastSession) session, wasSuspended);
        }

        @Override
        public void onSessionEnding(Session session) {
            handleSessionEnding((CastSession) session);
        }

        /**
         * Both the session's end and a start that succeeds go through setRemoteMediaClient.
         */
        @Override
        public void onSessionEnded(Session session, int error) {
            handleSessionEndedWithError((CastSession) session, error);
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            logStartFailure((CastSession) session, error);
        }

        @Override
        public void onSessionStarted(Session session, String id) {
            handleSessionStarted((CastSession) session, id);
        }

        @Override
        public void onSessionStarting(Session session) {
            handleSessionStarting((CastSession) session);
        }

        public void handleSessionStarting(CastSession session) {
            // nothing to do
        }

        /**
         * Only logs; the client is cleared later, when the session has ended.
         */
        public void handleSessionEnding(CastSession session) {
            Log.e("CastVdoPlayer", "Session Ended " + session.getSessionId());
        }

        /**
         * Clears the client; the availability listener, if set, then hears that the session is
         * unavailable.
         */
        public void handleSessionEndedWithError(CastSession session, int error) {
            Log.e("CastVdoPlayer", "Session Ended " + session.getSessionId());
            setRemoteMediaClient(null);
        }

        public void handleSessionResumed(CastSession session, boolean wasSuspended) {
            setRemoteMediaClient(session.getRemoteMediaClient());
        }

        public void handleSessionResuming(CastSession session, String id) {
            // nothing to do
        }

        public void logResumeFailure(CastSession session, int error) {
            Log.e("CastVdoPlayer", "Session resume failed. Error code " + error);
        }

        public void handleSessionStarted(CastSession session, String id) {
            // Attaches the new session's client, which also syncs state and signals availability.
            setRemoteMediaClient(session.getRemoteMediaClient());
        }

        public void logStartFailure(CastSession session, int error) {
            Log.e("CastVdoPlayer", "Session start failed. Error code " + error);
        }

        /**
         * Clears the client as on end, so calls made while suspended find no client.
         */
        public void handleSessionSuspended(CastSession session, int reason) {
            setRemoteMediaClient(null);
        }
    }
}
