/*
 * Inflates the control layout, wires its buttons, and keeps them in step with a VdoPlayer through
 * a PlaybackEventListener that setPlayer moves from the old player to the new one. Showing the
 * controls schedules a hide after three seconds, but only while the player wants to play and no
 * error is shown. A tap on the frame runs a waiting stalled action if there is one, and otherwise
 * toggles the controls. Menus build option lists from the tracks and speeds last reported and pass
 * them with a type number to the MenuListener.
 */
package com.ralronia.aegis.ui.view.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.media3.common.Player;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastState;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.meta.PlayerConfig;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.playback2.MenuListener;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.FullScreenActionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The controls of the drop-in player: play/pause, seek bar and times, loader, lock, fullscreen,
 * picture-in-picture, cast and save-offline buttons, and the menus (settings, speed, quality,
 * captions, chapters, caption search), which open through the {@link MenuListener}.
 */
public class VdoControlViewBase extends FrameLayout {
    /**
     * scheduleHide posts the hide after this delay, and both scheduleHide and hide cancel any
     * pending hide first.
     */
    private static final long HIDE_AFTER_MS = 3000;
    /**
     * Offered until the metadata's player config lists its own speeds.
     */
    private static final List<Float> DEFAULT_SPEEDS = Arrays.asList(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f);

    /** Asks the host to enter picture-in-picture. */
    public interface PipRequestListener {
        void onPipRequested();
    }

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /** Supplies the init params of a preview (scrub) player. */
    public interface VdoParamsGenerator {
    }

    /** A track offered in a menu, shown by its label. */
    public static final class TrackOption implements Serializable {
        /**
         * Transient, so the track is dropped when the option is serialized and only the label
         * survives.
         */
        private final transient Track track;
        private final String label;

        TrackOption(Track track, String label) {
            this.track = track;
            this.label = label;
        }

        public Track getTrack() {
            return track;
        }

        @Override
        public String toString() {
            // Menus show the option by this label.
            return label;
        }
    }

    private final View controls;
    private final ImageButton playPauseButton;
    private final ProgressBar loader;
    private final SeekBar seekBar;
    private final TextView positionText;
    private final TextView durationText;
    private final TextView fullscreenButton;
    private final TextView lockButton;
    private final TextView messageText;
    private final MediaRouteButton mediaRouteButton;
    private final View saveOfflineButton;
    /**
     * Disabled while locked; the lock button is not among them, so it can still unlock.
     */
    private final View[] lockableViews;
    /**
     * One runnable instance, so removeCallbacks cancels exactly the hide that was posted.
     */
    private final Runnable hideRunnable = this::hide;

    private VdoPlayer player;
    private PipRequestListener pipRequestListener;
    private FullScreenActionListener fullscreenActionListener;
    private ControllerVisibilityListener visibilityListener;
    private MenuListener menuListener;
    private VdoParamsGenerator paramsGenerator;
    private AlertDialog searchDialog;
    /**
     * Run by the next tap while the controls are stalled; null when not stalled.
     */
    private Runnable stalledAction;
    private List<Float> speeds = DEFAULT_SPEEDS;
    /**
     * Start empty, so the menus work before the first onTracksChanged.
     */
    private Track[] availableTracks = new Track[0];
    private Track[] selectedTracks = new Track[0];
    private boolean fullscreen;
    private boolean locked;
    /**
     * While set, the loader stays visible whatever the playback state.
     */
    private boolean loaderLocked;
    private boolean loaded;
    private boolean errorShown;
    private boolean savedOffline;
    private boolean saveOfflineEnabled = true;
    private boolean pictureInPicture;
    private boolean castVisible = true;
    private boolean castDevicesFound;
    /**
     * True while the user drags the seek bar, so onProgress does not move the thumb under the
     * finger.
     */
    private boolean dragging;
    private int displayCutoutMode;

    /**
     * Kept in a field so setPlayer can remove this same listener from the old player.
     */
    private final VdoPlayer.PlaybackEventListener playbackListener = new VdoPlayer.PlaybackEventListener() {
        @Override
        public void onLoading(VdoInitParams initParams) {
            // A new load clears the error flag and message so auto-hide works again, and it shows
            // the loader until a state change decides otherwise.
            loaded = false;
            errorShown = false;
            messageText.setVisibility(GONE);
            loader.setVisibility(VISIBLE);
        }

        @Override
        public void onLoaded(VdoInitParams initParams) {
            loaded = true;
            updateTimes();
        }

        @Override
        public void onLoadError(VdoInitParams initParams, ErrorDescription error) {
            showError(error);
        }

        @Override
        public void onError(VdoInitParams initParams, ErrorDescription error) {
            showError(error);
        }

        @Override
        public void onMediaEnded(VdoInitParams initParams) {
            show();
        }

        @Override
        public void onMetaDataLoaded(PlayerOption option) {
            // Config speeds replace the list only when present and non-empty; otherwise the list
            // from before, default or from an earlier load, stays.
            PlayerConfig config = option.getPlayerConfig();
            List<Double> configured = config != null ? config.getSpeeds() : null;
            if (configured != null && !configured.isEmpty()) {
                speeds = new ArrayList<>();
                for (Double speed : configured) {
                    speeds.add(speed.floatValue());
                }
            }
            PlayerConfig.Settings settings = config != null ? config.getSettings() : null;
            // Only an explicit false hides the button; a missing config, settings object or value
            // leaves it visible.
            fullscreenButton.setVisibility(settings != null && Boolean.FALSE.equals(settings.isFullScreenEnabled()) ? GONE : VISIBLE);
            // The same rule applies to saving offline: null counts as enabled.
            saveOfflineEnabled = settings == null || !Boolean.FALSE.equals(settings.isSaveOfflineEnabled());
            saveOfflineButton.setVisibility(saveOfflineEnabled ? VISIBLE : GONE);
        }

        @Override
        public void onTracksChanged(Track[] available, Track[] selected) {
            // Stored as given and read later by the menus and settingsItems.
            availableTracks = available;
            selectedTracks = selected;
        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // An ended player counts as not playing even with playWhenReady true, so the button
            // offers Play, which togglePlayback turns into a restart from 0.
            boolean playing = playWhenReady && playbackState != Player.STATE_ENDED;
            playPauseButton.setImageResource(playing ? R.drawable.vdo_ic_pause : R.drawable.vdo_ic_play);
            playPauseButton.setContentDescription(playing ? "Pause" : "Play");
            // The loader shows while buffering or while lockLoader holds it.
            loader.setVisibility(playbackState == Player.STATE_BUFFERING || loaderLocked ? VISIBLE : GONE);
            updateTimes();
            if (playing) {
                // Only a playing player starts the hide timer; a paused one leaves the controls
                // up.
                scheduleHide();
            }
        }

        @Override
        public void onSeekTo(long timeMs) {
            // Seeks move the thumb even during a drag, unlike onProgress.
            setSeekbarProgress((int) timeMs);
        }

        @Override
        public void onProgress(long timeMs) {
            if (!dragging) {
                setSeekbarProgress((int) timeMs);
            }
        }

        @Override
        public void onBufferUpdate(long bufferTimeMs) {
            // Shown as secondary progress on the same millisecond scale that updateTimes sets as
            // the max.
            seekBar.setSecondaryProgress((int) bufferTimeMs);
        }
    };

    public VdoControlViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so the layout goes under this frame and the findViewById calls
        // below search it.
        LayoutInflater.from(context).inflate(R.layout.vdo_player_control_view, this, true);
        controls = findViewById(R.id.vdo_controls);
        playPauseButton = findViewById(R.id.vdo_play_pause);
        loader = findViewById(R.id.vdo_loader);
        seekBar = findViewById(R.id.vdo_seek_bar);
        positionText = findViewById(R.id.vdo_position);
        durationText = findViewById(R.id.vdo_duration);
        fullscreenButton = findViewById(R.id.vdo_fullscreen);
        lockButton = findViewById(R.id.vdo_lock);
        messageText = findViewById(R.id.vdo_message);
        mediaRouteButton = findViewById(R.id.vdo_media_route);
        saveOfflineButton = findViewById(R.id.vdo_save_offline);
        View pipButton = findViewById(R.id.vdo_pip);
        View settingsButton = findViewById(R.id.vdo_settings);
        lockableViews = new View[]{playPauseButton, seekBar, fullscreenButton, pipButton, settingsButton, saveOfflineButton};

        playPauseButton.setOnClickListener(v -> togglePlayback());
        fullscreenButton.setOnClickListener(v -> {
            if (fullscreenActionListener != null) {
                fullscreenActionListener.onFullscreenAction(!fullscreen);
            }
        });
        pipButton.setOnClickListener(v -> {
            if (pipRequestListener != null) {
                pipRequestListener.onPipRequested();
            }
        });
        lockButton.setOnClickListener(v -> setLocked(!locked));
        // Settings opens as option type 4 with no selected index, and the list is rebuilt on each
        // tap.
        settingsButton.setOnClickListener(v -> openMenu(4, null, new ArrayList<>(settingsItems())));
        // Taps on the frame that no child takes go to onTap.
        setOnClickListener(v -> onTap());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // During a drag only the position text follows the thumb; the player seeks
                    // when the drag ends.
                    positionText.setText(PlayerUtils.INSTANCE.formatTimeMillis(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                // The controls stay up for the whole drag.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (player != null) {
                    // The progress is in milliseconds because updateTimes set the max from the
                    // duration.
                    player.seekTo(bar.getProgress());
                }
                scheduleHide();
            }
        });
        // The cast button is set up only when cast is supported; updateCastButton decides its
        // visibility separately.
        if (PlayerUtils.INSTANCE.isCastSupported(context)) {
            CastButtonFactory.setUpMediaRouteButton(context.getApplicationContext(), mediaRouteButton);
        }
    }

    public void setVdoParamsGenerator(VdoParamsGenerator generator) {
        this.paramsGenerator = generator;
    }

    /** Drops the preview player's params generator. */
    public void releaseScrubPlayer() {
        paramsGenerator = null;
    }

    public void setPlayer(VdoPlayer player) {
        // Detaching first keeps the old player from still driving these controls.
        if (this.player != null) {
            this.player.removePlaybackEventListener(playbackListener);
        }
        this.player = player;
        // A new player ends any stalled state.
        stalledAction = null;
        messageText.setVisibility(GONE);
        if (player != null) {
            player.addPlaybackEventListener(playbackListener);
            updateTimes();
        }
    }

    public void setPipRequestListener(PipRequestListener listener) {
        this.pipRequestListener = listener;
    }

    public void setFullscreenActionListener(FullScreenActionListener listener) {
        this.fullscreenActionListener = listener;
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setMenuListener(MenuListener listener) {
        this.menuListener = listener;
    }

    public boolean controllerVisible() {
        return controls.getVisibility() == VISIBLE;
    }

    public void show() {
        // The controls never show in picture-in-picture.
        if (pictureInPicture) {
            return;
        }
        setControlsVisibility(VISIBLE);
        scheduleHide();
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        setControlsVisibility(GONE);
    }

    private void setControlsVisibility(int visibility) {
        // The listener hears only real changes, not repeated calls with the same visibility.
        if (controls.getVisibility() != visibility) {
            controls.setVisibility(visibility);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(visibility);
            }
        }
    }

    private void scheduleHide() {
        removeCallbacks(hideRunnable);
        // The controls stay up while paused, before play is requested, or while an error is shown.
        if (player != null && player.getPlayWhenReady() && !errorShown) {
            postDelayed(hideRunnable, HIDE_AFTER_MS);
        }
    }

    private void onTap() {
        if (stalledAction != null) {
            // The action is cleared before it runs, so a second tap cannot run it twice and the
            // action may stall the controls again.
            Runnable action = stalledAction;
            stalledAction = null;
            messageText.setVisibility(GONE);
            action.run();
        } else if (controllerVisible()) {
            hide();
        } else {
            show();
        }
    }

    private void togglePlayback() {
        if (player == null) {
            return;
        }
        // At the end a press restarts from 0 and plays; otherwise it flips playWhenReady.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0);
            player.setPlayWhenReady(true);
        } else {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
        scheduleHide();
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
        // Locking only disables the listed views; taps on the frame still show and hide the
        // controls.
        lockButton.setText(locked ? "Unlock" : "Lock");
        for (View view : lockableViews) {
            view.setEnabled(!locked);
        }
    }

    private void showError(ErrorDescription error) {
        // errorShown stops scheduleHide from hiding, so the message and controls stay up until the
        // next onLoading.
        errorShown = true;
        loader.setVisibility(GONE);
        messageText.setText(error.errorMsg + " (" + error.errorCode + ")");
        messageText.setVisibility(VISIBLE);
        show();
    }

    private void updateTimes() {
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        // A duration of 0 or less leaves the seek bar max and the duration text as they were.
        if (duration > 0) {
            // Durations and positions are cast to int, which holds up to about 24.8 days in
            // milliseconds.
            seekBar.setMax((int) duration);
            durationText.setText(PlayerUtils.INSTANCE.formatTimeMillis((int) duration));
        }
        setSeekbarProgress((int) player.getCurrentTime());
    }

    public void setSeekbarProgress(int positionMs) {
        seekBar.setProgress(positionMs);
        positionText.setText(PlayerUtils.INSTANCE.formatTimeMillis(positionMs));
    }

    public void setFullscreenState(boolean fullscreen) {
        this.fullscreen = fullscreen;
        fullscreenButton.setText(fullscreen ? "Exit" : "Full");
    }

    public void lockLoader(boolean lock) {
        loaderLocked = lock;
        // && binds tighter than ||, so when unlocked the loader stays only if a player exists and
        // is buffering.
        loader.setVisibility(lock || player != null && player.getPlaybackState() == Player.STATE_BUFFERING ? VISIBLE : GONE);
    }

    /** Shows that the player was taken by another view; a tap runs the given action to take it back. */
    public void stallPlayerControls(Runnable reinitialize) {
        // The action waits until onTap runs it or setPlayer clears it.
        stalledAction = reinitialize;
        hide();
        messageText.setText("Tap to resume");
        messageText.setVisibility(VISIBLE);
    }

    public void setDisplayCutoutMode(int mode) {
        displayCutoutMode = mode;
    }

    public void setSavedOffline(boolean saved) {
        savedOffline = saved;
    }

    public void setCastVisibility(boolean visible) {
        castVisible = visible;
        updateCastButton();
    }

    public void setMRButtonIfDeviceInNetwork(int castState) {
        // Any cast state other than NO_DEVICES_AVAILABLE counts as devices found.
        castDevicesFound = castState != CastState.NO_DEVICES_AVAILABLE;
        updateCastButton();
    }

    private void updateCastButton() {
        // The button shows only when setCastVisibility allows it and devices are found.
        mediaRouteButton.setVisibility(castVisible && castDevicesFound ? VISIBLE : GONE);
    }

    public void setPictureInPictureMode(boolean inPictureInPicture) {
        pictureInPicture = inPictureInPicture;
        // Leaving picture-in-picture does not show the controls again; a later tap or event does.
        if (inPictureInPicture) {
            hide();
        }
    }

    public void updateDoubleTapSeekPreview(boolean seeking) {
        if (seeking) {
            hide();
        }
    }

    public boolean isPlayerStalled() {
        return stalledAction != null;
    }

    public boolean hasEncounteredError() {
        return errorShown;
    }

    public boolean isControlsLocked() {
        return locked;
    }

    public boolean isVideoLoaded() {
        return loaded;
    }

    public void closeAllDialogs() {
        // Only the caption search dialog is tracked here.
        if (searchDialog != null) {
            searchDialog.dismiss();
            searchDialog = null;
        }
    }

    // menus

    private List<String> settingsItems() {
        List<String> items = new ArrayList<>();
        // Captions and caption search appear only when a caption track is available.
        if (!tracksOfType(Track.TYPE_CAPTIONS).isEmpty()) {
            items.add("captions");
            items.add("captionSearch");
        }
        items.add("quality");
        items.add("speed");
        if (player != null && player.getPlayerOptions() != null && !player.getPlayerOptions().getChapters().isEmpty()) {
            items.add("chapters");
        }
        // Save offline is offered only when the config enables it and the video is not already
        // saved.
        if (saveOfflineEnabled && !savedOffline) {
            items.add("saveOffline");
        }
        items.add("clearOfflineVideos");
        items.add("feedback");
        items.add("aboutPlayer");
        return items;
    }

    private List<Track> tracksOfType(int type) {
        List<Track> tracks = new ArrayList<>();
        for (Track track : availableTracks) {
            if (track.type == type) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    private boolean isSelected(Track track) {
        // Matches by the tracks' equals through List.contains.
        return Arrays.asList(selectedTracks).contains(track);
    }

    private void openMenu(int type, String selectedIndex, List<Object> options) {
        if (menuListener != null) {
            menuListener.onOptionsRequested(type, selectedIndex, options);
        }
    }

    public float getSpeed(int position) {
        // position indexes the current speeds list and must be within its size.
        return speeds.get(position);
    }

    public void openSpeedControl() {
        float current = player != null ? player.getPlaybackSpeed() : 1f;
        float[] values = new float[speeds.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = speeds.get(i);
        }
        // The selected index is what PlayerUtils.findNearestIndex returns for the current speed,
        // which is taken as 1 with no player.
        openMenu(1, String.valueOf(PlayerUtils.findNearestIndex(values, current)), new ArrayList<>(speeds));
    }

    public void openVideoMenu() {
        List<Object> options = new ArrayList<>();
        // Index 0 is the adaptive choice and stays selected unless a fixed video track is selected
        // while not adaptive.
        options.add(new TrackOption(Track.SET_ADAPTIVE, Track.SET_ADAPTIVE.toString()));
        int selected = 0;
        for (Track track : tracksOfType(Track.TYPE_VIDEO)) {
            // The label gives height and bitrate in kbps by integer division; for example, 2500000
            // shows as 2500 kbps.
            options.add(new TrackOption(track, track.height + "p, " + track.bitrate / 1000 + " kbps"));
            if (player != null && !player.isAdaptive() && isSelected(track)) {
                selected = options.size() - 1;
            }
        }
        openMenu(3, String.valueOf(selected), options);
    }

    public void openCaptionMenu() {
        List<Object> options = new ArrayList<>();
        // Index 0 turns captions off and stays selected when no caption track is selected.
        options.add(new TrackOption(Track.DISABLE_CAPTIONS, Track.DISABLE_CAPTIONS.toString()));
        int selected = 0;
        for (Track track : tracksOfType(Track.TYPE_CAPTIONS)) {
            // The label falls back to the language when the track has none.
            options.add(new TrackOption(track, track.label != null ? track.label : track.language));
            if (isSelected(track)) {
                selected = options.size() - 1;
            }
        }
        openMenu(3, String.valueOf(selected), options);
    }

    public void openChapterMenu() {
        if (player != null && player.getPlayerOptions() != null) {
            // Chapters open as type 2 with no selected index.
            openMenu(2, null, new ArrayList<>(player.getPlayerOptions().getChapters()));
        }
    }

    public void openClearStorageBottomSheetFragment() {
        if (menuListener != null) {
            menuListener.onSavedMediaRequested();
        }
    }

    public void openSubtitleSearchDialog() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.vdo_caption_search_dialog_view, null, false);
        SearchView searchView = content.findViewById(R.id.et_search);
        RecyclerView results = content.findViewById(R.id.rv_search_result);
        AppCompatTextView errorText = content.findViewById(R.id.tv_error_msg);
        // Dismisses any earlier search dialog before the new one takes the field.
        closeAllDialogs();
        searchDialog = new AlertDialog.Builder(getContext()).setView(content).create();
        // Choosing a result seeks to the cue's start and closes the dialog.
        SubtitleResultAdapter adapter = new SubtitleResultAdapter(getContext(), cue -> {
            if (player != null) {
                player.seekTo(cue.getStartTime());
            }
            closeAllDialogs();
        });
        results.setLayoutManager(new LinearLayoutManager(getContext()));
        results.setAdapter(adapter);
        SubtitleSearchCallback callback = new SubtitleSearchCallback(errorText, adapter, this);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView; searching happens on each text
                // change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // An empty query clears the results and hides the error without searching.
                if (text.isEmpty()) {
                    adapter.clear();
                    errorText.setVisibility(GONE);
                } else if (player != null) {
                    // Each change starts a new search, whose results come back through callback.
                    player.searchInSelectedSubtitle(text, callback);
                }
                return true;
            }
        });
        searchDialog.show();
    }
}
