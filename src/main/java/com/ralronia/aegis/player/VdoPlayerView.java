/*
 * Hosts video playback in a stacked layout of a secure surface, album or poster art, a watermark
 * layer and an overlay, and hands a VdoPlayerDelegate to registered InitializationListeners once a
 * player exists. Building a player waits for two things: an initialize, restore or resume request,
 * and a created surface. Whichever comes second triggers reinitialize. The requested playback mode
 * picks either the shared VdoSdkCore player or a MediaController connected to VdoPlaybackService.
 * Views coordinate through local broadcasts keyed by a per-view UUID, so initializing one view
 * makes any other view that is not packed up show its poster and pack itself up.
 */
package com.ralronia.aegis.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.albumart.AlbumArtView;
import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.playback.AspectRatioLayout;
import com.ralronia.aegis.core.playback.InternalPlayer;
import com.ralronia.aegis.core.playback.PlaybackSettings;
import com.ralronia.aegis.core.playback.PlayerOverlayView;
import androidx.media3.ui.AspectRatioFrameLayout;
import com.ralronia.aegis.core.playback.SecureSurfaceLayout;
import com.ralronia.aegis.core.playback.VdoPlayerDelegate;
import com.ralronia.aegis.core.playback.VdoSdkCore;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import androidx.media3.common.Player;

import org.json.JSONException;

/**
 * Displays video content loaded in the {@link VdoPlayer} interface.
 * @see VdoPlayer
 * @see InitializationListener
 */
public class VdoPlayerView extends AspectRatioLayout implements PlayerHost {
    /**
     * Each public API method reports its call through logCaller before doing anything else.
     */
    private final ApiUsageSyncScheduler apiUsage;

    /**
     * Stored so packUp can release the controller connection, including one still pending; it
     * stays null when playback uses the default mode.
     */
    private ListenableFuture<MediaController> mediaControllerFuture;

    private final AspectRatioFrameLayout container;
    private final SecureSurfaceLayout surfaceView;
    private final AlbumArtView albumArtView;
    private final PlayerOverlayView overlayView;
    private final WatermarkView watermarkView;
    /**
     * Null until initPlayer runs; packUp stops and packs the delegate but leaves the field set, so
     * getPlayer keeps returning it afterwards.
     */
    private VdoPlayerDelegate player;
    private VdoSdkCore sourceLoader;
    /**
     * Copy-on-write iteration lets a listener add or remove listeners from inside a callback
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<InitializationListener> initializationListeners;

    /**
     * Mirrors the inner container's resize mode, seeded from the container's default in the
     * constructor.
     */
    private int resizeMode;
    private float aspectRatio = 16f / 9f;
    /**
     * Legacy mode where only 1 and 2 are accepted; updateAspectRatio passes this value, not
     * resizeMode, to applyResizeMode.
     */
    private int stretchMode = 1;
    /**
     * Video width over height, scaled by the pixel ratio; it stays 0 until a positive size
     * arrives, and applyResizeMode does nothing while it is 0.
     */
    private float videoAspectRatio = 0f;
    private final Handler mainHandler;
    /**
     * True from packUp until the next initialize, restore or resume; callbacks arriving in that
     * window return early instead of touching a packed-up view.
     */
    private boolean packedUp = false;
    private boolean surfaceReady = false;
    /**
     * Set by initialize, restore and resume and cleared by initPlayer, so a surface created again
     * later does not build a second player.
     */
    private boolean initRequested = false;

    /**
     * The annotation extra carries Base64 watermark cue text, the view id extra names the target
     * view, and the filter is the action annotationReceiver listens on.
     */
    public final static String VDO_PLAYER_ANNOTATION = "vdo_player_annotation";
    public final static String VDO_PLAYER_VIEW_ID = "vdo_player_view_id";
    public final static String VDO_PLAYER_ANNOTATION_FILTER = "vdo_player_annotation_filter";

    /**
     * Reflects only the state receiver, but both receivers are always registered and unregistered
     * together.
     */
    private boolean receiversRegistered;

    /**
     * A random UUID made per instance, used to tell views apart in state broadcasts and set as the
     * player's user agent.
     */
    private final String playerViewId;

    /**
     * Id from the latest state broadcast, or this view's own id after initialize; annotations are
     * applied only when addressed to it.
     */
    private String activePlayerViewId;

    /**
     * Reacts to another view becoming active: any view whose id differs from the announced one
     * releases its playback.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                activePlayerViewId = intent.getStringExtra("vdo_active_player_view_id");
                // initialize registers this receiver before announcing itself, so a view also
                // hears its own broadcast; the id check stops it releasing itself, and the
                // packedUp check stops a packed view from notifying listeners twice.
                if (!playerViewId.equals(activePlayerViewId) && !packedUp) {
                    releaseForOtherView();
                }
            }
        }

    };


    /**
     * Replaces the watermark set from a broadcast: the text is decoded from Base64 without line
     * wrapping, read as UTF-8 and parsed by VdoUtils into WatermarkConfig entries.
     */
    private final BroadcastReceiver annotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String annotStr = intent.getStringExtra(VDO_PLAYER_ANNOTATION);
                if (intent.getStringExtra(VDO_PLAYER_VIEW_ID).equals(activePlayerViewId)) {
                    if (packedUp) {
                        return;
                    }
                    if (annotStr != null) {
                        try {
                            byte[] data = Base64.decode(annotStr, Base64.NO_WRAP);
                            WatermarkConfig[] wms = VdoUtils.parseRichTextCues(new String(data, "UTF-8"));

                            if (watermarkView != null) watermarkView.setWms(wms);
                        } catch (JSONException | UnsupportedEncodingException e) {
                            // Malformed cue text is only logged, and the watermarks already
                            // showing are left unchanged.
                            VdoUtils.logInfo("VdoPlayerView", Log.getStackTraceString(e));
                        }
                    }
                }
            }

        }

    };

    /**
     * The delegate holds this listener only through a weak reference, so keeping it as a field is
     * what keeps it reachable while the view lives.
     */
    private final InternalPlayer.VideoSizeListener sizeListener =
            (width, height, pixelWidthHeightRatio) ->
                    updateAspectRatio(width, height, pixelWidthHeightRatio);

    /**
     * Also handed over weakly; track changes arriving after packUp are dropped rather than drawn
     * onto a released watermark view.
     */
    private final InternalPlayer.TrackListener watermarkListener = new InternalPlayer.TrackListener() {
        @Override
        public void onTracksChanged(WatermarkConfig[] wms) {
            if (packedUp) {
                VdoUtils.logVerbose("VdoPlayerView", "wm: exited before complete");
                return;
            }
            watermarkView.setWms(wms);
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            VdoUtils.logVerbose("VdoPlayerView", "surf ready");
            // Set before the packedUp check, so a later restore can build the player without
            // waiting for another surfaceCreated.
            surfaceReady = true;
            if (packedUp) {
                VdoUtils.logVerbose("VdoPlayerView", "surf: exited before complete");
                return;
            }
            // When a request came before the surface existed, for example after resume, which only
            // sets flags, this is where the player is built, with playback starting when ready.
            if (initRequested) {
                if (!receiversRegistered) {
                    registerReceivers();
                }
                reinitialize(true);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            VdoUtils.logVerbose("VdoPlayerView", "surfChanged: " + format
                    + ", " + width + " x " + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            VdoUtils.logVerbose("VdoPlayerView", "surfDestroyed");
            // Clearing the flag makes any later reinitialize wait for the next surfaceCreated.
            surfaceReady = false;
        }
    };

    /**
     * Latest option reported by the delegate through optionListener; showPosterArt reads its
     * poster list.
     */
    private PlayerOption playerOption;

    private final InternalPlayer.PlayerOptionListener optionListener =
            posterPlayerOption -> setPlayerOption(posterPlayerOption);

    public VdoPlayerView(Context context) {
        this(context, null);
    }

    public VdoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VdoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializationListeners = new CopyOnWriteArraySet<>();

        // Generated afresh here, so two views in one process never carry the same id.
        playerViewId = UUID.randomUUID().toString();

        // Main-looper handler used to post initialization callbacks.
        mainHandler = new Handler(Looper.getMainLooper());
        apiUsage = ApiUsageSyncScheduler.getInstance(context);

        setBackgroundColor(Color.BLACK);

        surfaceView = new SecureSurfaceLayout(context, null);
        // This callback drives surfaceReady and the deferred initialization above.
        surfaceView.setSurfCallback(surfaceCallback);
        surfaceView.setId(View.generateViewId());

        watermarkView = new WatermarkView(context);
        albumArtView = new AlbumArtView(context);
        // Stays hidden until setAlbumArt or showPosterArt shows it; showPlayerView hides it again.
        albumArtView.setVisibility(View.GONE);
        albumArtView.setAspectRatioListener(new AlbumArtView.AspectRatioListener() {
        });

        container = new AspectRatioFrameLayout(context);

        FrameLayout.LayoutParams surfParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        surfParams.gravity = Gravity.CENTER;

        overlayView = new PlayerOverlayView(context);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Children draw in the order added: the video and album art first, the watermark over
        // them, and the overlay above everything.
        container.addView(surfaceView, surfParams);
        container.addView(albumArtView, surfParams);
        container.addView(watermarkView, surfParams);
        container.addView(overlayView, overlayParams);
        resizeMode = container.getResizeMode();
        addView(container, surfParams);
    }

    @Override
    public VdoPlayer getPlayer() throws PlayerHostNotReadyException {
        apiUsage.logCaller();
        if (player == null) {
            throw new PlayerHostNotReadyException();
        }
        return player;
    }

    @Override
    public void addInitializationListener(final InitializationListener initializationListener) {
        apiUsage.logCaller();
        if (initializationListener != null) {
            initializationListeners.add(initializationListener);
        }
    }

    /**
     * Runs from a posted task, so packedUp is checked at delivery time; a packUp in between
     * silences the callback, and listeners added later never receive it.
     */
    private void notifyInitialized(boolean playWhenReady) {
        if (packedUp) {
            VdoUtils.logVerbose("VdoPlayerView", "packed up");
            return;
        }
        for (InitializationListener initializationListener : initializationListeners) {
            initializationListener.onInitializationSuccess(this, player, playWhenReady);
        }
    }

    @Override
    public void removeInitializationListener(final InitializationListener initializationListener) {
        apiUsage.logCaller();
        if (initializationListener != null) {
            initializationListeners.remove(initializationListener);
        }
    }

    public int getResizeMode() {
        apiUsage.logCaller();
        return resizeMode;
    }

    @Override
    public void setAspectRatio(float aspectRatio) {
        apiUsage.logCaller();
        if (aspectRatio > 0f) {
            this.aspectRatio = aspectRatio;
            super.setAspectRatio(aspectRatio);
        }
    }

    public void setResizeMode(int resizeMode) {
        apiUsage.logCaller();
        // An unchanged mode is not passed on to the container.
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            container.setResizeMode(resizeMode);
        }
    }

    /**
     * @deprecated use {@link #getResizeMode()} instead
     */
    @Deprecated
    public int getVideoStretchMode() {
        apiUsage.logCaller();
        return stretchMode;
    }

    /**
     * @deprecated use {@link #setResizeMode(int)} instead
     */
    @Deprecated
    public void setVideoStretchMode(int videoStretchMode) {
        apiUsage.logCaller();
        // Repeating the current mode returns before validation; the new stretchMode also decides
        // what applyResizeMode does at the next video size change.
        if (this.stretchMode == videoStretchMode) {
            return;
        }
        if (videoStretchMode == 1 || videoStretchMode == 2) {
            stretchMode = videoStretchMode;
            // Stretch mode 2 maps to RESIZE_MODE_FIT, and stretch mode 1 maps to RESIZE_MODE_FILL.
            // Any other value is rejected with a warning and changes nothing.
            setResizeMode(stretchMode == 2 ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_FILL);
            return;
        }
        Log.w("VdoPlayerView", "Invalid video stretch mode : " + videoStretchMode);
    }

    // never call directly, init request may not have been made yet
    private void initPlayer(Player innerPlayer, boolean playWhenReady) {
        // Cleared first so a surface recreated later cannot trigger another build.
        initRequested = false;

        if (PlayerUtils.INSTANCE.isCastSupported(getContext())) {
            com.google.android.gms.cast.framework.CastContext castContext =
                    com.google.android.gms.cast.framework.CastContext.getSharedInstance();

            // With an active cast session that has a remote media client, the local player is
            // paused before being wrapped, so playback does not begin on the device as well.
            if (castContext != null && (castContext.getSessionManager().getCurrentCastSession() != null)
                    && castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null) {
                innerPlayer.pause();
            }
        }
        // Overlay and listeners go in as weak references, which this view's fields keep alive;
        // optionListener is passed directly.
        player = new VdoPlayerDelegate(
                getContext(),
                innerPlayer,
                surfaceView,
                new WeakReference<>(overlayView),
                new WeakReference<>(sizeListener),
                new WeakReference<>(watermarkListener),
                optionListener
        );
        player.setUserAgent(playerViewId);
        // Hides any poster left by releaseForOtherView and reveals the surface.
        showPlayerView();
        // Posted rather than called inline so listeners run on the main thread after initPlayer
        // has returned.
        mainHandler.post(() -> notifyInitialized(playWhenReady));

    }

    // never call directly, init request may not have been made yet
    private void startDefaultPlayback(boolean playWhenReady) {
        // Records DEFAULT as the playing mode, which makes packUp pause the player, then wraps the
        // player owned by the process-wide VdoSdkCore.
        PlaybackSettings.setVdoPlayingPlaybackMode(getContext(),
                VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
        sourceLoader = VdoSdkCore.getInstance(getContext());
        initPlayer(sourceLoader.getPlayer(), playWhenReady);
    }


    // never call directly, init request may not have been made yet
    private void connectMediaController(boolean playWhenReady) {
        FutureCallback<MediaController> mediaControllerListener =
                new FutureCallback<MediaController>() {

                    @Override
                    public void onFailure(Throwable throwable) {
                        // The playback service could not be reached, so no player will come.
                        for (InitializationListener initializationListener : initializationListeners) {
                            // Every listener gets the same description, built from code 6110 with
                            // its text from ErrorMessages and -1 as the last value.
                            initializationListener.onInitializationFailure(VdoPlayerView.this,
                                    new ErrorDescription(6110, ErrorMessages.getErrorMessage(6110), -1));
                        }
                    }


                    // Not an override: onSuccess forwards here, and initPlayer runs on whatever
                    // thread completed the future.
                    public void onConnected(MediaController result) {
                        initPlayer(result, playWhenReady);
                    }

                    @Override
                    public void onSuccess(MediaController result) {
                        onConnected(result);
                    }
                };

        // Connects asynchronously to the session exposed by VdoPlaybackService; the future is kept
        // so packUp can release it even before it completes.
        mediaControllerFuture =
                new MediaController.Builder(getContext(),
                        new SessionToken(getContext(),
                                new ComponentName(getContext(), VdoPlaybackService.class)))
                        .buildAsync();
        // The direct executor runs the callback on the completing thread with no extra hop.
        Futures.addCallback(mediaControllerFuture, mediaControllerListener,
                MoreExecutors.directExecutor());

    }

    /**
     * Initializes the player in this view and makes it the active player view.
     * @param playbackInitializationListener  the {@link InitializationListener} to get callback
     *                                     for success or failure of the playback initialization
     */
    @Override
    public void initialize(final InitializationListener playbackInitializationListener) {
        apiUsage.logCaller();
        // Cleared before anything else so callbacks guarded by packedUp work again.
        packedUp = false;

        registerReceivers();

        // Claims the active id before broadcasting, so this view ignores its own announcement
        // while other views release.
        activePlayerViewId = playerViewId;

        Intent intent = new Intent("vdo_player_state_filter");
        intent.putExtra("vdo_active_player_view_id", activePlayerViewId);
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(getContext());
        localBroadcaster.sendBroadcast(intent);

        Log.i("VdoPlayer", "Init VdoPlayer/1.26.8-bg-zen-1 ["
                + Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER
                + ", " + Build.VERSION.SDK_INT + "]");

        // A null listener is skipped, but initialization still proceeds.
        addInitializationListener(playbackInitializationListener);
        initRequested = true;
        // Without a surface this returns with no player; surfaceCreated later finishes the job
        // with playWhenReady true instead of false.
        reinitialize(false);
    }

    private void reinitialize(boolean playWhenReady) {
        // Both conditions must hold; each caller sets one and relies on the other event arriving
        // later.
        if (!initRequested) {
            return;
        }
        if (!surfaceReady) {
            return;
        }
        VdoUtils.logVerbose("VdoPlayerView", "rinit");
        String requestedPlaybackMode =
                PlaybackSettings.getVdoRequestedPlaybackMode(getContext());
        // The requested mode is copied to the playing mode, which packUp later reads to decide
        // whether to pause.
        PlaybackSettings.setVdoPlayingPlaybackMode(getContext(),
                requestedPlaybackMode);

        if (requestedPlaybackMode.equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
            startDefaultPlayback(playWhenReady);
        } else {
            // If the permission check fails, no player is built and no listener callback fires;
            // only the on-screen message appears.
            if (hasForegroundServicePermission(getContext()))
                connectMediaController(playWhenReady);
        }
    }

    /**
     * Re-registers this view and reinitializes the player with playback starting when ready.
     * <p>
     * This method can be used whenever the player is reinitialized following a
     * {@link #packUp()} call.
     * @see #getLastPlaybackState()
     */
    public void restore(PlaybackState playbackState) {
        // Unlike initialize, this neither broadcasts an active id nor adds a listener, and it asks
        // playback to start when ready.
        apiUsage.logCaller();
        packedUp = false;
        initRequested = true;
        registerReceivers();
        reinitialize(true);
    }

    /**
     * Releases the shared VdoSdkCore for this context rather than this view's delegate; any
     * exception is logged and swallowed.
     */
    public void releasePlayer() {
        try {
            VdoSdkCore.release(getContext());
        } catch (Exception e) {
            VdoUtils.logInfo("VdoPlayerView", Log.getStackTraceString(e));
        }
    }

    public void pausePlayer() {
        apiUsage.logCaller();
        if (player != null) {
            // A no-op before initialization; otherwise playback pauses without releasing anything.
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Packs up the player and unregisters this view's receivers (e.g. for pause state in activity).
     */
    public void packUp() {
        apiUsage.logCaller();
        unregisterReceivers();
        // Pausing happens only in default mode, while stop and pack below run for either mode.
        if (PlaybackSettings.getVdoPlayingPlaybackMode(getContext())
                .equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
            pausePlayer();
        }

        //disconnect
        releaseMediaController();

        if (player != null) {
            player.stop();
            player.pack();
        }
        // Watermarks are released here; later track or annotation updates are dropped while
        // packedUp holds.
        watermarkView.release();
        packedUp = true;
    }

    /**
     * Clears the packed-up state set by a previous packUp call,
     * so that the player can be initialized again.
     */
    public void resume() {
        // Only resets flags: receivers stay unregistered and no player is built until the next
        // surfaceCreated, which starts playback when ready.
        apiUsage.logCaller();
        packedUp = false;
        initRequested = true;
    }

    public void disableAlbumArt() {
        albumArtView.setVisibility(View.GONE);
    }

    public void setAlbumArt(final String mediaUrl, Uri albumArtUri) {
        albumArtView.setVisibility(View.VISIBLE);
        // Passes the view's current size, which is 0 by 0 before the first layout.
        albumArtView.loadAlbumArt(mediaUrl, albumArtUri, getWidth(), getHeight());
    }

    /**
     * Does nothing without posters; otherwise hides the surface and loads the last entry, so with
     * three posters the one at index 2 is used.
     */
    private void showPosterArt() {
        if (playerOption == null || playerOption.getPosters().isEmpty()) {
            return;
        }
        // INVISIBLE rather than GONE keeps the surface in the layout while the poster covers it.
        surfaceView.setVisibility(View.INVISIBLE);
        Posters posters = playerOption.getPosters().get(playerOption.getPosters().size() - 1);
        setAlbumArt(posters.getUrl(), null);
    }

    private void showPlayerView() {
        albumArtView.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
    }

    private void registerAnnotationReceiver() {
        // Unregistering first keeps a single registration when this is called repeatedly.
        unregisterAnnotationReceiver();
        IntentFilter intentFilter = new IntentFilter(VDO_PLAYER_ANNOTATION_FILTER);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(annotationReceiver, intentFilter);
    }


    private void unregisterAnnotationReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(annotationReceiver);
    }

    private void registerStateReceiver() {
        // Same single-registration rule as the annotation receiver.
        unregisterStateReceiver();
        IntentFilter stateFilter = new IntentFilter("vdo_player_state_filter");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stateReceiver, stateFilter);
        receiversRegistered = true;
    }

    private void unregisterStateReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stateReceiver);
        receiversRegistered = false;
    }


    private void registerReceivers() {
        registerStateReceiver();
        registerAnnotationReceiver();
    }

    private void unregisterReceivers() {
        unregisterStateReceiver();
        unregisterAnnotationReceiver();
    }

    private void releaseMediaController() {
        if (mediaControllerFuture != null) {
            // Releases the controller, or cancels the connection if it is still pending.
            MediaController.releaseFuture(mediaControllerFuture);
        }
    }

    /**
     * Returns a {@link PlaybackState} object for the internal state of underlying player,
     * representing a snapshot of the state when this method is called, or null if there is
     * no player yet.
     */
    public PlaybackState getLastPlaybackState() {
        apiUsage.logCaller();
        // Returns a snapshot taken now, or null before any player exists.
        return player != null ? player.snapshotState() : null;
    }

    private void updateAspectRatio(int width, int height, float pixelWidthHeightRatio) {
        // Zero or negative sizes are ignored. For example, 1440 by 1080 with pixel ratio 4/3 gives
        // 1.333 × 1440 / 1080 ≈ 1.78, and a ratio of 0 counts as 1, so 1920 by 1080 also gives ≈
        // 1.78.
        if (width > 0 && height > 0) {
            videoAspectRatio = (pixelWidthHeightRatio > 0 ? pixelWidthHeightRatio : 1)
                    * width / height;
            applyResizeMode(stretchMode);
        }
    }

    /* package-accessible */
    boolean isPlayerReady() {
        apiUsage.logCaller();
        return (player != null && player.isReleased());
    }

    /* package-accessible */
    boolean isPackedUpWithPlayer() {
        apiUsage.logCaller();
        // True only when the delegate reports itself packed and this view's own packedUp flag is
        // also set.
        return player != null && player.isPacked() && packedUp;
    }

    private void applyResizeMode(int videoStretchMode) {
        if (container != null && videoAspectRatio != 0f) {
            // resize only once the video aspect ratio is known; 1 fits the video, 2 crops it
            if (videoStretchMode == 1) {
                container.setAspectRatio(videoAspectRatio);
            } else if (videoStretchMode == 2) {
                container.setAspectRatio(-1f);
            }
        }
    }

    private void releaseForOtherView() {
        // Listeners learn of the release first, then the poster replaces the surface before packUp
        // stops playback.
        for (InitializationListener initializationListener : initializationListeners) {
            initializationListener.onDeInitializationSuccess();
        }
        //show poster
        showPosterArt();
        packUp();
    }

    private void setPlayerOption(PlayerOption playerOption) {
        // Stored as is; a null option makes showPosterArt do nothing.
        this.playerOption = playerOption;
    }

    private boolean hasForegroundServicePermission(Context context) {
        boolean isMediaPlaybackPermissionAvailable = true;

        PackageManager packageManager = context.getPackageManager();
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;

        // Apps targeting below API 34 skip every check and get true.
        if (targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On an API 34 or later device an ungranted permission fails at once; on older
            // devices, or once granted, the manifest's requested permissions must list it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && packageManager.checkPermission("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK",
                    context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                isMediaPlaybackPermissionAvailable = false;
                VdoUtils.logInfo("VdoPlayerView", context.getString(R.string.vdo_playback_detail_error_msg));
            } else {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                            PackageManager.GET_PERMISSIONS);
                    List<String> requestedPermissions =
                            Arrays.asList(packageInfo.requestedPermissions);
                    if (!requestedPermissions.contains("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")) {
                        isMediaPlaybackPermissionAvailable = false;
                        VdoUtils.logInfo("VdoPlayerView", context.getString(R.string.vdo_playback_detail_error_msg));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed package lookup is only logged, and the result stays true.
                    VdoUtils.logInfo("VdoPlayerView", e.getMessage());
                }
            }
        }
        // Each failed check adds another centered white message view over the player.
        if (!isMediaPlaybackPermissionAvailable) {
            TextView tmpTextView = new TextView(getContext());
            tmpTextView.setText(R.string.vdo_playback_error_message);
            tmpTextView.setGravity(Gravity.CENTER);
            tmpTextView.setTextColor(Color.WHITE);
            addView(tmpTextView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ));
        }
        return isMediaPlaybackPermissionAvailable;
    }
}
