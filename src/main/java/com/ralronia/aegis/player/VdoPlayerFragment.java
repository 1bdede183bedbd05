/*
 * Hosts a VdoPlayerView inside a platform Fragment and relays the view's initialization results to
 * registered listeners. initialize marks a request and forwards it to the view at once. When the
 * fragment has no activity yet, it retries once after 1500 ms instead. The view reports back
 * through a private listener whose callbacks are re-posted on a main-looper Handler before they
 * reach the shared listener set. onStop clears the request flags, cancels the retry and packs the
 * view up, and onResume later resumes a packed-up view.
 */
package com.ralronia.aegis.player;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.aegis.media.ErrorDescription;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * VdoPlayer fragment to display VdoPlayer content.
 */
@Deprecated
public final class VdoPlayerFragment extends Fragment implements PlayerHost {
    /**
     * Listeners waiting on the next initialization outcome. The copy-on-write set ignores
     * duplicates and iterates over a snapshot, so a listener may remove itself from inside a
     * callback. Failure and de-initialization empty the set, while success leaves it intact.
     */
    private final CopyOnWriteArraySet<InitializationListener> listeners = new
            CopyOnWriteArraySet<>();
    /**
     * Defaults to 16:9 (about 1.778) and is pushed into every view that onCreateView builds, so a
     * value set before the view exists still takes effect.
     */
    private float aspectRatio = 16f / 9f;
    /**
     * setVideoStretchMode accepts only 1 and 2, and the value is copied into each new view, just
     * like the aspect ratio.
     */
    private int videoStretchMode = 1;
    /**
     * True from initialize until an outcome arrives or onStop runs. initPlayback and reinitialize
     * do nothing while it is false, which is how a stopped fragment drops a pending request.
     */
    private boolean initRequested = false;
    /**
     * Set by onStop and cleared by onStart and onCreateView; a delayed retry that fires while it
     * is true is skipped.
     */
    private boolean stopped = false;
    private final Runnable retryInitRunnable;
    private final VdoPlayerFragment.InitializationListener initListener;
    private VdoPlayerView playerView;
    private PlaybackState lastPlaybackState;
    /**
     * Created in onCreate on the main looper. initialize, postInitError and the initListener
     * callbacks all post through it, so they need onCreate to have run.
     */
    private Handler handler;
    private ApiUsageSyncScheduler apiUsage;

    public VdoPlayerFragment() {
        retryInitRunnable = () -> retryInitialize();
        initListener = new VdoPlayerFragment.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean wasRestored) {
                initRequested = false;
                // Posting moves delivery to the main thread, whatever thread the view reports
                // from.
                handler.post(() -> notifySucceeded(player));
            }

            @Override
            public void onInitializationFailure(PlayerHost host, ErrorDescription errorDescription) {
                initRequested = false;
                handler.post(() -> notifyFailed(errorDescription));
            }

            @Override
            public void onDeInitializationSuccess() {
                handler.post(() -> notifyDeInitialized());
            }

            private void notifyFailed(ErrorDescription error) {
                for (VdoPlayerFragment.InitializationListener listener : listeners) {
                    listener.onInitializationFailure(VdoPlayerFragment.this, error);
                }
                listeners.clear();
            }

            private void notifySucceeded(VdoPlayer player) {
                // onStop packs the view up. While it is packed up, success is only logged and not
                // delivered, and the listeners stay registered.
                if (playerView.isPackedUpWithPlayer()) {
                    VdoUtils.logDebug("VdoPlayerFragment", "packed up");
                } else {
                    for (VdoPlayerFragment.InitializationListener listener : listeners) {
                        listener.onInitializationSuccess(VdoPlayerFragment.this, player, false);
                    }
                }
            }

            private void notifyDeInitialized() {
                for (VdoPlayerFragment.InitializationListener listener : listeners) {
                    listener.onDeInitializationSuccess();
                }
                listeners.clear();
            }
        };
    }

    @Override
    public void addInitializationListener(InitializationListener initializationListener) {
        // This needs onAttach to have run, since apiUsage is only set there.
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

    public int getVideoStretchMode() {
        apiUsage.logCaller();
        return videoStretchMode;
    }

    /**
     * Example: called before attachment at t=0, the retry runs at t=1500 ms. If the fragment is
     * attached by then, the view is initialized; otherwise listeners receive error 6110 and are
     * cleared.
     */
    @Override
    public void initialize(InitializationListener listener) {
        apiUsage.logCaller();
        VdoUtils.logInfo("VdoPlayerFragment", "initialize");
        addInitializationListener(listener);

        // mark init as requested
        initRequested = true;

        if (getActivity() == null) {
            // init request cannot be forwarded now - posting a retry after some time
            VdoUtils.logInfo("VdoPlayerFragment", "not attached yet");
            handler.postDelayed(retryInitRunnable, 1500 /*ms*/);
        } else {
            initPlayback();
        }
    }

    /**
     * The immediate path and the retry both call this. It never reposts, so a deferred request
     * gets at most one retry before it fails.
     */
    private void initPlayback() {
        VdoUtils.logInfo("VdoPlayerFragment", "init2");
        if (initRequested) {
            if (getActivity() == null) {
                VdoUtils.logInfo("VdoPlayerFragment", "not attached to any host");
                initRequested = false;
                // The message text comes from ErrorMessages, and the failure is delivered later on
                // the handler, not during this call.
                postInitError(6110);
                return;
            }

            VdoUtils.logInfo("VdoPlayerFragment", "init new playback");
            reinitialize();
        }
    }

    private void retryInitialize() {
        if (!stopped) {
            initPlayback();
        }
    }

    /**
     * Both conditions are checked again because state can change between scheduling and running.
     * This relies on onCreateView having created playerView.
     */
    private void reinitialize() {
        if (!initRequested || getActivity() == null) {
            return;
        }

        VdoUtils.logDebug("VdoPlayerFragment", "rinit");
        playerView.initialize(initListener);
    }

    private void postInitError(int errorCode) {
        String errorMsg = ErrorMessages.getErrorMessage(errorCode);
        this.handler.post(() -> notifyInitFailure(errorCode, errorMsg));
    }

    private void notifyInitFailure(int code, String msg) {
        for (VdoPlayerFragment.InitializationListener listener : listeners) {
            listener.onInitializationFailure(this,
                    new ErrorDescription(code, msg,
                            -1));
        }
        listeners.clear();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onActivityCreated");
        super.onActivityCreated(bundle);
    }

    @Override
    public void onAttach(Context context) {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onAttach called");
        apiUsage = ApiUsageSyncScheduler.getInstance(context);
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        VdoUtils.logInfo("VdoPlayerFragment", String.format(
                Locale.US, "fragment onCreate called with %s state",
                (savedInstanceState != null) ? "SAVED" : "NULL"));
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.getBundle(
                "VdoPlayer.PlayerHost.Player_State") != null) {
            try {
                VdoUtils.logInfo("VdoPlayerFragment", "obtained retained state");
            } catch (Exception e) {
                VdoUtils.logInfo("VdoPlayerFragment", "Error retrieving retained state: " + Log.getStackTraceString(e));
            }
        }

        // The instance is not retained across configuration changes, so a new fragment, handler
        // and view are created each time.
        setRetainInstance(false);

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onCreateView called");
        stopped = false;
        Activity activity = getActivity();
        // A new view is built on each call. The stored aspect ratio and stretch mode are applied
        // before it is returned, so earlier setter calls survive view recreation.
        playerView = new VdoPlayerView(activity);
        playerView.setAspectRatio(aspectRatio);
        playerView.setVideoStretchMode(videoStretchMode);
        return playerView;
    }

    @Override
    public void onDestroy() {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onDetached called");
        super.onDetach();
    }

    @Override
    public void onPause() {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onResume");
        super.onResume();
        // Resumes only a view that is packed up and whose player is not ready; any other view is
        // left alone.
        if (playerView != null &&
                !playerView.isPlayerReady() &&
                playerView.isPackedUpWithPlayer()) {
            VdoUtils.logDebug("VdoPlayerFragment", "restore pv");
            playerView.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onStart");
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onStop");
        super.onStop();
        // stopped and initRequested are set before the retry callback is removed, so neither a
        // retry nor a late reinitialize can start a player. The playback state is read before
        // packUp runs.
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
        VdoUtils.logInfo("VdoPlayerFragment", "fragment onViewStateRestored");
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

    public void setAspectRatio(float aspectRatio) {
        apiUsage.logCaller();
        // Zero, negative and unchanged values are rejected. For example, 4f/3f replaces the 16:9
        // default and is forwarded to a live view, while 0f is ignored.
        if (this.aspectRatio != aspectRatio && aspectRatio > 0f) {
            this.aspectRatio = aspectRatio;

            if (playerView != null) {
                playerView.setAspectRatio(aspectRatio);
            }
        }
    }

    public void setVideoStretchMode(int mode) {
        apiUsage.logCaller();
        if (this.videoStretchMode == mode) {
            // no change - do nothing
            return;
        }
        // Any value other than 1 or 2 is logged as a warning and leaves the current mode in place.
        if (mode != 1 && mode != 2) {
            Log.w("VdoPlayerFragment", "Invalid video stretch mode : " + mode);
        } else {
            this.videoStretchMode = mode;
            if (playerView != null) {
                playerView.setVideoStretchMode(videoStretchMode);
            }
        }
    }
}
