/*
 * Hosts a video player child fragment with its own control view and adds fullscreen handling,
 * picture-in-picture, cast hand-off, offline saving and audio focus on top of it. An instance
 * initializer builds every listener up front. onViewCreated wires the views, onStart/onStop and
 * onResume/onPause attach and release the download, PiP and cast listeners, and initialize()
 * starts the child player, whose callbacks then bind the control view. The params received in
 * onLoaded (token, playbackInfo, initParams) feed the save-offline dialog, the saved-state bundle
 * and the hand-off between local and cast players in switchPlayer. The showControls flag, set from
 * XML attributes or fragment arguments, gates most of this; without it the fragment mainly resizes
 * the player when the orientation changes.
 */
package com.ralronia.aegis.ui.view;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.CastSessionAvailabilityListener;
import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.core.analytics.Session;
import com.ralronia.aegis.core.analytics.SessionManager;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.network.NetworkLiveData;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.playback2.AudioFocusManager;
import com.ralronia.aegis.core.playback2.ItemActionListener;
import com.ralronia.aegis.core.playback2.MenuListener;
import com.ralronia.aegis.core.playback2.OptionSelectorDialog;
import com.ralronia.aegis.core.playback2.PlayerGestureDetector;
import com.ralronia.aegis.core.playback2.SavedMediaSheet;
import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.ui.view.internal.OptionsBottomSheet;
import com.ralronia.aegis.ui.view.internal.VdoControlViewBase;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

/**
 * A drop-in fragment that features a ready-to-use player with controls. This class manages
 * the display of the player and controls along with supplementary functions that allow
 * saving videos for offline playback or manage fullscreen mode, stretch mode etc.
 */
public class VdoPlayerUIFragment extends Fragment implements CastSessionAvailabilityListener {
  private final String logTag = "VdoPlayerUIFragment";
  /**
   * Shared click handler for the save-offline button. showSaveOfflineButton attaches it and
   * showSavedOfflineButton removes it, so the button responds only in the unsaved state.
   */
  private final View.OnClickListener saveOfflineClickListener;
  /**
   * Created lazily in onCreate or setShowControls. onStart, onStop, initialize and the public
   * setters call logCaller on it without a null check, so it must exist before they run.
   */
  private ApiUsageSyncScheduler apiUsage;

  /**
   * Listener passed to the save offline dialog.
   * */
  public interface OnSaveOfflineListener {
    /**
     * Passed to OptionSelectorDialog together with the V2 listener; this fragment does not call it
     * itself.
     */
    String retrievePersistableOtp(String tokenString);
  }

  /**
   * Listener passed to the save offline dialog.
   * */
  public interface OnSaveOfflineListenerV2 {
    String retrievePersistableToken(String tokenString);
  }


  /**
   * Gesture overlay views handed to PlayerGestureDetector; they are looked up and hidden in
   * onViewCreated only when showControls is set.
   */
  private RelativeLayout rlFastForward;
  private TextView tvRight;
  private TextView tvLeft;
  /**
   * Last known orientation, refreshed in onViewCreated and onConfigurationChanged and read by
   * onPictureInPictureModeChanged and the deprecated onBackPressed.
   */
  private int currentOrientation;
  /**
   * Analytics session opened in onLoaded once a video id is known; until then logAnalyticsEvent
   * drops every event.
   */
  private Session eventTracker = null;
  /**
   * The view that moves between rlVideo (inline) and fullScreenContainer (fullscreen);
   * moveToInline looks it up again by id inside the container.
   */
  private RelativeLayout playerContainer;
  /**
   * Requested orientation captured in onViewCreated and restored by setFullScreen(false).
   */
  private int originalOrientation;
  private RelativeLayout rlVideo;
  /**
   * Set when entering PiP moves the player into the fullscreen container; handleOrientation
   * consumes it once, in a non-landscape orientation, to restore the layout.
   */
  private boolean pendingRestore = false;
  /**
   * Registered with the download manager in onStart and removed in onStop.
   */
  private final VdoDownloadManager.EventListener downloadEventListener;
  /**
   * Starts true, so onViewStateRestored shows the saved icon until fetchOfflineStatus or a
   * download event flips it; updateOfflineButtonFromQuery skips its update while this is true.
   */
  private volatile boolean savedOffline = true;
  /**
   * Filled in onLoaded or restored from the saved-state bundle, passed to the save-offline and
   * feedback dialogs, and written back in onSaveInstanceState.
   */
  private volatile String otp;
  private volatile String playbackInfo;
  private volatile String customPlayerId;
  private VdoPlayerSupportFragment playerFragment;
  private VdoPlayerControlView controlView;
  private CastConnectView castConnectView;
  /**
   * Params of the last loaded media. switchPlayer rebuilds it with the outgoing player's position
   * and autoplay flag so the next player resumes where the previous one stopped.
   */
  private VdoInitParams initParams = null;
  private OnSaveOfflineListenerV2 onSaveOfflineListenerV2 = null;
  private OnSaveOfflineListener onSaveOfflineListener = null;
  private boolean playWhenReady = false;
  private boolean fullScreen = false;
  /**
   * Last state logged by setFullScreen. Starting empty lets the first call through, and a repeat
   * call with the same state is ignored.
   */
  private String fullScreenState = "";
  private FullScreenActionListener fullScreenActionListener;
  /**
   * Black, full-size layout attached to android.R.id.content while in fullscreen; created lazily
   * by setFullScreen or onPictureInPictureModeChanged.
   */
  LinearLayout fullScreenContainer;
  /**
   * Layout params of the child player's view at creation, used as a fallback when no explicit
   * orientation applies.
   */
  private ViewGroup.LayoutParams originalLayoutParams;
  private VdoPlayer localPlayer;
  private CastVdoPlayer castPlayer;
  /**
   * Whichever of localPlayer or castPlayer is driving playback; set by switchPlayer and by
   * onLoaded when a cast session already exists.
   */
  private VdoPlayer currentPlayer;
  /**
   * Read from an XML attribute; when false, the back callback forwards every press straight to the
   * activity.
   */
  private boolean handleBackPress = true;
  private boolean showControls = true; // field to determine if controls should be allowed or not.
  private boolean portraitAspect = false;
  /**
   * Set after a failed initialization or a de-initialization and cleared on success; the gesture
   * callbacks return early while it is set.
   */
  private boolean deInitialized = false;
  private AudioFocusManager audioFocusHelper;
  /**
   * The about or feedback dialog last opened from the player menu, kept so that dismissDialogs can
   * close it when PiP starts.
   */
  private Dialog activeDialog = null;
  /**
   * Set only when PlayerUtils reports cast support; each use checks both the reference and its
   * referent for null.
   */
  private WeakReference castContextRef;

  /**
   * @hide
   */
  public VdoPlayerUIFragment() {
  }

  /**
   * Applies the back callback's first two cases without forwarding anything to the activity. On a
   * TV it hides visible controls; elsewhere it leaves fullscreen when the container is absent or
   * shown. In every other case it does nothing.
   */
  public void setBackPressCalled() {
    if (isTelevision() && controlView.controllerVisible()) {
      controlView.hide();
    } else if (!isTelevision() && fullScreen) {
      if (fullScreenContainer == null || fullScreenContainer.getVisibility() == View.VISIBLE) {
        setFullScreen(false);
        controlView.setFullscreenState(false);
      }
    }
  }

  /**
   * Registered against the view lifecycle in onViewCreated. On a TV with visible controls it hides
   * them. Otherwise, when this fragment handles back on a non-TV device, a press first exits
   * fullscreen and only a later press reaches the activity.
   */
  OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
    @Override public void handleOnBackPressed() {
      if (isTelevision() && controlView.controllerVisible()) {
        controlView.hide();
      } else {
        if (handleBackPress && !isTelevision()) {
          if (fullScreen && (fullScreenContainer == null || fullScreenContainer.getVisibility() == View.VISIBLE)) {
            setFullScreen(false);
            controlView.setFullscreenState(false);
          } else {
            // The callback is disabled while the activity's back handling runs, so the
            // dispatcher skips this callback instead of re-entering it.
            setEnabled(false);
            requireActivity().onBackPressed();
            setEnabled(true);
          }
        } else {
          // Back handling turned off by attribute, or a TV with hidden controls: the press goes
          // straight to the activity, using the same disable and re-enable pattern.
          setEnabled(false);
          requireActivity().onBackPressed();
          setEnabled(true);
        }
      }
    }
  };

  {
    // Every listener is built here, so the final fields are assigned before any lifecycle method
    // runs. Several of them read controlView, localPlayer or initParams, which are filled later,
    // so they assume the view and player exist when they fire.
    saveOfflineClickListener = (view) -> onSaveOfflineClicked(view);
    onDownloadOptionsSelectedListener = (downloadOptions, selectedStreams, saveOffline) ->
            onDownloadOptionsSelected(downloadOptions, selectedStreams, saveOffline);
    downloadEventListener = new VdoDownloadManager.EventListener() {
      // Media id resolved in onQueued. The other callbacks react only after a queue event has set
      // it and the event's id matches it.
      String savedMediaId = null;

      @Override
      public void onQueued(final String mediaId, DownloadStatus downloadStatus) {
        // Prefers the id decoded from playbackInfo and falls back to initParams.mediaId. A decode
        // failure or a null initParams is only logged and leaves the previous value in place.
        try {
          if (playbackInfo != null) {
            savedMediaId = VdoUtils.decodeVideoId(playbackInfo);
          } else {
            savedMediaId = initParams.mediaId;
          }
        } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException
                | JSONException exception) {
          VdoUtils.logInfo(logTag, Log.getStackTraceString(exception));
        }
        // The toast appears only for this fragment's own media, not for other downloads in the
        // shared manager.
        if (savedMediaId != null && savedMediaId.equals(mediaId)) {
          Toast toast = Toast.makeText(requireContext(), "Saving offline...",
                  Toast.LENGTH_SHORT);
          toast.show();
        }
      }

      @Override
      public void onChanged(String mediaId, DownloadStatus downloadStatus) {
        // A status value of 5 for this media also switches to the saved icon, as onCompleted does.
        if (savedMediaId != null && savedMediaId.equals(mediaId) && downloadStatus.status == 5) {
          showSavedOfflineButton();
        }
      }

      @Override
      public void onCompleted(String mediaId, DownloadStatus downloadStatus) {
        if (savedMediaId != null && savedMediaId.equals(mediaId)) {
          showSavedOfflineButton();
        }
      }

      @Override
      public void onFailed(String mediaId, DownloadStatus downloadStatus) {
        if (savedMediaId != null && savedMediaId.equals(mediaId)) {
          // A failed or deleted download brings back the clickable save button so the user can try
          // again.
          showSaveOfflineButton();
        }
      }

      @Override
      public void onDeleted(String mediaId) {
        if (savedMediaId != null && savedMediaId.equals(mediaId)) {
          showSaveOfflineButton();
        }
      }
    } ;
    menuListener = new MenuListener() {
      @Override public void onSavedMediaRequested() {
        // Requires localPlayer to be set; the sheet receives the id of the media now playing under
        // the key current_playing_media_id.
        String playedMediaId = localPlayer.getCurrentMedia().mediaId;
        Bundle bundle = new Bundle();
        bundle.putString("current_playing_media_id", playedMediaId);
        SavedMediaSheet savedMediaSheet = new SavedMediaSheet();
        savedMediaSheet.setArguments(bundle);
        savedMediaSheet.show(getChildFragmentManager(),
            SavedMediaSheet.class.getName());
      }

      @Override public void onOptionsRequested(int optionsType, String title,
          List<Object> optionsList) {
        // The option list is copied into an ArrayList for the sheet, and any selection comes back
        // through optionSelectionListener.
        OptionsBottomSheet fragment = OptionsBottomSheet.Companion.newInstance(optionsType,
            title,
            new ArrayList<>(optionsList));

        fragment.setActionCallback(optionSelectionListener);
        // The tag must match the one dismissDialogs searches for, or the sheet stays open in PiP.
        fragment.show(getChildFragmentManager(), OptionsBottomSheet.class.getName());
      }
    };

    optionSelectionListener = new ItemActionListener() {
      @Override public void onItemAction(Object data, int position, Integer type) {
        // Selections are ignored until a local player exists.
        if (localPlayer != null) {
          // 1: speed, 3: quality, 2: chapter, 4: player menu
          if (1 == type.intValue()) {
            // The control view maps the selected position to a speed value.
            float selectedSpeed = controlView.getSpeed(position);
            localPlayer.setPlaybackSpeed(selectedSpeed);
          } else if (3 == type.intValue() && data instanceof VdoControlViewBase.TrackOption) {
            final Track optionValue = ((VdoControlViewBase.TrackOption) data).getTrack();
            localPlayer.setSelectedTracks(new Track[]{optionValue});
          } else if (2 == type.intValue() && data instanceof Chapter) {
            final Chapter optionValue = (Chapter) data;
            // The chapter start time is a string of seconds; for example "90" becomes a seek to
            // 90000 ms. A non-numeric value throws NumberFormatException.
            localPlayer.seekTo(Integer.parseInt(optionValue.getStartTime()) * 1000L);
          } else if (4 == type.intValue() && data instanceof String) {
            String selectedOption = data.toString();
            // Branches are tested in order, and the first literal that contains the selected
            // string wins, so the order of these checks matters.
            if ("captions".contains(selectedOption)) {
              controlView.openCaptionMenu();
            } else if ("aboutPlayer".contains(selectedOption)) {
              // Kept in activeDialog so entering PiP can dismiss it.
              activeDialog = PlayerUtils.INSTANCE.showAboutDialog(requireContext());
            } else if ("speed".contains(selectedOption)) {
              controlView.openSpeedControl();
            } else if ("quality".contains(selectedOption)) {
              controlView.openVideoMenu();
            } else if ("chapters".contains(selectedOption)) {
              controlView.openChapterMenu();
            } else if ("clearOfflineVideos".contains(selectedOption)) {
              controlView.openClearStorageBottomSheetFragment();
            } else if ("feedback".contains(selectedOption)) {
              activeDialog = PlayerUtils.INSTANCE.showFeedbackDialog(requireContext(), otp, playbackInfo);
            } else if ("captionSearch".contains(selectedOption)) {
              controlView.openSubtitleSearchDialog();
            } else if ("saveOffline".contains(selectedOption)) {
              showSaveOfflineDialog(otp, playbackInfo, customPlayerId);
            }
          }
        }
      }

    };
    // Handed to the control view in onInitializationSuccess.
    pipRequestListener = new FragmentControlListener(this);
    // Added to the activity in onStart and removed in onStop.
    pipModeListener = info -> {
      onPictureInPictureChanged(info);
    };
    // Set on the window's decor view in onViewCreated.
    systemUiListener = (visibility) -> onSystemUiVisibilityChange(visibility);
    castSessionListener = new CastStateListener() {
      @Override public void onCastStateChanged(int state) {
        // Forwards each cast state change so the control view can update its media-route button.
        controlView.setMRButtonIfDeviceInNetwork(state);
      }
    };
    playbackEventHandler = new VdoPlayer.PlaybackEventListener() {
      @Override
      public void onLoading(VdoInitParams params) {
        Log.i(logTag, "onLoading");
      }

      @Override
      public void onLoaded(VdoInitParams params) {
        // Caches the load params for saving offline, casting and the saved-state bundle, then
        // starts the offline lookup that sets the save button.
        initParams = params;
        otp = params.token;
        playbackInfo = params.playbackInfo;
        customPlayerId = params.customPlayerId;
        fetchOfflineStatus(params);
        Log.i(logTag, "onLoaded");
        // An empty or missing mediaId falls back to the id decoded from playbackInfo. If decoding
        // fails, videoId stays null and no analytics session is opened.
        String videoId = params.mediaId == null || params.mediaId.isEmpty() ? null : params.mediaId;
        try {
          if (videoId == null) {
            videoId = VdoUtils.decodeVideoId(playbackInfo);
          }
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException exception) {
          // do nothing
        }
        if (videoId != null) {
          eventTracker = SessionManager.getInstance().getSession(videoId, params.offlinePlayback);
        }

        // When a cast session already exists, local playback is paused and the cast player takes
        // over with these params.
        if (castContextRef != null && castContextRef.get() != null
                && ((CastContext) castContextRef.get()).getSessionManager().getCurrentCastSession() != null) {
          localPlayer.setPlayWhenReady(false);
          if (castPlayer != null) {
            castConnectView.updateView(true, playbackInfo, castPlayer.getTitle());
            currentPlayer = castPlayer;
            castPlayer.joinSession(params);
          }
        }
        // The usingPlayerUI event is recorded only when the built-in controls are in use.
        if (showControls) {
          logAnalyticsEvent("usingPlayerUI");
        }
      }

      @Override
      public void onError(VdoInitParams params, ErrorDescription errorDescription) {
        Log.e(logTag, "onError code " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
      }

      @Override
      public void onLoadError(VdoInitParams params, ErrorDescription errorDescription) {
        Log.e(logTag, "onLoadError code: " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
      }

      @Override
      public void onMediaEnded(VdoInitParams params) {
        Log.i(logTag, "onMediaEnded");
      }

      @Override
      public void onMetaDataLoaded(PlayerOption option) {
      }

      @Override
      public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
        Log.i(logTag, "onTracksChanged");
        // log available video tracks
        StringBuilder availableVideoTracks = new StringBuilder("available video bitrates: ");
        // Bitrates are logged in kbps through integer division; for example 1500000 becomes 1500.
        for (Track track : availableTracks) {
          if (track.type == Track.TYPE_VIDEO) {
            availableVideoTracks.append(track.bitrate / 1000);
            availableVideoTracks.append(" kbps, ");
          }
        }
        Log.i(logTag, availableVideoTracks.toString());
        // log selected video tracks
        StringBuilder selectedVideoTracksString = new StringBuilder("selected video bitrate: ");
        for (Track track : selectedTracks) {
          if (track.type == Track.TYPE_VIDEO) {
            selectedVideoTracksString.append(track.bitrate / 1000);
            selectedVideoTracksString.append(" kbps");
          }
        }
        Log.i(logTag, selectedVideoTracksString.toString());
      }

      @Override
      public void onPlaybackSpeedChanged(float playbackSpeedMultiplier) {
        Log.i(logTag, "onPlaybackSpeedChanged " + playbackSpeedMultiplier);
      }

      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Focus is requested whenever playback should run in an active state (not idle or ended).
        // A refusal or a missing helper is only logged and does not pause playback.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playWhenReady) {
          if (audioFocusHelper == null || !audioFocusHelper.requestFocus()) {
            Log.i(logTag, "Audio focus not granted");
          }
        } else if (playbackState == Player.STATE_ENDED && audioFocusHelper != null) {
          audioFocusHelper.abandonFocus();
        }
        // Records the latest play intent, which switchPlayer also re-reads from the outgoing
        // player.
        VdoPlayerUIFragment.this.playWhenReady = playWhenReady;
      }

      @Override
      public void onSeekTo(long millis) {
        Log.i(logTag, "onSeekTo: " + millis);
      }

      @Override
      public void onProgress(long progressInMillis) {

      }

      @Override
      public void onBufferUpdate(long bufferInMillis) {

      }
    };
    // Set on the control view in onInitializationSuccess; every request goes to setFullScreen.
    fullScreenHandler = (fscreen) -> handleFullScreenRequest(fscreen);
    initializationHandler = new PlayerHost.InitializationListener() {

      // Used as the control view's stall callback, so the controls can restart the player after a
      // de-initialization.
      private void reinitializePlayer() {
        initializePlayer();
      }

      @Override
      public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored) {
        Log.i(logTag, "onInitializationSuccess");
        // Clears the flag so the gesture callbacks act again.
        deInitialized = false;
        localPlayer = player;

        // The external listener is attached whether or not the built-in controls are shown.
        if (externalPlaybackListener != null) {
          player.addPlaybackEventListener(externalPlaybackListener);
        }
        // controlView is null when showControls is off, so listeners, gestures and control
        // bindings are wired only for the built-in UI.
        if (controlView != null) {
          Log.i(logTag, "onInitializationSuccess addPlaybackEventListener");
          player.addPlaybackEventListener(playbackEventHandler);
          controlView.setPlayer(player);
          controlView.setPipRequestListener(pipRequestListener);
          controlView.setFullscreenActionListener(fullScreenHandler);
          controlView.setControllerVisibilityListener(controllerVisibilityListener);
          controlView.setMenuListener(menuListener);
          controlView.setOnTouchListener(new PlayerGestureDetector(requireActivity(), controlView, rlFastForward,
                  tvRight,
                  tvLeft, new PlayerGestureDetector.PlayerGestureActions() {
            @Override
            public void onSeekFinished() {
              // Gestures that arrive after de-initialization are ignored, so they do not touch a
              // released player.
              if (deInitialized) {
                return;
              }
              controlView.lockLoader(false);
            }

            @Override
            public void seekBy(int time) {
              if (deInitialized) {
                return;
              }
              seekBySeconds(time);
            }

            @Override
            public void zoomOut() {
              if (deInitialized) {
                return;
              }
              playerFragment.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }

            @Override
            public void zoomIn() {
              if (deInitialized) {
                return;
              }
              if (playerFragment != null) {
                playerFragment.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
              }
            }
          }));
        }
        // Forwards to the listener passed to initialize(); that listener must be set, because this
        // call has no null check.
        initializationListener.onInitializationSuccess(playerHost, player, wasRestored);
        // With a cast player but no cast session, playback is routed to the local player.
        // switchPlayer does nothing while initParams is still null or when the local player is
        // already current.
        if (castPlayer != null && !castPlayer.isCastSessionAvailable()) {
          switchPlayer(player, wasRestored);
        }
      }

      @Override
      public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {
        // Marks failure so gesture callbacks stay inert, then forwards the error to the caller's
        // listener.
        deInitialized = true;
        Log.e(logTag, "onInitializationFailure: errorCode = " + errorDescription.errorCode + ": "
                + errorDescription.errorMsg);
        initializationListener.onInitializationFailure(playerHost, errorDescription);
      }

      @Override
      public void onDeInitializationSuccess() {
        deInitialized = true;
        // Freezes the controls with a callback that re-runs initialization, and releases audio
        // focus because no playback remains.
        if (controlView != null) controlView.stallPlayerControls(() -> reinitializePlayer());
        if (audioFocusHelper != null) audioFocusHelper.abandonFocus();
        initializationListener.onDeInitializationSuccess();
      }
    };
    controllerVisibilityListener = new VdoControlViewBase.ControllerVisibilityListener() {
      @Override
      public void onVisibilityChanged(int visibility) {
        // Only logs changes; the control view reports them here.
        Log.i(logTag, "controller visibility " + visibility);
      }
    };
    castVideoPlayerListener = new CastConnectView.CastVideoPlayerListener() {
      @Override
      public void onPlayOnCastRequested() {
        // Loads on the cast device only when a session is available and params are known, then
        // shows the cast view with the cast title.
        if (castPlayer.isCastSessionAvailable() && initParams != null) {
          castPlayer.load(initParams);
          castConnectView.updateView(true, initParams.playbackInfo, castPlayer.getTitle());
        }
      }
    };
  }

  CastStateListener castSessionListener;
  ItemActionListener optionSelectionListener;
  MenuListener menuListener;
  PlayerHost.InitializationListener initializationHandler;
  private final VdoControlViewBase.PipRequestListener pipRequestListener;
  Consumer<PictureInPictureModeChangedInfo> pipModeListener;
  private final FullScreenActionListener fullScreenHandler;
  private final VdoControlViewBase.ControllerVisibilityListener controllerVisibilityListener;
  private final VdoPlayer.PlaybackEventListener playbackEventHandler;
  private final View.OnSystemUiVisibilityChangeListener systemUiListener;
  VdoPlayer.PlaybackEventListener externalPlaybackListener;
  private PlayerHost.InitializationListener initializationListener;
  CastConnectView.CastVideoPlayerListener castVideoPlayerListener;
  /**
   * Handles only full loss and gain: loss pauses the local player and gain resumes it. Other focus
   * changes, such as a transient loss, leave playback as it is.
   */
  private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
          if (localPlayer == null) return;
          localPlayer.setPlayWhenReady(false);
          break;
        case AudioManager.AUDIOFOCUS_GAIN:
          if (localPlayer == null) return;
          localPlayer.setPlayWhenReady(true);
          break;
      }
    }
  };
  /**
   * Passed into each OptionSelectorDialog; its selections lead to startDownload.
   */
  private final OptionSelectorDialog.DownloadListener onDownloadOptionsSelectedListener;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onInflate runs before onCreate and may already have created apiUsage through
    // setShowControls.
    if (apiUsage == null) {
      apiUsage = ApiUsageSyncScheduler.getInstance(requireContext());
    }
    // A showControls argument, when present, overrides any value applied from XML attributes in
    // onInflate, which runs earlier.
    Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey("showControls")) {
      setShowControls(arguments.getBoolean("showControls", true));
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Network availability drives the cast button. Observing with the view lifecycle owner stops
    // updates once the view is destroyed.
    if (showControls) {
      NetworkLiveData liveData = new NetworkLiveData(new WeakReference<>( requireContext().getApplicationContext()));
      liveData.observe(getViewLifecycleOwner(), (networkAvailable) -> {
        setCastButtonVisible((Boolean) networkAvailable);
      });
    }
    return inflater.inflate(R.layout.vdo_sample_player, container, false);
  }

  @Override
  @CallSuper
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Log.v(logTag, "onCreate called");
    // Captured before any fullscreen change so setFullScreen(false) can restore it.
    originalOrientation = requireActivity().getRequestedOrientation();
    // The player itself is a child fragment declared in the layout; its view's layout params are
    // kept as the fallback for non-fullscreen layouts.
    playerFragment = (VdoPlayerSupportFragment) getChildFragmentManager().findFragmentById(R.id.online_vdo_player_fragment);
    if (playerFragment != null) {
      originalLayoutParams = playerFragment.getView().getLayoutParams();
    }
    playerContainer = (RelativeLayout) view.findViewById(R.id.rlView);
    rlVideo = (RelativeLayout) view.findViewById(R.id.rlVideo);
    if (showControls) {
      // Restores the values that onSaveInstanceState wrote, so the save-offline dialog works
      // before the next onLoaded.
      if (savedInstanceState != null) {
        otp = savedInstanceState.getString("otp");
        playbackInfo = savedInstanceState.getString("playbackInfo");
        customPlayerId = savedInstanceState.getString("customPlayerId");
      }
      if (PlayerUtils.INSTANCE.isCastSupported(requireContext())) {
        castContextRef = new WeakReference<>(CastContext.getSharedInstance());
      }

      // Tied to the view lifecycle, so the callback is removed when the view is destroyed.
      requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressCallback);
      // Keeps the screen on for as long as the hosting window shows this fragment.
      requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiListener);
      // The action bar is hidden only when the host is an AppCompatActivity that has one.
      if (requireActivity() instanceof AppCompatActivity && ((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
        final ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.hide();
      }

      // The helper delivers focus changes to audioFocusListener, which pauses or resumes the local
      // player.
      audioFocusHelper = new AudioFocusManager(requireContext(), audioFocusListener);
      rlFastForward = (RelativeLayout) view.findViewById(R.id.rlfastForward);
      rlFastForward.setVisibility(View.GONE);
      tvRight = (TextView) view.findViewById(R.id.tvRight);
      tvRight.setVisibility(View.GONE);
      tvLeft = (TextView) view.findViewById(R.id.tvLeft);
      tvLeft.setVisibility(View.GONE);
      controlView = (VdoPlayerControlView) view.findViewById(R.id.vdo_player_control_view);
      controlView.findViewById(R.id.vdo_save_offline).setOnClickListener(saveOfflineClickListener);
      castConnectView = (CastConnectView) view.findViewById(R.id.player_cast_view);
      castConnectView.setCastVideoPlayerListener(castVideoPlayerListener);
      // With a connected cast session, the cast view replaces the control view; in every other
      // case the controls are shown and the cast view is hidden.
      if (castContextRef != null && castContextRef.get() != null) {
        CastContext castContext = (CastContext) castContextRef.get();
        castConnectView.setCastContext(castContext);
        if (castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected()) {
          castConnectView.setVisibility(View.VISIBLE);
          controlView.setVisibility(View.GONE);
        } else {
          castConnectView.setVisibility(View.GONE);
          controlView.setVisibility(View.VISIBLE);
        }
      } else {
        castConnectView.setVisibility(View.GONE);
        controlView.setVisibility(View.VISIBLE);
      }
      // Controls start hidden; setControlsVisible(false) calls controlView.hide().
      setControlsVisible(false);
      currentOrientation = getResources().getConfiguration().orientation;
      // Starting in landscape marks portraitAspect, which changes how onConfigurationChanged sizes
      // the player when it returns to portrait.
      if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        portraitAspect = true;
      }
      // On API 28 and later the window's display cutout mode is passed to the controls; any
      // failure is only logged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
          controlView.setDisplayCutoutMode(requireActivity().getWindow().getAttributes().layoutInDisplayCutoutMode);
        } catch (Exception e) {
          VdoUtils.logInfo(logTag, Log.getStackTraceString(e));
        }
      }
    }
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (showControls) {
      // Reapplies the button state from savedOffline after restoration.
      if (savedOffline) {
        showSavedOfflineButton();
      } else {
        showSaveOfflineButton();
      }
    }
  }

  @Override
  public void onStop() {
    // Releases what onStart and onResume attached. On API levels above M the cast and scrub-player
    // cleanup happens here; on M and below it happens in onPause instead.
    apiUsage.logCaller();
    Log.d(logTag, "onStop called");
    if (showControls) {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
        VdoDownloadManager.getInstance(requireContext()).removeEventListener(downloadEventListener);
      }
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
        controlView.releaseScrubPlayer();
        if (castPlayer != null) {
          castPlayer.setSessionAvailabilityListener(null);
          castPlayer.release();
        }
        castPlayer = null;
        if (castContextRef != null && castContextRef.get() != null) {
          ((CastContext) castContextRef.get()).removeCastStateListener(castSessionListener);
        }
      }
      if (getActivity() != null) {
        getActivity().removeOnPictureInPictureModeChangedListener(pipModeListener);
      }
      // Playback listeners come off the local player here, and only onInitializationSuccess adds
      // them again.
      if (localPlayer != null) {
        if (playbackEventHandler != null) {
          localPlayer.removePlaybackEventListener(playbackEventHandler);
        }
        VdoPlayer.PlaybackEventListener playbackListener = this.externalPlaybackListener;
        if (playbackListener != null) localPlayer.removePlaybackEventListener(playbackListener);
      }
      // Releases audio focus while the fragment is stopped.
      if (audioFocusHelper != null) audioFocusHelper.abandonFocus();
    }
    super.onStop();
  }

  @Override
  public void onStart() {
    apiUsage.logCaller();
    Log.d(logTag, "onStart called");
    super.onStart();
    if (showControls) {
      // Registration follows the same API check as the removal in onStop, so listeners are added
      // and removed in pairs.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
        VdoDownloadManager.getInstance(requireContext()).addEventListener(downloadEventListener);
      }
      if (getActivity() != null) {
        getActivity().addOnPictureInPictureModeChangedListener(pipModeListener);
      }
    }
  }

  @Override
  public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs,
                        @Nullable Bundle savedInstanceState) {
    super.onInflate(context, attrs, savedInstanceState);
    // handleBackPress defaults to true. showControls is applied only when the attribute is
    // present, so the field's default stays otherwise.
    final TypedArray typedArray = requireActivity().obtainStyledAttributes(attrs, R.styleable.VdoPlayerUIFragment);
    handleBackPress = typedArray.getBoolean(R.styleable.VdoPlayerUIFragment_handleBackPress, true);
    if (typedArray.hasValue(R.styleable.VdoPlayerUIFragment_showControls)) {
      setShowControls(typedArray.getBoolean(R.styleable.VdoPlayerUIFragment_showControls, true));
    }
    typedArray.recycle();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    Log.v(logTag, "onSaveInstanceState called");
    super.onSaveInstanceState(outState);
    // Values are written only when both otp and playbackInfo are known, so a partial state is
    // never saved.
    if (showControls) {
      if (otp != null && playbackInfo != null) {

        outState.putString("otp", otp);
        outState.putString("playbackInfo", playbackInfo);
        outState.putString("customPlayerId", customPlayerId);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (showControls) {
      // On M and below, cast and scrub-player cleanup happens at pause rather than at stop.
      if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
        controlView.releaseScrubPlayer();
        if (castPlayer != null) {
          castPlayer.setSessionAvailabilityListener(null);
          castPlayer.release();
        }
        castPlayer = null;
        if (castContextRef != null && castContextRef.get() != null) {
          ((CastContext) castContextRef.get()).removeCastStateListener(castSessionListener);
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Resumes the child player fragment directly as well.
    playerFragment.onResume();
    if (showControls) {
      // A new CastVdoPlayer is built on every resume, because pause or stop released and cleared
      // the old one. With an active session playback switches to the cast player if it reports the
      // session available, else to the local player. Without a session the cast player is only
      // joined with the current params.
      if (PlayerUtils.INSTANCE.isCastSupported(requireContext())) {
        if (castContextRef != null && castContextRef.get() != null) {
          CastContext castCtx = (CastContext) castContextRef.get();
          castPlayer = new CastVdoPlayer(castCtx);
          castPlayer.setSessionAvailabilityListener(this);
          if (castCtx.getSessionManager().getCurrentCastSession() != null) {
            switchPlayer(castPlayer.isCastSessionAvailable() ? castPlayer : localPlayer, false);
          } else if (initParams != null) {
            castPlayer.joinSession(initParams);
          }
          castCtx.addCastStateListener(castSessionListener);
        }
      }
    }
  }

  @Override
  public void onPictureInPictureModeChanged(boolean enterPictureInPictureMode) {
    super.onPictureInPictureModeChanged(enterPictureInPictureMode);
    // The PiP event is logged even when the built-in controls are off.
    logAnalyticsEvent(enterPictureInPictureMode ? "pipEnter" : "pipExit");
    if (!showControls) {
      return;
    }
    if (fullScreenContainer == null) {
      createFullScreenContainer();
    }
    // Entering PiP moves the player into the fullscreen container, unless it is already there in
    // landscape, and sets pendingRestore so a later orientation check can put it back. Leaving PiP
    // schedules that check.
    if (enterPictureInPictureMode) {
      if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && fullScreenContainer.getVisibility() == View.VISIBLE)
        return;
      moveToFullScreen();
      pendingRestore = true;
    } else {
      scheduleOrientationCheck();
    }
    // finish the activity if it has moved to the background
    boolean isMovingToBackground =
            getLifecycle().getCurrentState() == Lifecycle.State.CREATED;
    if (isMovingToBackground) {
      getActivity().finish();
    }
  }


  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    // Reads the orientation from resources before adopting newConfig. In landscape, a player whose
    // aspect ratio is below 1 (for example 0.5625) sets portraitAspect, which this class does not
    // clear again.
    apiUsage.logCaller();
    currentOrientation = getResources().getConfiguration().orientation;
    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (localPlayer != null && localPlayer.getPlayerOptions() != null && localPlayer.getPlayerOptions().getAspectRatio() < 1) {
        portraitAspect = true;
      }
    }
    currentOrientation = newConfig.orientation;
    if (showControls) {
      Log.i(logTag, "new orientation " + (currentOrientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : (currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "UNKNOWN")));
      super.onConfigurationChanged(newConfig);
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        // landscape: fill the available space
        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        controlView.setFitsSystemWindows(false);
      } else {
        // otherwise the size depends on fullscreen state and aspect ratio
        if (!portraitAspect || fullScreen) {
          playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
          // A portrait-aspect video whose resources do not report portrait falls back to the
          // original layout params.
          playerFragment.requireView().setLayoutParams(originalLayoutParams);
        }
        controlView.setFitsSystemWindows(false);
        controlView.setPadding(0, 0, 0, 0);
      }
      // Reapplies the window flags and the fullscreen icon for the current fullScreen value.
      applyFullScreenFlags();
    } else {
      // Without the built-in controls, only the player's size follows the orientation.
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

      } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }
    super.onConfigurationChanged(newConfig);
  }

  /**
   * @hide
   */
  @Override
  public void onCastSessionAvailable() {
    // Requires castPlayer. The cast player takes over and is seeked to the local position, so
    // casting continues from where local playback stopped, and the cast view replaces the
    // controls.
    if (showControls) {
      if (castPlayer == null) return;
      switchPlayer(castPlayer, false);
      if (castPlayer != null && localPlayer != null) {
        castPlayer.seekTo(localPlayer.getCurrentTime());
      }
      castConnectView.setVisibility(View.VISIBLE);
      castConnectView.updateView(true, playbackInfo, castPlayer.getTitle());
      controlView.setVisibility(View.GONE);
    }
    logAnalyticsEvent("chromecastStarted");
  }

  /**
   * @hide
   */
  @Override
  public void onCastSessionUnavailable() {
    if (showControls) {
      // Control returns to the local player, and the controls replace the cast view.
      switchPlayer(localPlayer, false);
      castConnectView.updateView(false, playbackInfo, null);
      castConnectView.setVisibility(View.GONE);
      controlView.setVisibility(View.VISIBLE);
    }
    // Cast start and end are logged even without the built-in controls.
    logAnalyticsEvent("chromecastEnded");
  }

  /**
   * Initializes the player. Use the provided initializationListener to handle successful/failure
   * initialization.
   *
   * @param initializationListener an initialization listener to receive callbacks about initialization
   *                               events like success, failure or de-initialization
   */
  public void initialize(PlayerHost.InitializationListener initializationListener) {
    // Stores the listener that initializationHandler forwards every result to, then asks the child
    // player to initialize. It must run after onViewCreated, because that method finds
    // playerFragment.
    apiUsage.logCaller();
    this.initializationListener = initializationListener;
    initializePlayer();
  }

  /**
   * Enter fullscreen mode programmatically
   * */
  public void enterFullScreen() {
    // Without the built-in controls this only logs an error and changes nothing.
    if (!showControls) {
      Log.e(VdoPlayerUIFragment.class.getName(), "Please manage fullscreen mode within your custom implementation.");
      return;
    }
    setFullScreen(true);
  }

  /**
   * Exit fullscreen mode programmatically
   * */
  public void exitFullScreen() {
    if (!showControls) {
      Log.e(VdoPlayerUIFragment.class.getName(), "Please manage exit fullscreen mode within your custom implementation.");
      return;
    }
    setFullScreen(false);
  }

  /**
   * Sets the listener that is passed to the save offline dialog.
   *
   * @param onSaveOfflineListener the listener passed to the save offline dialog
   */
  public void addOnSavedOfflineListener(OnSaveOfflineListener onSaveOfflineListener) {
    apiUsage.logCaller();
    this.onSaveOfflineListener = onSaveOfflineListener;
  }

  public void addOnSavedOfflineListenerV2(OnSaveOfflineListenerV2 onSaveOfflineListenerV2) {
    apiUsage.logCaller();
    this.onSaveOfflineListenerV2 = onSaveOfflineListenerV2;
  }

  /**
   * Sets the listener notified when fullscreen mode is entered or exited
   */
  public void setFullscreenActionListener(FullScreenActionListener fullScreenActionListener) {
    // Notified at the end of every setFullScreen call that actually changes state, with the new
    // fullScreen value.
    this.fullScreenActionListener = fullScreenActionListener;
  }

  /**
   * Gets the current resize mode which defines how video frames are fit into the available space.
   *
   * @return the player's resize mode.
   * @throws IllegalStateException if the player is not initialized yet.
   */
  public int getResizeMode() {
    apiUsage.logCaller();
    // Throws until onViewCreated has found the child player fragment.
    if (playerFragment == null) {
      throw new IllegalStateException("Player is not initialized yet");
    }
    return playerFragment.getResizeMode();
  }

  /**
   * @deprecated replaced with {@link #getResizeMode()}
   * */
  @Deprecated
  public int getVideoStretchMode() {
    apiUsage.logCaller();
    // Returns 0 when no child player fragment exists.
    if (playerFragment != null) {
      return playerFragment.getVideoStretchMode();
    }
    return 0;
  }

  /**
   * @deprecated has no effect
   */
  @Deprecated
  public void setPictureInPictureSupport(boolean supportState) {
  }

  /**
   * Set the resize mode which defines how video frames are fit into the available space.
   *
   * @deprecated replaced with {@link #setResizeMode(int)}
   */
  @Deprecated
  public void setVideoStretchMode(int resizeMode) {
    apiUsage.logCaller();
    if (playerFragment != null) {
      playerFragment.setVideoStretchMode(resizeMode);
    }
  }

  /**
   * Set the desired resize mode which defines how video frames are fit into the available space.
   */
  public void setResizeMode(int resizeMode) {
    apiUsage.logCaller();
    if (playerFragment != null) {
      playerFragment.setResizeMode(resizeMode);
    }
  }

  /**
   * Sets the aspect ratio to a given value
   */
  public void setAspectRatio(float aspectRatio) {
    apiUsage.logCaller();
    if (playerFragment != null) {
      playerFragment.setAspectRatio(aspectRatio);
    }
  }

  @Deprecated
  public void onBackPressed() {
    apiUsage.logCaller();
    // Only exits fullscreen, and only when the last known orientation is landscape.
    if (showControls) {
      if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        setFullScreen(false);
        controlView.setFullscreenState(false);
      }
    }
  }


  private void showSavedOfflineButton() {
    // Marks the media as saved: swaps the icon, removes the click listener so the dialog cannot
    // reopen, and hides the cast button.
    savedOffline = true;
    ImageButton saveOfflineButton = (ImageButton) controlView.findViewById(R.id.vdo_save_offline);
    saveOfflineButton.setImageResource(R.drawable.vdo_ic_outline_cloud_done_24);
    saveOfflineButton.setOnClickListener(null);
    controlView.setSavedOffline(true);
    controlView.setCastVisibility(false);
  }

  private void showSaveOfflineButton() {
    // Marks the media as unsaved: restores the icon and click listener and shows the cast button
    // again.
    savedOffline = false;
    ImageButton saveOfflineButton = (ImageButton) controlView.findViewById(R.id.vdo_save_offline);
    saveOfflineButton.setImageResource(R.drawable.vdo_ic_outline_save_offline_24);
    saveOfflineButton.setOnClickListener(saveOfflineClickListener);
    controlView.setSavedOffline(false);
    controlView.setCastVisibility(true);
  }

  private void initializePlayer() {
    // Called from initialize() and from the control view's stall callback after a
    // de-initialization.
    playerFragment.initialize(initializationHandler);
  }

  private boolean isTelevision() {
    // A TV is detected through the UI mode manager's current mode type.
    UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
    return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
  }

  private boolean hasPipFeature() {
    // The PiP system feature is checked only from API 24; below that PiP counts as unsupported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return requireActivity().getPackageManager().
          hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }
    return false;
  }

  private boolean isPipAllowed() {
    AppOpsManager appOpsManager = (AppOpsManager) requireContext().getSystemService(Context.APP_OPS_SERVICE);
    // Uses unsafeCheckOpNoThrow from API 29 and checkOpNoThrow on API 26 to 28; below 26 PiP is
    // reported as not allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        int mode = appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(), requireActivity().getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
      } else {
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(), requireActivity().getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
      }
    }
    return false;
  }

  private boolean canEnterPictureInPicture() {
    // PiP needs all four conditions: not a TV, the system feature, the app-op allowed, and API 26
    // or later.
    return !isTelevision() && hasPipFeature() && isPipAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  @RequiresApi(26)
  void enterPictureInPicture() {
    try {
      // If any condition fails, nothing happens. Exceptions from entering PiP are logged and
      // swallowed.
      if (canEnterPictureInPicture()) {
        Activity activity = requireActivity();
        ViewUtils.init();
        activity.enterPictureInPictureMode(PictureInPictureHelper.createBuilder().build());
      }
    } catch (Exception exception) {
      VdoUtils.logInfo(logTag, Log.getStackTraceString(exception));
    }
  }

  private boolean handleFullScreenRequest(boolean isFullscreen) {
    setFullScreen(isFullscreen);
    // Always reports the request as handled.
    return true;
  }

  void seekBySeconds(int seconds) {
    apiUsage.logCaller();
    if (localPlayer != null) {
      // Locks the loader and moves the seek bar before seeking, and the gesture detector's
      // onSeekFinished unlocks it. For example, seconds = 10 at 5000 ms sets the progress to 15000
      // and seeks to 15000 ms; negative values seek backward.
      controlView.lockLoader(true);
      int millisToSeek = seconds * 1000;
      int loadedTime = (int) localPlayer.getCurrentTime();
      controlView.setSeekbarProgress(loadedTime + millisToSeek);
      localPlayer.seekTo(localPlayer.getCurrentTime() + seconds * 1000L);
    }
  }

  private void onPictureInPictureChanged(PictureInPictureModeChangedInfo info) {
    // Passes the PiP mode to the control view, hides the controls and schedules an orientation
    // check. When PiP starts, every open sheet and dialog is closed.
    setControlsVisible(info.isInPictureInPictureMode());
    controlView.setPictureInPictureMode(info.isInPictureInPictureMode());
    controlView.hide();
    scheduleOrientationCheck();
    if (info.isInPictureInPictureMode()) {
      dismissDialogs();
    }
  }

  private void handleOrientation() {
    if (getActivity() == null) {
      return;
    }

    // Landscape only updates the fullscreen icon. Any other orientation acts only when
    // pendingRestore is set, restoring the fullscreen or inline layout according to fullScreen.
    switch (getResources().getConfiguration().orientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        controlView.setFullscreenState(true);
        break;
      default:
        if (!pendingRestore) return;
        pendingRestore = false;
        if (fullScreen) {
          controlView.setFullscreenState(true);
          moveToFullScreen();
        } else {
          controlView.setFullscreenState(false);
          moveToInline();
        }
        break;
    }
  }

  private void scheduleOrientationCheck() {
    // Runs handleOrientation 200 ms later on the calling thread's looper, so the check reads the
    // configuration at that moment rather than inside the callback.
    new Handler().postDelayed(() -> handleOrientation(),  200);
  }

  private void moveToFullScreen() {
    // The container is detached from any earlier parent before it is added to the content root,
    // because a view can have only one parent. Callers must create fullScreenContainer first.
    ViewGroup rootView = getActivity().findViewById(android.R.id.content);
    if (fullScreenContainer.getParent() != null) {
      ((ViewGroup)fullScreenContainer.getParent()).removeView(fullScreenContainer);
    }
    rootView.addView(fullScreenContainer);
    fullScreenContainer.removeAllViews();
    rlVideo.removeView(playerContainer);
    fullScreenContainer.addView(playerContainer);
    fullScreenContainer.setVisibility(View.VISIBLE);
  }

  private void moveToInline() {
    // Does nothing unless the player container is inside the fullscreen container. Otherwise it
    // moves the container back into rlVideo and removes the fullscreen container from the content
    // root.
    if (fullScreenContainer.findViewById(R.id.rlView) != null) {
      playerContainer = (RelativeLayout) fullScreenContainer.findViewById(R.id.rlView);
      fullScreenContainer.removeView(playerContainer);
      rlVideo.addView(playerContainer);
      fullScreenContainer.setVisibility(View.GONE);
      ViewGroup rootView = requireActivity().findViewById(android.R.id.content);
      rootView.removeView(fullScreenContainer);
    }
  }

  void createFullScreenContainer() {
    // The container is created hidden and stays detached until moveToFullScreen adds it.
    fullScreenContainer = new LinearLayout(getActivity());
    fullScreenContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    fullScreenContainer.setGravity(Gravity.CENTER);
    fullScreenContainer.setBackgroundColor(Color.BLACK);
    fullScreenContainer.setOrientation(LinearLayout.VERTICAL);
    fullScreenContainer.setVisibility(View.GONE);
  }

  private void setFullScreen(boolean setFullScreen) {
    Log.v(logTag, (setFullScreen ? "enter" : "exit") + " fullscreen");
    String fullScrState = setFullScreen ? "fullScreenEnter" : "fullScreenExit";
    // Logging, layout moves, window flags and the listener callback all run only on a real state
    // change.
    if (!fullScrState.equals(fullScreenState)) {
      logAnalyticsEvent(fullScrState);
      fullScreenState = fullScrState;

      if (fullScreenContainer == null) {
        createFullScreenContainer();
      }

      if (setFullScreen) {
        if (localPlayer != null && localPlayer.getPlayerOptions() != null
                && !PlayerUtils.INSTANCE.isMethodOnStack("onConfigurationChanged")) {
          // Orientation is requested only when the player's options are known and this call is
          // not nested inside onConfigurationChanged. A ratio below 1 (for example 0.5625 for
          // 9:16) asks for sensor portrait, and 1 or more (for example 1.78 for 16:9) asks for
          // sensor landscape.
          if (localPlayer.getPlayerOptions().getAspectRatio() < 1) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
          } else if (localPlayer.getPlayerOptions().getAspectRatio() >= 1) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
          }
        }
        // In fullscreen the player fills its parent in both directions.
        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreen = true;
        moveToFullScreen();

      } else {
        // Restores the requested orientation captured in onViewCreated before resizing for the
        // current orientation.
        requireActivity().setRequestedOrientation(originalOrientation);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
          playerFragment.requireView().setLayoutParams(originalLayoutParams);
        }
        fullScreen = false;
        moveToInline();
      }
      // Runs only when the built-in controls exist; then both views stop applying system window
      // insets.
      if (controlView != null) {
        controlView.setFitsSystemWindows(false);
        playerFragment.getView().setFitsSystemWindows(false);
      }
      applyFullScreenFlags();
      // The listener hears the final fullScreen value after the layout and flags are applied.
      if (fullScreenActionListener != null) {
        fullScreenActionListener.onFullscreenAction(fullScreen);
      }
    }
  }

  private void applyFullScreenFlags() {
    if (getActivity() == null) {
      return;
    }
    if (fullScreen) {
      // Both branches set LAYOUT_STABLE; only the window's FLAG_FULLSCREEN differs.
      requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    } else {
      requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    if (controlView != null) controlView.setFullscreenState(fullScreen);
  }

  private void dismissDialogs() {
    // The tags must match those used when the sheets and dialog were shown.
    Fragment fragment = getChildFragmentManager().findFragmentByTag(OptionsBottomSheet.class.getName());
    if (fragment != null) ((OptionsBottomSheet) fragment).dismiss();
    fragment = getChildFragmentManager().findFragmentByTag(SavedMediaSheet.class.getName());
    if (fragment != null) ((SavedMediaSheet) fragment).dismiss();
    fragment = getChildFragmentManager().findFragmentByTag(OptionSelectorDialog.class.getName());
    if (fragment != null) ((OptionSelectorDialog) fragment).dismiss();
    if (controlView != null) controlView.closeAllDialogs();
    if (activeDialog != null) {
      activeDialog.dismiss();
      activeDialog = null;
    }
  }

  private void onDownloadOptionsSelected(DownloadOptions downloadOptions, int[] selectedStreams, boolean saveOffline) {
    // Logs the selected stream indices before starting the download.
    Log.i(logTag, selectedStreams.length + " options selected: " + Arrays.toString(selectedStreams));
    startDownload(downloadOptions, selectedStreams, saveOffline);
  }

  private void onSystemUiVisibilityChange(int visibility) {
    Log.v(logTag, "onSystemUiVisibilityChange");
    // When the system bars return (the fullscreen bit is clear), the controls are shown as well.
    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
      Log.v(logTag, "system ui visible, making controls visible");
      setControlsVisible(true);
    }
  }

  private void setControlsVisible(boolean visible) {
    Log.v(logTag, (visible ? "show" : "hide") + " controls");
    if (visible) {
      // Requires controlView, which exists only when showControls is set.
      controlView.show();
    } else {
      controlView.hide();
    }
  }

  private void setShowControls(boolean showPlayerControls) {
    // setShowControls can run from onInflate before onCreate, so it creates apiUsage itself.
    if (apiUsage == null) {
      apiUsage = ApiUsageSyncScheduler.getInstance(requireContext());
    }
    apiUsage.logCaller();
    showControls = showPlayerControls;
  }

  private void updateOfflineButtonFromSaved(VdoInitParams params, List<?> savedMediaList) {
    // An empty saved list with both playbackInfo and token present offers saving. Otherwise,
    // including when either is null, the saved icon is shown and the button does not respond.
    if (savedMediaList.isEmpty() && params.playbackInfo != null && params.token != null) {
      showSaveOfflineButton();
    } else {
      showSavedOfflineButton();
    }
  }

  private void updateOfflineButtonFromQuery(VdoInitParams params, List<DownloadStatus> downloadList) {
    // Skips the update when the media is already marked saved, so this result cannot undo a saved
    // state set by the other lookup.
    if (savedOffline) return;
    if (downloadList.isEmpty() && params.playbackInfo != null && params.token != null) {
      showSaveOfflineButton();
    } else {
      showSavedOfflineButton();
    }
  }

  private void fetchOfflineStatus(VdoInitParams params) {
    // Returns early when the fragment is detached, because the download manager needs a context.
    if (getContext() == null) {
      return;
    }
    VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(requireContext());
    String savedMediaId = null;
    try {
      // Resolves the id the same way as downloadEventListener: from playbackInfo when present,
      // otherwise from params.mediaId.
      if (playbackInfo != null) {
        savedMediaId = VdoUtils.decodeVideoId(playbackInfo);
      } else {
        savedMediaId = params.mediaId;
      }
    } catch (UnsupportedEncodingException | IllegalArgumentException | JSONException exception) {
      VdoUtils.logInfo(logTag, Log.getStackTraceString(exception));
      savedMediaId = null;
    }
    if (savedMediaId != null) {
      VdoDownloadManager.Query savedMediaQuery = new VdoDownloadManager.Query();
      // If the filter cannot be set, the lookup stops and the button keeps its current state.
      try {
        savedMediaQuery.setFilterByMediaId(savedMediaId);
      } catch (Exception exception) {
        VdoUtils.logInfo(logTag, exception.getMessage());
        return;
      }
      // Both lookups use the same query, and each result updates the button through its own rule.
      downloadManager.getSavedMediaItems(savedMediaQuery, (savedMedia) -> updateOfflineButtonFromSaved(params, savedMedia));
      downloadManager.query(savedMediaQuery, (queryList) -> updateOfflineButtonFromQuery(params, queryList));
    }
  }

  private void setCastButtonVisible(Boolean isVisible) {
    // Called from the network observer set up in onCreateView.
    controlView.setCastVisibility(isVisible);
  }

  private void onSaveOfflineClicked(View view) {
    // Opens the dialog with the current token, playback info and custom player id.
    showSaveOfflineDialog(otp, playbackInfo, customPlayerId);
  }

  private void startDownload(DownloadOptions downloadOptions, int[] selectedTrackIndices, boolean setForPriorityDownload) {
    // Builds a request from the chosen options and track indices. The boolean picks enqueueV2 when
    // true and saveOffline when false. Argument or state errors are logged and shown as a toast,
    // and the button state then waits for download events.
    DownloadSelections downloadSelections = new DownloadSelections(downloadOptions, selectedTrackIndices);
    DownloadRequest downloadRequest = new DownloadRequest.Builder(downloadSelections).build();
    VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(requireContext());

    try {
      if (setForPriorityDownload) {
        downloadManager.enqueueV2(downloadRequest);
      } else {
        downloadManager.saveOffline(downloadRequest);
      }
    } catch (IllegalArgumentException | IllegalStateException e) {
      String error = "enqueue failed: " + e.getMessage();
      Log.e(logTag, error);
      Toast.makeText(this.requireContext(), error, Toast.LENGTH_SHORT).show();
    }
  }

  private void resumePlayback(VdoPlayer player, boolean resetPosition) {
    // If the cast device is already playing, it only rejoins with the current params and neither
    // reloads nor touches the given player.
    if (castPlayer != null && castPlayer.isVideoPlaying()) {
      if (initParams != null) {

        castPlayer.joinSession(initParams);
      }
      return;
    }
    if (player != null && initParams != null) {
      if (player == castPlayer) {
        // The cast player joins an existing session when it can and otherwise loads the params.
        if (!castPlayer.joinSession(initParams)) {
          castPlayer.load(initParams);
        }
      } else {
        // For a local player, resetPosition false applies the position and autoplay flag saved by
        // switchPlayer; true leaves both as they are.
        if (!resetPosition) {
          player.seekTo(initParams.resumeTimeMs);
          player.setPlayWhenReady(initParams.autoplay);
        }
      }
    }

  }

  private void switchPlayer(VdoPlayer player, boolean restart) {
    // Does nothing when the target is already current or when no media has loaded yet.
    if (currentPlayer == player || initParams == null) {
      return;
    }
    if (currentPlayer != null) {
      // Captures the outgoing player's state into initParams. A position of 0 falls back to a
      // position stored by ApiUsageTracker and stays 0 if that lookup fails. For example, leaving
      // local playback at 42000 ms while playing rebuilds initParams with resume time 42000 and
      // autoplay true.
      playWhenReady = currentPlayer.getPlayWhenReady();
      long currentTime = currentPlayer.getCurrentTime();
      if (currentTime == 0) {
        currentTime = 0;
        try {
          currentTime = Integer.parseInt((String) ApiUsageTracker.getInstance(getContext()).getPosition(initParams.mediaId).first);
        } catch (Exception e) {
          // do nothing
        }
      }
      initParams = initParams
              .getBuilder()
              .setResumeTime((int)currentTime)
              .setAutoplay(playWhenReady)
              .build();
    }
    // A null target stops the current player and leaves nothing driving playback.
    if (player == null) {
      if (currentPlayer != null) {
        currentPlayer.stop();
      }
    } else {
      // Moving to cast pauses the local player without releasing it; moving to local stops the
      // cast player.
      if (player == castPlayer) {
        if (localPlayer != null) {
          localPlayer.setPlayWhenReady(false);
        }
      } else {
        if (castPlayer != null) {
          castPlayer.stop();
        }
      }
    }
    currentPlayer = player;
    resumePlayback(player, restart);
  }

  private void showSaveOfflineDialog(String otp, String playbackInfo,
                                     String customPlayerId) {
    // The dialog receives both offline listeners and the download-options listener, and is shown
    // under the tag that dismissDialogs looks for.
    OptionSelectorDialog saveOfflineDialog = new OptionSelectorDialog(otp, playbackInfo,
      customPlayerId, onDownloadOptionsSelectedListener, onSaveOfflineListenerV2, onSaveOfflineListener);
    FragmentManager fragmentManager = getChildFragmentManager();
    saveOfflineDialog.show(fragmentManager, OptionSelectorDialog.class.getName());
  }

  private void logAnalyticsEvent(String event) {
    // Does nothing until onLoaded has opened an analytics session.
    if (eventTracker != null) {
        eventTracker.recordTag(event, "");
    }
  }


}
