/*
 * Keeps a lazily built singleton. getInstance creates the player stack on first call under the
 * class lock. release unregisters and releases the state machine, releases the ExoPlayer and
 * clears the instance, so a later getInstance builds everything again. The state machine is
 * registered as both player listener and analytics listener, and callers reach the player only
 * through a ForwardingPlayer.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.ralronia.aegis.core.download.CaptionUtils;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.player.internal.cache.CacheManager;

/**
 * Owns the process's one ExoPlayer: its media source factory (downloads first, then the HTTP cache,
 * DRM through {@link DrmSessionManagerProvider}), a load control with the app's buffering goal,
 * and the {@link VdoServiceStateMachine} that relays its events to analytics and the views.
 */
public final class VdoSdkCore {
    private static VdoSdkCore instance;
    private final Context context;
    private final ExoPlayer exoPlayer;
    private final ForwardingPlayer player;
    private final VdoServiceStateMachine sessionDelegate;

    private VdoSdkCore(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity passed
        // in.
        this.context = context.getApplicationContext();
        DataSource.Factory upstream = new DefaultDataSource.Factory(this.context,
                CacheManager.getInstance(this.context).getCacheDataSource());
        // Reads the download cache first and goes upstream on a miss; a null write sink factory
        // keeps streamed data out of the download cache.
        CacheDataSource.Factory downloads = new CacheDataSource.Factory()
                .setCache(CaptionUtils.getDownloadCache(this.context))
                .setUpstreamDataSourceFactory(upstream)
                .setCacheWriteDataSinkFactory(null);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(downloads)
                .setDrmSessionManagerProvider(new DrmSessionManagerProvider(this.context));
        // The goal comes from the SDK's preferences under BUFFERING_GOAL_MS and defaults to
        // ExoPlayer's own maximum buffer.
        int bufferGoalMs = this.context.getSharedPreferences(PlaybackSettings.VDO_PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE).getInt("BUFFERING_GOAL_MS", DefaultLoadControl.DEFAULT_MAX_BUFFER_MS);
        // DefaultLoadControl needs the minimum buffer not above the maximum, and both start
        // thresholds not above the minimum, so each is capped. With a saved goal of 1000 ms, all
        // four durations end up at most 1000 ms.
        int minBufferMs = Math.min(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, bufferGoalMs);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, bufferGoalMs,
                        Math.min(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, minBufferMs),
                        Math.min(DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS, minBufferMs))
                .build();
        exoPlayer = new ExoPlayer.Builder(this.context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build();
        sessionDelegate = new VdoServiceStateMachine(this.context, exoPlayer,
                ApiUsageTracker.getInstance(this.context), new PlaybackStatsListener(false, null));
        // Registered both ways, so the state machine gets player callbacks as well as analytics
        // callbacks.
        exoPlayer.addListener(sessionDelegate);
        exoPlayer.addAnalyticsListener(sessionDelegate);
        player = new ForwardingPlayer(exoPlayer);
    }

    public static synchronized VdoSdkCore getInstance(Context context) {
        if (instance == null) {
            instance = new VdoSdkCore(context);
        }
        return instance;
    }

    public ForwardingPlayer getPlayer() {
        return player;
    }

    public VdoServiceStateMachine getSessionDelegate() {
        return sessionDelegate;
    }

    public String getPlaybackMode() {
        return PlaybackSettings.getVdoPlayingPlaybackMode(context);
    }

    /** Releases the player; the next getInstance builds a new one. */
    public static synchronized void release(Context context) {
        if (instance != null) {
            // The state machine is detached and released before the ExoPlayer it listens to.
            instance.sessionDelegate.unregister();
            instance.sessionDelegate.release();
            instance.exoPlayer.release();
            instance = null;
        }
    }
}
