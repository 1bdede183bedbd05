/*
 * Hosts a VdoPlayerView inside an androidx Fragment, relays the view's initialization outcomes to
 * registered listeners, and reacts to the loaded player's events. initialize marks a request and
 * forwards it to the view, or retries once after 1500 ms when no activity is attached. Results
 * come back through a private listener that posts to a main-looper Handler before notifying the
 * shared listener set. On success that listener also attaches a playback event listener to the
 * player; it sets album art for audio-only media and packs the view up on errors while offline.
 * onStop packs the view up, onResume resumes it, and onDetach releases the player when the saved
 * playback mode is DEFAULT.
 */
package com.ralronia.aegis.player;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.VdoCrashlytics;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.CaptionUtils;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.integrity.IntegrityMonitor;
import com.ralronia.aegis.core.integrity.IntegritySetup;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.network.Network;
import com.ralronia.aegis.core.network.NetworkWatcher;
import com.ralronia.aegis.core.playback.PlaybackSettings;
import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.aegis.core.startup.StartupTasks;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * VdoPlayer support fragment to display VdoPlayer content.
 */
public final class VdoPlayerSupportFragment extends Fragment implements PlayerHost {
    /**
     * Callers awaiting the next initialization outcome. Duplicates are ignored and iteration runs
     * over a snapshot, so callbacks may remove themselves. Failure and de-initialization clear the
     * set, but success does not.
     */
    private final CopyOnWriteArraySet<InitializationListener> listeners = new
            CopyOnWriteArraySet<>();
    private final Runnable retryInitRunnable;
    private final InitializationListener initListener;
    /**
     * Attached to each player that initializes successfully; only its error and metadata callbacks
     * do any work.
     */
    private final VdoPlayer.PlaybackEventListener playbackEventListener;
    /**
     * Defaults to 16:9 and is reapplied, together with the stretch and resize modes, to every view
     * built in onCreateView.
     */
    private float aspectRatio = 16f / 9f;
    private int videoStretchMode = 1;
    /**
     * Starts at 0 and is passed to the view without range checks.
     */
    private int resizeMode;
    /**
     * Set by initialize and cleared by any outcome, by de-initialization or by onStop.
     * initPlayback and reinitialize do nothing while it is false.
     */
    private boolean initRequested = false;
    /**
     * Set in onStop and cleared in onStart and onCreateView; a delayed retry does nothing while it
     * is true.
     */
    private boolean stopped = false;
    private VdoPlayerView playerView;
    private PlaybackState lastPlaybackState;
    /**
     * Created at the end of onCreate, so posting from initialize or from the view callbacks needs
     * onCreate to have completed.
     */
    private Handler handler;
    private ApiUsageSyncScheduler apiUsage = null;

    public VdoPlayerSupportFragment() {
        retryInitRunnable = () -> retryInitialize();
        initListener = new InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean wasRestored) {
                initRequested = false;
                // Attaching here ties album-art and offline handling to every player this fragment
                // initializes successfully, whether restored or not.
                player.addPlaybackEventListener(playbackEventListener);
                // The view's wasRestored flag is passed through unchanged, and the post moves
                // delivery onto the main thread.
                handler.post(() -> notifySucceeded(player, wasRestored));
            }

            @Override
            public void onInitializationFailure(PlayerHost host, ErrorDescription errorDescription) {
                initRequested = false;
                handler.post(() -> notifyFailed(errorDescription));
            }

            private void notifyFailed(ErrorDescription error) {
                for (InitializationListener listener : listeners) {
                    listener.onInitializationFailure(VdoPlayerSupportFragment.this, error);
                }
                listeners.clear();
            }

            private void notifySucceeded(VdoPlayer player, boolean wasRestored) {
                // While the view is packed up, as onStop leaves it, success is only logged and the
                // listeners stay registered.
                if (playerView.isPackedUpWithPlayer()) { // playerView here is of this fragment
                    VdoUtils.logDebug("VdoPlayerSupportFragmnt", "packed up");
                } else {
                    for (InitializationListener listener : listeners) {
                        listener.onInitializationSuccess(VdoPlayerSupportFragment.this, player, wasRestored);
                    }
                }
            }

            @Override
            public void onDeInitializationSuccess() {
                // De-initialization also cancels any outstanding request before listeners are told
                // and removed.
                initRequested = false;
                handler.post(() -> notifyDeInitialized());
            }

            private void notifyDeInitialized() {
                for (InitializationListener listener : listeners) {
                    listener.onDeInitializationSuccess();
                }
                listeners.clear();
            }
        };

        playbackEventListener = new VdoPlayer.PlaybackEventListener() {
            @Override
            public void onLoading(VdoInitParams vdoInitParams) {
            }

            @Override
            public void onLoaded(VdoInitParams vdoInitParams) {
            }

            @Override
            public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription error) {
            }

            @Override
            public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
            }

            @Override
            public void onPlaybackSpeedChanged(float speed) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onBufferUpdate(long bufferTimeMs) {
            }

            @Override
            public void onProgress(long positionMs) {
            }

            @Override
            public void onSeekTo(long milliSec) {
            }

            @Override
            public void onError(VdoInitParams vdoInitParams, ErrorDescription error) {
                // The view is packed up only when the fragment has an activity and the network
                // reports no connection; all other errors are ignored here.
                if (getActivity() != null && !Network.instance.isAvailable()) {
                    playerView.packUp();
                }
            }

            @Override
            public void onMediaEnded(VdoInitParams vdoInitParams) {
            }

            @Override
            public void onMetaDataLoaded(PlayerOption playerOption) {
                // Audio-only media gets album art chosen in this order: the poster file of a local
                // download, then the last entry of the poster list. Video media turns album art
                // off.
                if (playerOption.getAudioOnly()) {
                    DownloadStatus downloadStatus = null;
                    DownloadTracker tracker = CaptionUtils.getDownloadTracker(requireContext());
                    // An IOException from the download lookup is logged and treated as no
                    // download, so the remote poster is used instead.
                    try {
                        if (playerOption.getMediaId() != null) {
                            Download download = tracker.getDownload(playerOption.getMediaId());
                            if (download != null) {
                                downloadStatus = DownloadStatus.getDownloadStatus(download);
                            }
                        }
                    } catch (IOException e) {
                        VdoUtils.logError("VdoPlayerSupportFragmnt", Log.getStackTraceString(e));
                    }
                    // A download record without a poster path also falls through to the remote
                    // posters.
                    if (downloadStatus != null && downloadStatus.poster != null) {
                        File localAsset = new File(downloadStatus.poster);
                        playerView.setAlbumArt(null, Uri.fromFile(localAsset));
                    } else if (!playerOption.getPosters().isEmpty()) {
                        // The last poster is used; for a list of three, the entry at index 2 is
                        // loaded by URL. An empty list leaves the album art untouched.
                        int size = playerOption.getPosters().size();
                        Posters posters = playerOption.getPosters().get(size - 1);
                        playerView.setAlbumArt(posters.getUrl(), null);
                    }
                } else {
                    playerView.disableAlbumArt();
                }
            }
        };
    }

    @Override
    public void addInitializationListener(InitializationListener initializationListener) {
        // This needs onCreate to have completed, since apiUsage is only set there in this class.
        apiUsage.logCaller();
        // Add the listener to the set of listeners.
        if (initializationListener != null) {
            listeners.add(initializationListener);
        }
    }

    @Override
    public VdoPlayer getPlayer() throws PlayerHostNotReadyException {
        apiUsage.logCaller();
        if (playerView != null) {
            return playerView.getPlayer();
        }
        throw new PlayerHostNotReadyException();
    }

    public int getResizeMode() {
        apiUsage.logCaller();
        return resizeMode;
    }

    @Deprecated
    public int getVideoStretchMode() {
        apiUsage.logCaller();
        return videoStretchMode;
    }

    /**
     * Example: called before attachment at t=0, the retry fires at t=1500 ms. If the fragment is
     * attached by then, the view is initialized; otherwise listeners get error 6110 and are
     * cleared. An onStop in between cancels the retry.
     */
    @Override
    public void initialize(InitializationListener listener) {
        apiUsage.logCaller();
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "initialize");
        addInitializationListener(listener);

        // mark init as requested
        initRequested = true;

        if (getActivity() == null) {
            // init request cannot be forwarded now - posting a retry after some time
            VdoUtils.logInfo("VdoPlayerSupportFragmnt", "not attached yet");
            handler.postDelayed(retryInitRunnable, 1500 /*ms*/);
        } else {
            initPlayback();
        }
    }

    /**
     * Both the immediate and the retried path call this. It never reposts, so a deferred request
     * is retried at most once.
     */
    private void initPlayback() {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "init2");
        if (initRequested) {
            if (getActivity() == null) {
                VdoUtils.logInfo("VdoPlayerSupportFragmnt", "not attached to any host");
                initRequested = false;
                // The message comes from ErrorMessages and is delivered later on the handler, not
                // during this call.
                postInitError(6110);
                return;
            }

            VdoUtils.logInfo("VdoPlayerSupportFragmnt", "init new playback");
            reinitialize();
        }
    }

    /**
     * Skipped if onStop has run since the retry was posted.
     */
    private void retryInitialize() {
        if (!stopped) {
            initPlayback();
        }
    }

    /**
     * Both conditions are checked again because state may change between scheduling and running.
     * playerView must already exist from onCreateView.
     */
    private void reinitialize() {
        if (!initRequested || getActivity() == null) {
            return;
        }

        VdoUtils.logDebug("VdoPlayerSupportFragmnt", "rinit");
        playerView.initialize(initListener);
    }

    private void postInitError(int errorCode) {
        String errorMsg = ErrorMessages.getErrorMessage(errorCode);
        this.handler.post(() -> notifyInitFailure(errorCode, errorMsg));
    }

    /**
     * Builds the same ErrorDescription for every listener, with -1 as its third value, then
     * empties the set just as relayed failures do.
     */
    private void notifyInitFailure(int code, String msg) {
        for (InitializationListener listener : listeners) {
            listener.onInitializationFailure(this,
                    new ErrorDescription(code, msg,
                            -1));
        }
        listeners.clear();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onActivityCreated");
        super.onActivityCreated(bundle);
    }

    @Override
    public void onAttach(Context context) {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onAttach called");
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", String.format(
                Locale.US, "fragment onCreate called with %s state",
                (savedInstanceState != null) ? "SAVED" : "NULL"));

        // Without a host there is no context for requireContext, so all the setup below is
        // skipped.
        if (!isAdded() && getActivity() == null) {
            return;
        }
        // Usage logging and network watching start before super.onCreate. The later setup calls
        // take the application context rather than the fragment's.
        apiUsage = ApiUsageSyncScheduler.getInstance(requireContext());
        NetworkWatcher.start(requireContext());
        super.onCreate(savedInstanceState);

        StartupTasks.run();
        IntegritySetup.setUp(requireContext().getApplicationContext());
        VdoCrashlytics.initialize(requireContext().getApplicationContext());
        IntegrityMonitor.getInstance().attach(requireContext().getApplicationContext());
        // The saved bundle is only tested and logged; no state is read from it.
        if (savedInstanceState != null && savedInstanceState.getBundle(
                "VdoPlayer.PlayerHost.Player_State") != null) {
            try {
                VdoUtils.logInfo("VdoPlayerSupportFragmnt", "obtained retained state");
            } catch (Exception e) {
                VdoUtils.logInfo("VdoPlayerSupportFragmnt", "Error retrieving retained state: " + Log.getStackTraceString(e));
            }
        }

        // The fragment is not retained across configuration changes, so each change rebuilds the
        // fragment, its handler and its view.
        setRetainInstance(false);

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onCreateView called");
        stopped = false;
        Activity activity = getActivity();
        // A fresh view is built each time and configured from the stored aspect ratio, stretch
        // mode and resize mode, so setter calls made earlier still apply.
        playerView = new VdoPlayerView(activity);
        playerView.setAspectRatio(aspectRatio);
        playerView.setVideoStretchMode(videoStretchMode);
        playerView.setResizeMode(resizeMode);
        return playerView;
    }

    @Override
    public void onDestroy() {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onDetached called");
        super.onDetach();
        // Without a context the saved mode cannot be read and nothing happens. Otherwise only
        // DEFAULT, compared by enum name, releases the player; the two CONTINUE modes keep it
        // alive after detach.
        if (getContext() == null) {
            return;
        }
        String playbackMode = PlaybackSettings.getVdoPlayingPlaybackMode(requireContext());
        if (playbackMode.equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
            stopPlayer();
        }
    }

    @Override
    public void onPause() {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onResume");
        super.onResume();
        // Resumes only a view that is packed up and whose player is not ready; any other view is
        // left untouched.
        if (playerView != null &&
                !playerView.isPlayerReady() &&
                playerView.isPackedUpWithPlayer()) {
            VdoUtils.logDebug("VdoPlayerSupportFragmnt", "restore pv");
            resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onStart");
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onStop");
        super.onStop();
        // The flags are set and the retry removed before the view is touched, so no pending
        // request can start a player after stop. The playback state is captured before packUp so
        // that restore can hand it back later.
        stopped = true;
        initRequested = false;
        handler.removeCallbacks(retryInitRunnable);

        if (playerView != null) {
            lastPlaybackState = playerView.getLastPlaybackState();
            playerView.packUp();
        } else {
            lastPlaybackState = null;
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        VdoUtils.logInfo("VdoPlayerSupportFragmnt", "fragment onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void removeInitializationListener(InitializationListener initializationListener) {
        apiUsage.logCaller();
        // Remove the listener from the set of listeners.
        if (initializationListener != null) {
            listeners.remove(initializationListener);
        }
    }

    /**
     * Hands the state captured in the last onStop back to the view; that state is null if no view
     * existed then. Like resume and stopPlayer, this needs a view.
     */
    public void restore() {
        playerView.restore(lastPlaybackState);
    }

    public void resume() {
        playerView.resume();
    }

    public void setAspectRatio(float aspectRatio) {
        apiUsage.logCaller();
        // Zero, negative and unchanged values are rejected. For example, 4f/3f replaces 16:9 and
        // reaches a live view, while -1f is ignored.
        if (this.aspectRatio != aspectRatio && aspectRatio > 0f) {
            this.aspectRatio = aspectRatio;

            if (playerView != null) {
                playerView.setAspectRatio(aspectRatio);
            }
        }
    }

    public void setResizeMode(int resizeMode) {
        apiUsage.logCaller();
        // Only a changed value is forwarded to the view. The stored value is also applied to each
        // view created later in onCreateView.
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            if (playerView != null) {
                playerView.setResizeMode(resizeMode);
            }
        }
    }

    @Deprecated
    public void setVideoStretchMode(int mode) {
        apiUsage.logCaller();
        if (this.videoStretchMode == mode) {
            // no change - do nothing
            return;
        }
        // An unchanged mode returns early, and values other than 1 or 2 only log a warning and
        // keep the current mode.
        if (mode != 1 && mode != 2) {
            Log.w("VdoPlayerSupportFragmnt", "Invalid video stretch mode : " + mode);
        } else {
            this.videoStretchMode = mode;
            if (playerView != null) {
                playerView.setVideoStretchMode(videoStretchMode);
            }
        }
    }

    /**
     * Releases the player regardless of playback mode; onDetach calls this only in DEFAULT mode.
     */
    public void stopPlayer() {
        playerView.releasePlayer();
    }
}
