/*
 * Implements the public VdoPlayer calls by forwarding them to the InternalPlayer held in the
 * current PlaybackSession, and returns fixed defaults while no player exists. load wraps the init
 * params in a PlaybackSession whose LoadSpecPreparer reports back through onPrepared, onError or
 * onStatus; onPrepared then builds a DashPlayer or HlsPlayer on the container's surface. A private
 * state machine, moved only through transitionTo, goes from CREATED to UNPACKED in the constructor
 * and later to PACKED or RELEASED, and only UNPACKED loads sessions or accepts preparer results.
 * Registered listeners live in one set and are copied onto every new player.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.aegis.core.analytics.Session;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

import androidx.media3.common.Player;

public class VdoPlayerDelegate implements VdoPlayer, LoadSpecPreparer.PreparerListener {

    /**
     * Carries posted onLoading and onLoadError notifications to the main thread.
     */
    private final Handler mainHandler;
    private final Handler delayedHandler;

    private final Context context;
    private final Player host;
    /**
     * Handed unchanged to each new player's setOptionListener in createPlayer.
     */
    private final WeakReference subtitleViewRef;
    /**
     * Handed unchanged to each new player's setEventListener in createPlayer.
     */
    private final WeakReference renderRef;
    /**
     * Handed unchanged to each new player's setTrackListener in createPlayer.
     */
    private final WeakReference audioRef;
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners during a
     * notification loop without a ConcurrentModificationException; adding the same listener twice
     * keeps one entry.
     */
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;
    private final ApiUsageSyncScheduler apiUsage;
    /**
     * Receives each PlayerOption built by onStatus, after the playback listeners have seen it.
     */
    private InternalPlayer.PlayerOptionListener callback;

    /**
     * Set by setSelectedTracks to a caption track's language, or "none" when captions are
     * disabled; stays null until a caption choice is made and is saved by snapshotState.
     */
    private String subtitleLanguage = null;
    /**
     * The only session whose preparer results are acted on; loadSession disposes the previous one
     * before replacing it, and stop, pack and release clear it.
     */
    private PlaybackSession session;
    /**
     * Starts as CREATED but the constructor moves it to UNPACKED before returning.
     */
    private LifecycleState state = LifecycleState.CREATED;
    private SecureSurfaceLayout container;
    private TextView waitingView;
    /**
     * Read when each PlaybackSession is built, so setUserAgent only affects later loads.
     */
    private String userAgent;
    /**
     * Receives the Session object passed to onPrepared.
     */
    private MutableLiveData loadedLiveData = new MutableLiveData<>();

    /**
     * Written by every setPlayWhenReady call and reported by getPlayWhenReady only while no player
     * exists.
     */
    private boolean playWhenReady; // use if player not created
    /**
     * Kept so createPlayer can hand it to players built later; setAutoResumeCallback also passes
     * it to a live player.
     */
    private AutoResumeCallback autoResumeCallback;

    public VdoPlayerDelegate(Context context,
                             Player host,
                             SecureSurfaceLayout container,
                             WeakReference renderViewRef,
                             WeakReference subtitleViewRef,
                             WeakReference audioView,
                             InternalPlayer.PlayerOptionListener callback) {
        this.context = context;
        this.host = host;
        this.container = container;
        this.renderRef = renderViewRef;
        this.subtitleViewRef = subtitleViewRef;
        this.audioRef = audioView;
        this.callback = callback;

        apiUsage = ApiUsageSyncScheduler.getInstance(context);
        listeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());
        // Kept apart from mainHandler so that clearing one handler's queue never cancels the
        // other's posts. load() and seekTo() clear only the waiting-label timer; pack() clears
        // both.
        delayedHandler = new Handler(Looper.getMainLooper());
        // CREATED may move to any state, so this check passes; the pair carries no saved
        // PlaybackState, so handleLifecycle only stores the container and loads nothing.
        try {
            // already created so unpack
            transitionTo(LifecycleState.UNPACKED, Pair.create(container, null));
        } catch (Exception e) {
            Log.e("PDelegate", Log.getStackTraceString(e));
        }
        autoResumeCallback = null;
        // Unless the host reports the ready state, a waiting label appears after 5000 ms. load()
        // and seekTo() cancel it or remove it.
        if (host.getPlaybackState() != Player.STATE_READY) {
            delayedHandler.postDelayed(() -> showWaitingView(container), 5000);
        }
    }

    /**
     * Runs after transitionTo has already stored the new state and reacts to that state; CREATED
     * has no case and does nothing. For UNPACKED a null pair is ignored, and a pair whose second
     * element is a saved PlaybackState rebuilds a session from its init params and loads it.
     */
    private void handleLifecycle(Pair param) {
        switch (this.state) {
            case UNPACKED:
                if (param == null) {
                    break;
                }
                this.container = (SecureSurfaceLayout) param.first;
                PlaybackState savedState = (PlaybackState) param.second;
                if (savedState != null) {
                    PlaybackSession session = new PlaybackSession(userAgent, savedState.initParams, host, savedState, context, this);
                    loadSession(session);
                }
                break;
            case PACKED:
                // Pending main-thread loading and error notifications are dropped before the
                // session goes, so none fire after packing. The waiting label and its timer go
                // with the container.
                host.clearVideoSurface();
                delayedHandler.removeCallbacksAndMessages(null);
                if (waitingView != null) {
                    container.removeView(waitingView);
                    waitingView = null;
                }
                // createPlayer returns early while the container is null.
                this.container = null;
                mainHandler.removeCallbacksAndMessages(null);

                if (session != null) {
                    session.dispose();
                }
                session = null;
                break;
            // Only the session is disposed here; unlike PACKED, the surface, container, waiting
            // label and both handler queues are left as they are.
            case RELEASED:
                if (session != null) {
                    session.dispose();
                }
                session = null;
                break;
        }
    }

    /**
     * Checks the media3 version unless the init params skip it; on failure it posts load error
     * 1203 to listeners with the exception message, or the stock text for 1203 when there is none,
     * and leaves the current session untouched. Otherwise, unless released, it disposes the old
     * session and installs the new one before starting it, so results still arriving from the old
     * preparer fail the identity check in onPrepared and onError.
     */
    private void loadSession(PlaybackSession session) {
        try {
            if (!session.initParams.skipMedia3VersionCheck) {
                VdoUtils.verifyMedia3Version();
            }
        } catch (RuntimeException exception) {
            String msg = exception.getMessage();
            Log.e("VdoPlayer", msg != null ? msg : "ExoPlayer not found");
            if (msg == null) {
                msg = ErrorMessages.getErrorMessage(1203);
            }
            final ErrorDescription errorDescription = new ErrorDescription(1203, msg, -1);
            // Posted so listeners hear the error on the main thread, as notifyLoadError expects.
            mainHandler.post(() -> notifyLoadError(session, errorDescription));
            return;
        }
        if (this.state == LifecycleState.RELEASED) {
            VdoUtils.logInfo("PDelegate", "released, cannot load");
            return;
        }
        if (this.session != null) {
            this.session.dispose();
        }
        this.session = session;
        startLoading(session);
    }

    /**
     * Does nothing unless UNPACKED. Because onLoading is posted, a caller on the main thread
     * reaches loader.start before listeners hear onLoading. An exception from start is only
     * logged, so no load error reaches listeners for it.
     */
    private void startLoading(PlaybackSession session) {
        if (state != LifecycleState.UNPACKED) {
            VdoUtils.logInfo("PDelegate", "abort handle");
            return;
        }
        mainHandler.post(() -> notifyLoading(session));
        try {
            session.loader.start(context, session);
        } catch (Exception e) {
            Log.e("PDelegate", Log.getStackTraceString(e));
        }

    }

    /**
     * Returns null when no session exists. Position and track selection come from the player, so
     * without one the position is 0 and tracks are null; fixed tracks are captured only when
     * playback is not adaptive. Example: a session still preparing gives a state with its init
     * params, position 0, the current subtitle language, null tracks, speed 1.0 and the stored
     * playWhenReady flag.
     */
    public PlaybackState snapshotState() {
        apiUsage.logCaller();
        long position = 0;
        Track[] selected = null;
        if (this.session != null && this.session.player != null) {
            position = this.session.player.getCurrentTime();
            if (!this.session.player.isAdaptive()) {
                selected = this.session.player.getSelectedTracks();
            }
        }
        PlaybackState playbackState;
        if (this.session == null) {
            playbackState = null;
        } else {
            playbackState = new PlaybackState(this.session.initParams,
                    position,
                    subtitleLanguage,
                    selected,
                    getPlaybackSpeed(),
                    getPlayWhenReady());
        }
        return playbackState;
    }

    /**
     * Builds a DashPlayer for DASH and an HlsPlayer for any other stream type, including null, on
     * the container's surface. Does nothing after packing, when the container is null. Listeners
     * are attached before prepare so they are in place when preparation starts, and the
     * auto-resume callback is applied right after.
     */
    private void createPlayer(PlaybackSession session) {
        if (container == null) {
            return;
        }
        if (StreamType.DASH == session.streamType) {
            session.player = new DashPlayer(context, host, this.container.surfaceView, session.mediaInfo);
        } else {
            session.player = new HlsPlayer(context, host, container.surfaceView, session.mediaInfo);
        }
        session.player.setOptionListener(this.subtitleViewRef);
        session.player.setEventListener(this.renderRef);
        session.player.setTrackListener(this.audioRef);
        attachListeners(session.player);
        // prepared saved source
        session.player.prepare(session.preparedSource);
        session.player.setAutoResumeCallback(autoResumeCallback);
    }

    /**
     * Offline loads skip the onLoading notification.
     */
    private void notifyLoading(PlaybackSession session) {
        if (this.listeners != null && !session.loader.offline) {
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                PlaybackEventListener listener = (PlaybackEventListener) iterator.next();
                listener.onLoading(session.initParams);
            }
        }
    }

    public boolean isPacked() {
        return state == LifecycleState.PACKED;
    }

    public boolean isReleased() {
        return state == LifecycleState.RELEASED;
    }

    // notify on main
    private void notifyLoadError(PlaybackSession session, ErrorDescription error) {
        if (listeners == null) {
            return;
        }
        for (PlaybackEventListener listener : listeners) {
            listener.onLoadError(session.initParams, error);
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Checks the move before storing it: RELEASED may only go to RELEASED, and PACKED or UNPACKED
     * may not return to CREATED; any other move, including to the same state, is allowed and
     * reruns handleLifecycle. A rejected move throws IllegalStateException before anything
     * changes, and every caller catches and logs it.
     */
    private void transitionTo(LifecycleState newState, Pair param) {
        String transition = this.state + " -> " + newState;
        switch (this.state) {
            case RELEASED:
                if (newState != LifecycleState.RELEASED) {
                    throw new IllegalStateException("Transition not allowed: " + transition);
                }
                break;
            case PACKED:
            case UNPACKED:
                if (newState == LifecycleState.CREATED) {
                    throw new IllegalStateException("Transition not allowed: " + transition);
                }
        }
        this.state = newState;
        VdoUtils.logVerbose("PDelegate", "Transition " + transition);
        this.handleLifecycle(param);
    }

    /**
     * Runs on the main looper via delayedHandler; adds a centred white label over the container
     * and overwrites any previous label reference.
     */
    private void showWaitingView(SecureSurfaceLayout container) {
        waitingView = new TextView(container.getContext());
        waitingView.setText(R.string.vdo_waiting_for_video);
        waitingView.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        container.addView(waitingView, layoutParams);
    }

    /**
     * Reads the current session when the posted task runs, not when it was posted: if stop cleared
     * it meanwhile the error is dropped, and if a later load replaced it the error carries the new
     * session's init params.
     */
    private void notifyCurrentLoadError(ErrorDescription error) {
        if (listeners == null) {
            return;
        }
        if (session == null) {
            return;
        }
        for (PlaybackEventListener listener : listeners) {
            listener.onLoadError(session.initParams, error);
        }
    }

    /**
     * Copies every registered listener onto a newly built player; addPlaybackEventListener and
     * removePlaybackEventListener keep the two in step afterwards.
     */
    private void attachListeners(VdoPlayer player) {
        if (this.listeners == null) {
            return;
        }
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            PlaybackEventListener listener = (PlaybackEventListener) iterator.next();
            player.addPlaybackEventListener(listener);
        }
    }


    /**
     * Stores the preparer's config, stream type and media session on the current session,
     * publishes the session to loadedLiveData and builds the player. Results are dropped unless
     * the delegate is UNPACKED and the object passed back is the current session by reference, so
     * a session replaced by a later load cannot build a player.
     */
    @Override
    public void onPrepared(Object state, InternalPlayer.PlaybackConfig config, StreamType type, Session info) {
        apiUsage.logCaller();
        VdoUtils.logVerbose("PDelegate", "prepared");
        if (this.state != LifecycleState.UNPACKED)
            return;
        PlaybackSession session = this.session;
        if (null == session) {
            return;
        }
        if (session != state) {
            return;
        }
        session.preparedSource = config;
        session.streamType = type;
        session.mediaInfo = info;
        // LiveData.setValue must run on the main thread, so this callback must arrive there.
        loadedLiveData.setValue(info);
        createPlayer(this.session);
    }

    /**
     * Filters like onPrepared, then posts the error so listeners receive it on the main thread.
     */
    @Override
    public void onError(Object state, ErrorDescription error) {
        apiUsage.logCaller();
        VdoUtils.logInfo("PDelegate", "not prepared " + error.toString());
        if (this.state != LifecycleState.UNPACKED)
            return;
        PlaybackSession session = this.session;
        if (null == session)
            return;
        if (session != state)
            return;
        mainHandler.post(() -> notifyCurrentLoadError(error));
    }

    /**
     * Parses the raw JSON into a PlayerOption, using the current session's config map and media
     * id, or an empty map and empty id without a session. Playback listeners get onMetaDataLoaded
     * first, then the option callback. It checks no lifecycle state, and malformed JSON is only
     * logged, so nobody is notified of it.
     */
    @Override
    public void onStatus(String raw) {
        JsonConfig config = null;
        try {
            config = new JsonConfig(raw);
            HashMap<String, Object> internalConfig = new HashMap<>();
            String mediaId = "";
            if (session != null) {
                internalConfig = session.initParams.configMap;
                mediaId = session.initParams.mediaId;
            }
            PlayerOption option = config.toPlayerOption(mediaId, internalConfig);
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                VdoPlayer.PlaybackEventListener playbackEventListener = (VdoPlayer.PlaybackEventListener) iterator.next();
                playbackEventListener.onMetaDataLoaded(option);
            }
            this.callback.onOptionSelected(option);
        } catch (JSONException e) {
            VdoUtils.logInfo("PDelegate", Log.getStackTraceString(e));
        }
    }

    /**
     * Null is ignored; a new listener also goes straight onto a live player, and later players get
     * it through attachListeners.
     */
    @Override
    public void addPlaybackEventListener(PlaybackEventListener playbackEventListener) {
        apiUsage.logCaller();
        if (playbackEventListener != null && this.listeners != null) {
            this.listeners.add(playbackEventListener);
            if (this.session != null && this.session.player != null) {
                this.session.player.addPlaybackEventListener(playbackEventListener);
            }
        }
    }

    /**
     * Listeners are cleared before the transition, so they are gone even if it fails, as it does
     * after release: RELEASED to PACKED throws, is logged, and the state stays RELEASED.
     */
    public void pack() {
        apiUsage.logCaller();
        this.listeners.clear();
        try {
            transitionTo(LifecycleState.PACKED, null);
        } catch (Exception e) {
            Log.e("PDelegate", Log.getStackTraceString(e));
        }
    }

    @Override
    public Track[] getAvailableTracks() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getAvailableTracks() : new Track[0];
    }

    @Override
    public long getBufferedTime() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getBufferedTime() : 0L;
    }

    @Override
    public MediaInfo getCurrentMedia() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getCurrentMedia() : null;
    }

    @Override
    public long getCurrentTime() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getCurrentTime() : 0L;
    }

    @Override
    public long getDuration() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getDuration() : 0L;
    }

    @Override
    public boolean getPlayWhenReady() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getPlayWhenReady() : this.playWhenReady;
    }

    @Override
    public Object getPlaybackProperty(String s) {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getPlaybackProperty(s) : null;
    }

    @Override
    public float getPlaybackSpeed() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getPlaybackSpeed() : 1.0F;
    }

    /**
     * Without a player this reports 1, the value of media3's Player.STATE_IDLE.
     */
    @Override
    public int getPlaybackState() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getPlaybackState() : 1;
    }

    @Override
    public PlayerOption getPlayerOptions() {
        apiUsage.logCaller();
        return this.session == null ? new PlayerOption() :
                (this.session.player == null ? new PlayerOption() :
                        this.session.player.getPlayerOptions());
    }

    @Override
    public Track[] getSelectedTracks() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null ? this.session.player.getSelectedTracks() : new Track[0];
    }

    @Override
    public boolean isAdaptive() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null && this.session.player.isAdaptive();
    }

    @Override
    public boolean isSpeedControlSupported() {
        apiUsage.logCaller();
        return this.session != null && this.session.player != null && this.session.player.isSpeedControlSupported();
    }

    /**
     * The waiting-label timer and label are cleared before the state check, so even a rejected
     * load removes them. Only UNPACKED builds and loads a new session; other states only log a
     * reason, with CREATED falling back to the generic message.
     */
    @Override
    public void load(VdoInitParams vdoInitParams) {
        apiUsage.logCaller();
        delayedHandler.removeCallbacksAndMessages(null);
        if (waitingView != null) {
            waitingView.setVisibility(View.GONE);
            container.removeView(waitingView);
        }
        if (this.state == LifecycleState.UNPACKED) {
            PlaybackSession session = new PlaybackSession(userAgent, vdoInitParams, host, null, context, this);
            this.loadSession(session);
        } else {
            String reason = "Error loading";
            if (this.state == LifecycleState.PACKED) {
                reason = "Cannot load, player not ready";
            } else if (this.state == LifecycleState.RELEASED) {
                reason = "released, cannot load";
            }
            VdoUtils.logInfo("PDelegate", reason);
        }
    }

    /**
     * Every state may move to RELEASED, including RELEASED itself, so the transition check never
     * throws here; the catch covers failures while disposing the session.
     */
    @Override
    public void release() {
        try {
            transitionTo(LifecycleState.RELEASED, null);
        } catch (Exception e) {
            Log.e("PDelegate", Log.getStackTraceString(e));
        }
    }

    @Override
    public void removePlaybackEventListener(PlaybackEventListener playbackEventListener) {
        apiUsage.logCaller();
        if (playbackEventListener != null && this.listeners != null) {
            this.listeners.remove(playbackEventListener);
            if (this.session != null && this.session.player != null) {
                this.session.player.removePlaybackEventListener(playbackEventListener);
            }
        }
    }

    /**
     * With a player, asks it to retry. With a session but no player, as after a failed
     * preparation, reloads the same init params, which builds a fresh session and disposes this
     * one. Without a session nothing happens.
     */
    @Override
    public void retry() {
        apiUsage.logCaller();
        if (this.session != null && this.session.player != null) {
            this.session.player.retry();
        } else if (session != null) {
            load(session.initParams);
        }
    }

    @Override
    public void searchInSelectedSubtitle(String s, SubtitleSearchListener subtitleSearchListener) {
        apiUsage.logCaller();
        if (this.session != null && this.session.player != null) {
            this.session.player.searchInSelectedSubtitle(s, subtitleSearchListener);
        }
    }

    /**
     * The seek needs a player, but the waiting-label cleanup runs either way.
     */
    @Override
    public void seekTo(long position) {
        apiUsage.logCaller();
        if (this.session != null && this.session.player != null) {
            this.session.player.seekTo(position);
        }
        delayedHandler.removeCallbacksAndMessages(null);
        if (waitingView != null) {
            waitingView.setVisibility(View.GONE);
            container.removeView(waitingView);
        }
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {
        apiUsage.logCaller();
        this.autoResumeCallback = autoResumeCallback;
        if (this.session != null && this.session.player != null) {
            this.session.player.setAutoResumeCallback(autoResumeCallback);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        apiUsage.logCaller();
        this.playWhenReady = playWhenReady;
        if (this.session != null && this.session.player != null) {
            this.session.player.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        apiUsage.logCaller();
        if (this.session != null && this.session.player != null) {
            this.session.player.setPlaybackSpeed(playbackSpeed);
        }
    }

    /**
     * Only the first caption track in the array updates subtitleLanguage; arrays without one leave
     * it unchanged, and a null array throws on the loop. Example: a video track followed by a
     * caption track with language "en" stores "en"; Track.DISABLE_CAPTIONS, matched by reference,
     * stores "none". The value is kept even without a player so snapshotState can save it.
     */
    @Override
    public void setSelectedTracks(Track[] selectedTracks) {
        apiUsage.logCaller();
        for (Track track : selectedTracks) {
            if (track.type == Track.TYPE_CAPTIONS) {
                if (track == Track.DISABLE_CAPTIONS) {
                    subtitleLanguage = "none";
                } else {
                    subtitleLanguage = track.language;
                }
                break;
            }
        }
        if (this.session != null && this.session.player != null) {
            this.session.player.setSelectedTracks(selectedTracks);
        }
    }

    /**
     * Disposes and drops the session but keeps the state UNPACKED and the listeners, so a later
     * load works; notifications already posted still run.
     */
    @Override
    public void stop() {
        if (this.session != null) {
            this.session.dispose();
        }
        this.session = null;
    }

    /**
     * CREATED lasts only until the constructor's transition; transitionTo enforces the allowed
     * moves.
     */
    private enum LifecycleState {
        CREATED, UNPACKED, PACKED, RELEASED
    }

    /**
     * Bundles everything for one load. The preparer is built in the constructor but started only
     * by startLoading; player, preparedSource, streamType and mediaInfo stay null until onPrepared
     * fills them.
     */
    private static class PlaybackSession {
        final VdoInitParams initParams;
        final LoadSpecPreparer loader;
        final PlaybackState playbackState;
        InternalPlayer player;
        InternalPlayer.PlaybackConfig preparedSource;
        StreamType streamType;
        Session mediaInfo;

        PlaybackSession(String userAgent,
                        VdoInitParams initParams,
                        Player host,
                        PlaybackState playbackState,
                        Context context,
                        LoadSpecPreparer.PreparerListener impl) {
            this.initParams = initParams;
            this.playbackState = playbackState;
            boolean playbackReady = VdoUtils.isPlaybackReady(host, initParams);
            this.loader = new LoadSpecPreparer(context,
                    userAgent,
                    initParams,
                    playbackState,
                    playbackReady,
                    ApiUsageTracker.getInstance(context),
                    impl);
        }

        /**
         * Releases the preparer, then stops, releases and frees the player if one was built;
         * without a player only the preparer is released. Callers drop the session right after, so
         * it is not disposed twice.
         */
        void dispose() {
            this.loader.release();
            if (this.player != null) {
                this.player.stop();
                this.player.release();
                this.player.releaseResources();
            }
        }
    }
}
