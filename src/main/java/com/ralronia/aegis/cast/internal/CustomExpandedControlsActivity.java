/*
 * Extends the Cast framework's expanded controller screen with its own layout and controls for the
 * item playing on the receiver. onCreate reads the "meta" JSON string from the current item's
 * custom data into JsonConfig, derives the PlayerOption and caption list, then binds each control
 * to UIMediaController or hides it according to the player settings. The configured speed list is
 * turned into parallel value and label lists, and the chapter and speed bottom sheets report
 * choices back through one shared listener that seeks or changes the playback rate. onResume
 * fetches the shared CastContext asynchronously to store the session manager the volume dialog
 * needs and to show the connected device name. A caption search dialog searches the first caption
 * and seeks to a tapped cue.
 */
package com.ralronia.aegis.cast.internal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.internal.volume.SeekBarCastAwareVolumizer;
import com.ralronia.aegis.core.playback3.CaptionSearcher;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.core.meta.PlayerConfig;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.playback2.ItemActionListener;
import com.ralronia.aegis.core.ui.ExpandedControllerBinding;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;
import com.ralronia.aegis.ui.view.internal.OptionsBottomSheet;
import com.ralronia.aegis.ui.view.internal.SubtitleResultAdapter;

import com.google.android.gms.cast.MediaSeekOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Everything read from the cast item's custom data is read once in onCreate; the fields below stay
 * null when that data is missing or cannot be parsed.
 */
public final class CustomExpandedControlsActivity extends ExpandedControllerActivity {
    /**
     * Assigned only by the success callback started in onResume, so it is unset until that task
     * completes and showVolumeDialog throws if opened before then.
     */
    private SessionManager castSessionManager;
    /**
     * Stays null when the "meta" lookup throws, and then so do playerOption and every setting that
     * comes from it.
     */
    private JsonConfig optionsParser;
    public ExpandedControllerBinding binding;
    private PlayerOption playerOption;
    /**
     * Always non-null after onCreate; an empty list hides both caption buttons, and the search
     * dialog only uses the element at index 0.
     */
    private ArrayList captions;
    /**
     * Parallel to speedLabels and filled with it by parseSpeeds, so one index picks both a rate
     * and its label; null when the settings give no speeds.
     */
    private List playbackSpeeds;
    private List speedLabels;
    /**
     * Index into playbackSpeeds and speedLabels; onCreate replaces the initial 1 with the entry
     * nearest 1.0, or with null when no speeds exist.
     */
    private Integer speedIndex = 1;

    /**
     * Shared callback for both option sheets; action 2 comes from the chapter sheet and action 1
     * from the speed sheet, matching the first argument each sheet is created with.
     */
    private ItemActionListener selectionListener = new ItemActionListener() {
        @Override
        public void onItemAction(Object item, int position, Integer action) {
            // Every branch below needs the remote client, so a tap with no connected client does
            // nothing.
            if (getUIMediaController().getRemoteMediaClient() == null) {
                return;
            }
            if (action != null && 2 == action.intValue() && (item instanceof Chapter)) {
                try {
                    // Chapter start times are integer-second strings scaled to milliseconds, so
                    // "90" seeks to 90000 ms; a non-numeric string throws and the catch below
                    // ignores the tap.
                    MediaSeekOptions seekOptions = new MediaSeekOptions.Builder().setPosition(Integer.parseInt(((Chapter) item).getStartTime()) * 1000L).build();
                    Intrinsics.checkNotNullExpressionValue(seekOptions, "build(...)");
                    RemoteMediaClient remoteMediaClient = getUIMediaController().getRemoteMediaClient();
                    Intrinsics.checkNotNull(remoteMediaClient);
                    remoteMediaClient.seek(seekOptions);
                } catch (Exception e) {
                }
            }
            // The chapter branch does not return, so this check ends every call that is not a
            // speed choice carrying a Float.
            if (action == null || 1 != action.intValue() || !(item instanceof Float)) {
                return;
            }
            try {
                CustomExpandedControlsActivity activity = CustomExpandedControlsActivity.this;
                List speeds = getPlaybackSpeeds(activity);
                // The index PlayerUtils.findNearestIndex returns for the chosen value becomes
                // speedIndex, which picks the label shown on the speed button.
                setSpeedIndex(activity, speeds != null ? Integer.valueOf(PlayerUtils.findNearestIndex(CollectionsKt.toFloatArray(speeds), ((Number) item).floatValue())) : null);
                TextView speedText = getBinding().vdoSpeed;
                StringBuilder labelBuilder = new StringBuilder();
                List labels = getSpeedLabels(activity);
                String label = null;
                if (labels != null) {
                    Integer index = getSpeedIndex(activity);
                    Intrinsics.checkNotNull(index);
                    // speedLabels is filled in the same loop as playbackSpeeds, so it is non-null
                    // whenever the speed list is and the same index reaches the matching label.
                    label = (String) labels.get(index);
                }
                speedText.setText(labelBuilder.append(label).append("").toString());
                List rates = getPlaybackSpeeds(activity);
                if (rates != null) {
                    // The rate sent to the receiver is read at the position the sheet reports, not
                    // at the speedIndex computed above.
                    float playbackSpeed = ((Number) rates.get(position)).floatValue();
                    RemoteMediaClient remoteMediaClient = getUIMediaController().getRemoteMediaClient();
                    Intrinsics.checkNotNull(remoteMediaClient);
                    remoteMediaClient.setPlaybackRate(playbackSpeed);
                }
            } catch (Exception e2) {
            }
        }
    };

    /**
     * Throws if read before onCreate has assigned the inflated layout.
     */
    public final ExpandedControllerBinding getBinding() {
        ExpandedControllerBinding expandedControllerBinding = binding;
        if (expandedControllerBinding != null) {
            return expandedControllerBinding;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    public final void setBinding(ExpandedControllerBinding expandedControllerBinding) {
        Intrinsics.checkNotNullParameter(expandedControllerBinding, "<set-?>");
        binding = expandedControllerBinding;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The parent's setup runs first; setContentView below then replaces its content with this
        // activity's own layout.
        super.onCreate(bundle);
        ExpandedControllerBinding inflate = ExpandedControllerBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        setBinding(inflate);
        ConstraintLayout root = getBinding().getRootLayout();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        setContentView(root);
        RemoteMediaClient remoteMediaClient = getUIMediaController().getRemoteMediaClient();
        JSONObject metaCastJson = null;
        MediaInfo mediaInfo = remoteMediaClient != null ? remoteMediaClient.getMediaInfo() : null;
        if (mediaInfo != null) {
            metaCastJson = mediaInfo.getCustomData();
        }
        try {
            // getString throws when custom data has no "meta" key; the catch calls finish(), but
            // onCreate still runs to the end with optionsParser left null.
            optionsParser = new JsonConfig(metaCastJson != null ? metaCastJson.getString("meta") : null);
        } catch (Exception e) {
            finish();
        }
        // With no parser, playerOption is null and every settings check below treats that as
        // "enabled".
        playerOption = optionsParser != null ? optionsParser.toPlayerOption(null, null) : null;
        captions = new ArrayList();
        if (optionsParser != null) {
            optionsParser.readCaptions(captions);
        }
        // Title and subtitle follow the current item's Cast metadata keys and update as the item
        // changes.
        getUIMediaController().bindTextViewToMetadataOfCurrentItem(getBinding().tvTitle, "com.google.android.gms.cast.metadata.TITLE");
        getUIMediaController().bindTextViewToMetadataOfCurrentItem(getBinding().tvSubTitle, "com.google.android.gms.cast.metadata.SUBTITLE");
        WindowManager windowManager = getSystemService(WindowManager.class);
        Intrinsics.checkNotNullExpressionValue(windowManager, "getSystemService(...)");
        Point screenSize = getScreenSize(windowManager);
        // The background image is requested at the screen size from getScreenSize, with the
        // bundled logo as the placeholder.
        getUIMediaController().bindImageViewToImageOfCurrentItem(getBinding().ivThumbnail, new ImageHints(ImagePicker.IMAGE_TYPE_EXPANDED_CONTROLLER_BACKGROUND, screenSize.x, screenSize.y), R.drawable.vdo_logo_thumb);
        getBinding().ivMuteUnmute.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CustomExpandedControlsActivity.onVolumeClick(CustomExpandedControlsActivity.this, view);
            }
        });
        PlayerConfig seekBarConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        // Each control follows the same rule: only an explicit Boolean.FALSE hides it, while a
        // null config, null settings or a null flag keeps it; the seek bar refreshes every 1000
        // ms.
        if (seekBarConfig == null || (seekBarConfig.getSettings() == null) || !Intrinsics.areEqual(seekBarConfig.getSettings().isSeekBarEnabled(), Boolean.FALSE)) {
            getUIMediaController().bindSeekBar(getBinding().seekBar, 1000L);
        } else {
            // INVISIBLE keeps the view's space in the layout so the other controls do not shift.
            getBinding().seekBar.setVisibility(View.INVISIBLE);
        }
        PlayerConfig timeConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        if (timeConfig == null || (timeConfig.getSettings() == null) || !Intrinsics.areEqual(timeConfig.getSettings().isTimeEnabled(), Boolean.FALSE)) {
            getUIMediaController().bindTextViewToStreamPosition(getBinding().tvSeekTime, true);
            getUIMediaController().bindTextViewToStreamDuration(getBinding().tvTotalTime);
        } else {
            getBinding().tvTotalTime.setVisibility(View.INVISIBLE);
            getBinding().tvSeekTime.setVisibility(View.INVISIBLE);
        }
        PlayerConfig forwardConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        // Enabled is not enough to bind: the forward button is wired only when skipSeconds is set,
        // and otherwise stays visible but unbound.
        if (forwardConfig == null || (forwardConfig.getSettings() == null) || !Intrinsics.areEqual(forwardConfig.getSettings().isForwardEnabled(), Boolean.FALSE)) {
            PlayerConfig forwardSkipConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
            if (forwardSkipConfig != null && forwardSkipConfig.getSettings() != null && forwardSkipConfig.getSettings().getSkipSeconds() != null) {
                // skipSeconds is given in seconds, so 10 becomes a 10000 ms forward step.
                getUIMediaController().bindViewToForward(getBinding().ivForward, forwardSkipConfig.getSettings().getSkipSeconds().intValue() * 1000L);
            }
        } else {
            getBinding().ivForward.setVisibility(View.INVISIBLE);
        }
        PlayerConfig backConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        if (backConfig == null || (backConfig.getSettings() == null) || !Intrinsics.areEqual(backConfig.getSettings().isBackEnabled(), Boolean.FALSE)) {
            PlayerConfig backSkipConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
            // Rewind uses the same skipSeconds value as forward, so both steps are always equal.
            if (backSkipConfig != null && backSkipConfig.getSettings() != null && backSkipConfig.getSettings().getSkipSeconds() != null) {
                getUIMediaController().bindViewToRewind(getBinding().ivBackWard, backSkipConfig.getSettings().getSkipSeconds().intValue() * 1000L);
            }
        } else {
            getBinding().ivBackWard.setVisibility(View.INVISIBLE);
        }
        PlayerConfig playPauseConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        if (playPauseConfig == null || (playPauseConfig.getSettings() == null) || !Intrinsics.areEqual(playPauseConfig.getSettings().isPlayPauseEnabled(), Boolean.FALSE)) {
            Drawable playDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_ic_play, null);
            Drawable pauseDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_ic_pause, null);
            Drawable stopDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_ic_pause, null);
            UIMediaController uiMediaController = getUIMediaController();
            AppCompatImageButton playPauseButton = getBinding().ivPlayPause;
            Intrinsics.checkNotNull(playDrawable);
            Intrinsics.checkNotNull(pauseDrawable);
            Intrinsics.checkNotNull(stopDrawable);
            // No loading indicator view is passed; checkNotNull above throws if any of the
            // drawables could not be loaded.
            uiMediaController.bindImageViewToPlayPauseToggle(playPauseButton, playDrawable, pauseDrawable, stopDrawable, null, false);
        } else {
            getBinding().ivPlayPause.setVisibility(View.INVISIBLE);
        }
        PlayerConfig chaptersConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        if (chaptersConfig == null || (chaptersConfig.getSettings() == null) || !Intrinsics.areEqual(chaptersConfig.getSettings().isChaptersEnabled(), Boolean.FALSE)) {
            ArrayList chapters = playerOption != null ? playerOption.getChapters() : null;
            // A null chapter list still wires the click, and showChapterDialog then opens nothing
            // because it only builds a sheet for a non-null list.
            if (chapters == null || chapters.size() != 0) {
                getBinding().ivChapters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        CustomExpandedControlsActivity.showChapterDialog(CustomExpandedControlsActivity.this, view);
                    }
                });
            } else {
                // GONE removes the button from the layout. This happens when
                // chapters are configured but the list is empty.
                getBinding().ivChapters.setVisibility(View.GONE);
            }
        } else {
            getBinding().ivChapters.setVisibility(View.GONE);
        }
        PlayerConfig captionSearchConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        if (captionSearchConfig == null || (captionSearchConfig.getSettings() == null) || !Intrinsics.areEqual(captionSearchConfig.getSettings().isCaptionsEnabled(), Boolean.FALSE)) {
            // captions was assigned in this method, so only the empty check decides whether the
            // search button appears.
            if (captions == null || captions.size() != 0) {
                getBinding().ivCaptionSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        CustomExpandedControlsActivity.onCaptionSearchClick(CustomExpandedControlsActivity.this, view);
                    }
                });
            } else {
                getBinding().ivCaptionSearch.setVisibility(View.GONE);
            }
        } else {
            getBinding().ivCaptionSearch.setVisibility(View.GONE);
        }
        PlayerConfig captionsConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        // The same captions flag as above governs this button, so caption search and
        // closed-caption toggling always appear or hide together.
        if (captionsConfig == null || (captionsConfig.getSettings() == null) || !Intrinsics.areEqual(captionsConfig.getSettings().isCaptionsEnabled(), Boolean.FALSE)) {
            if (captions == null || captions.size() != 0) {
                getUIMediaController().bindViewToClosedCaption(getBinding().ivCaptions);
            } else {
                getBinding().ivCaptions.setVisibility(View.GONE);
            }
        } else {
            getBinding().ivCaptions.setVisibility(View.GONE);
        }
        PlayerConfig speedConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        if (speedConfig == null || (speedConfig.getSettings() == null) || !Intrinsics.areEqual(speedConfig.getSettings().isSpeedEnabled(), Boolean.FALSE)) {
            getBinding().vdoSpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CustomExpandedControlsActivity.showSpeedDialog(CustomExpandedControlsActivity.this, view);
                }
            });
        } else {
            getBinding().vdoSpeed.setVisibility(View.GONE);
        }
        PlayerConfig speedListConfig = playerOption != null ? playerOption.getPlayerConfig() : null;
        // Speeds come from settings as a list of Double values; null config or settings gives null
        // and leaves speed selection without values.
        ArrayList speeds = (speedListConfig == null || speedListConfig.getSettings() == null) ? null : speedListConfig.getSettings().getSpeeds();
        playbackSpeeds = parseSpeeds(speeds);
        // Starting index is the entry nearest normal speed; for example [0.5, 1.0, 2.0] should
        // give index 1.
        speedIndex = playbackSpeeds != null ? Integer.valueOf(PlayerUtils.findNearestIndex(CollectionsKt.toFloatArray(playbackSpeeds), 1.0f)) : null;
        RemoteMediaClient remoteMediaClient2 = getUIMediaController().getRemoteMediaClient();
        if (remoteMediaClient2 != null) {
            // The receiver is reset to normal speed each time this screen is created, which keeps
            // it consistent with the index chosen above.
            remoteMediaClient2.setPlaybackRate(1.0d);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        super.onCreateOptionsMenu(menu);
        // Installs the Cast route button into the menu item declared by the menu resource.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns a Task that completes with the shared CastContext; the session setup below
        // happens only when it succeeds.
        Task task = CastContext.getSharedInstance(this, new Executor() {
            @Override
            public final void execute(Runnable runnable) {
                CustomExpandedControlsActivity.ignoreRunnable(runnable);
            }
        });
        // Wraps the success work as a Kotlin Function1 so invokeCallback can run it with the task
        // result.
        final class SessionReadyCallback extends kotlin.jvm.internal.Lambda implements Function1 {
            SessionReadyCallback() {
                super(1);
            }

            public final void onSessionManagerReady(CastContext castContext) {
                SessionManager sessionManager = castContext.getSessionManager();
                Intrinsics.checkNotNullExpressionValue(sessionManager, "getSessionManager(...)");
                // Saved for showVolumeDialog, which needs it to build the volume control.
                CustomExpandedControlsActivity.setCastSessionManager(CustomExpandedControlsActivity.this, sessionManager);
                SessionManager currentSessionManager = castContext.getSessionManager();
                // A null session clears the device label instead of showing a stale name.
                CustomExpandedControlsActivity.onCastSessionChanged(CustomExpandedControlsActivity.this, currentSessionManager != null ? currentSessionManager.getCurrentCastSession() : null);
            }

            @Override
            public Object invoke(Object obj) {
                onSessionManagerReady((CastContext) obj);
                return Unit.INSTANCE;
            }
        }
        Function1 callback = new SessionReadyCallback();
        // The listener forwards the CastContext result to the wrapped callback.
        task.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public final void onSuccess(Object obj) {
                invokeCallback(callback, obj);
            }
        });
    }

    /**
     * Returns full window size in pixels: current window bounds on API 30 and newer, default
     * display metrics on older versions.
     */
    private final Point getScreenSize(WindowManager windowManager) {
        WindowInsetsCompat decorInsets;
        Insets insets;
        DisplayCutoutCompat cutout;
        Point point;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets windowInsets = windowManager.getCurrentWindowMetrics().getWindowInsets();
            Intrinsics.checkNotNullExpressionValue(windowInsets, "getWindowInsets(...)");
            decorInsets = WindowInsetsCompat.toWindowInsetsCompat(windowInsets, getWindow().getDecorView().getRootView());
            Intrinsics.checkNotNullExpressionValue(decorInsets, "toWindowInsetsCompat(...)");
            insets = windowInsets.getInsets(WindowInsets.Type.navigationBars());
            Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
            cutout = decorInsets.getDisplayCutout();
            if (cutout != null) {
                // The combined insets are computed but do not affect the returned size
                Insets maxInsets = Insets.max(insets, Insets.of(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()));
                Intrinsics.checkNotNullExpressionValue(maxInsets, "max(...)");
            }
            // Width and height come straight from the window bounds, with no insets subtracted.
            point = new Point(windowManager.getCurrentWindowMetrics().getBounds().width(), windowManager.getCurrentWindowMetrics().getBounds().height());
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            point = new Point();
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
        }
        return point;
    }

    public final ArrayList getCaptions() {
        return this.captions;
    }

    /**
     * Rebuilds playbackSpeeds and speedLabels together; for null or empty input both fields keep
     * their old values (null on the first call), and the return value is always the playbackSpeeds
     * field.
     */
    private final List parseSpeeds(ArrayList speeds) {
        String format;
        if (speeds != null && !speeds.isEmpty()) {
            this.playbackSpeeds = new ArrayList();
            this.speedLabels = new ArrayList();
            Iterator it = speeds.iterator();
            while (it.hasNext()) {
                // Every element must be a Double; any other type throws a ClassCastException here.
                Double speed = (Double) it.next();
                List list = this.playbackSpeeds;
                if (list != null) {
                    list.add(Float.valueOf((float) speed.doubleValue()));
                }
                // Takes the first decimal digit: 1.5 gives 15 % 10 = 5 and the label "1.5x", while
                // 2.0 gives 20 % 10 = 0 and the label "2x".
                int tenths = (int) (speed * 10) % 10;
                List labels;
                // Floored modulo of the first decimal digit: non-zero keeps the fraction in the label
                if (Math.floorMod(tenths, 10) != 0) {
                    labels = this.speedLabels;
                    if (labels == null) {
                        continue;
                    }
                    // %s prints the Float's own string form, so 1.25 becomes "1.25x".
                    format = String.format("%sx", Arrays.copyOf(new Object[]{Float.valueOf((float) speed.doubleValue())}, 1));
                } else {
                    labels = this.speedLabels;
                    if (labels == null) {
                        continue;
                    }
                    // Truncates to an int so whole speeds lose the ".0", for example 1.0 becomes
                    // "1x".
                    format = String.format("%sx", Arrays.copyOf(new Object[]{Integer.valueOf((int) speed.doubleValue())}, 1));
                }
                Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
                labels.add(format);
            }
        }
        return this.playbackSpeeds;
    }

    private final void updateCastDeviceName(CastSession session) {
        // A missing session, missing device or empty friendly name clears the label and skips the
        // controller refresh below.
        if (session == null || session.getCastDevice() == null || TextUtils.isEmpty(session.getCastDevice().getFriendlyName())) {
            getBinding().tvDeviceName.setText("");
            return;
        }
        TextView textView = getBinding().tvDeviceName;
        StringBuilder sb = new StringBuilder();
        // Label reads as the localized "connect with" prefix followed directly by the device's
        // friendly name.
        sb.append(getString(R.string.vdo_connect_with));
        CastDevice device = session.getCastDevice();
        sb.append(device != null ? device.getFriendlyName() : null);
        textView.setText(sb.toString());
        // Passes a queue-status update to the media controller, which lets it refresh the controls
        // bound to it.
        getUIMediaController().onQueueStatusUpdated();
    }

    /**
     * Builds the caption search dialog: each query change searches the first caption, and tapping
     * a result seeks to that cue and closes the dialog.
     */
    private final void showCaptionSearchDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View inflate = getLayoutInflater().inflate(R.layout.vdo_caption_search_dialog_view, null, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        View findViewById = inflate.findViewById(R.id.et_search);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        final SearchView searchView = (SearchView) findViewById;
        View findViewById2 = inflate.findViewById(R.id.rv_search_result);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        final RecyclerView resultList = (RecyclerView) findViewById2;
        View findViewById3 = inflate.findViewById(R.id.tv_error_msg);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        final AppCompatTextView errorText = (AppCompatTextView) findViewById3;
        dialogBuilder.setView(inflate);
        final AlertDialog dialog = dialogBuilder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // The keyboard opens with the dialog so the user can type straight away.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        final CustomExpandedControlsActivity activity = this;
        // The adapter's tap callback receives the dialog so seekToCue can close it after seeking.
        final SubtitleResultAdapter resultAdapter = new SubtitleResultAdapter(this, cue -> seekToCue(activity, dialog, cue));
        resultList.setAdapter(resultAdapter);
        resultList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String str) {
                Intrinsics.checkNotNullParameter(str, "newText");
                // Clearing the query empties the results and hides any previous error instead of
                // searching.
                if (str.length() <= 0) {
                    resultAdapter.clear();
                    errorText.setVisibility(View.GONE);
                } else {
                    // Each non-empty change starts a new search with a fresh searcher; results and
                    // errors report back through the listener below.
                    CaptionSearcher captionSearcher = new CaptionSearcher();
                    ArrayList captionList = getCaptions();
                    // Only the first caption is searched; the search button is wired only when the
                    // list is non-empty, so index 0 exists.
                    Object caption = captionList != null ? captionList.get(0) : null;
                    SubtitleSearchListener searchListener = new SubtitleSearchListener() {
                        @Override
                        public void onError(SubtitleSearchListener.Error error) {
                            errorText.setVisibility(View.VISIBLE);
                            String errorMessage = "";

                            if (error != null) {
                                // Errors not listed here leave the message empty while the error
                                // view stays visible.
                                switch (error) {
                                    case CAPTION_NOT_SELECTED:
                                        errorMessage = getString(R.string.vdo_caption_not_selected);
                                        break;
                                    case UNABLE_TO_PARSE_CAPTION_FILE:
                                        errorMessage = getString(R.string.vdo_unable_to_parse_caption_file);
                                        break;
                                    case INVALID_FILE_URL:
                                        errorMessage = getString(R.string.vdo_invalid_file_url);
                                        break;
                                    case NETWORK_ERROR:
                                        errorMessage = getString(R.string.vdo_network_error);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            errorText.setText(errorMessage);
                        }

                        @Override
                        public void onResult(List list) {
                            errorText.setVisibility(View.GONE);
                            // A successful search hides the error view and replaces the adapter's
                            // results with the new list.
                            resultAdapter.setResults(list);
                        }
                    };
                    captionSearcher.search((Caption) caption, str, searchListener);
                }
                // Returning true marks the change as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String str) {
                Intrinsics.checkNotNullParameter(str, "query");
                // false leaves submit handling to the SearchView itself; searching already happens
                // as the text changes.
                return false;
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                // Runs once the dialog is shown, when its window exists for applyLayoutDirection
                // to read.
                applyLayoutDirection(dialog, searchView, dialogInterface);
            }
        });
        dialog.show();
    }

    /**
     * Needs castSessionManager from onResume and throws UninitializedPropertyAccessException when
     * the Cast context has not delivered it yet.
     */
    private final void showVolumeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View inflate = getLayoutInflater().inflate(R.layout.vdo_cast_volume, null);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        SeekBar seekBar = (SeekBar) inflate.findViewById(R.id.seek_bar_volume);
        dialogBuilder.setView(inflate);
        SessionManager sessionManager = castSessionManager;
        if (sessionManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("castSessionManager");
            sessionManager = null;
        }
        Intrinsics.checkNotNull(seekBar);
        SeekBarCastAwareVolumizer volumizer = new SeekBarCastAwareVolumizer(this, sessionManager, seekBar);
        // The volumizer observes the activity's lifecycle rather than the dialog's, so it stays
        // registered after the dialog closes.
        getLifecycle().addObserver(volumizer);
        dialogBuilder.create();
        dialogBuilder.setCancelable(true);
        // The builder's show() creates the dialog that appears and shows it.
        dialogBuilder.show();
    }

    /**
     * Adapts the Task success callback to the Kotlin Function1 built in onResume.
     */
    private static final void invokeCallback(Function1 callback, Object obj) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        callback.invoke(obj);
    }

    private static final void seekToCue(CustomExpandedControlsActivity activity, AlertDialog dialog, SubtitleCue cue) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (cue != null) {
            // Cue start times are passed unchanged as a millisecond position, unlike chapter
            // times, which are scaled from seconds.
            MediaSeekOptions seekOptions = new MediaSeekOptions.Builder().setPosition(cue.getStartTime()).build();
            Intrinsics.checkNotNullExpressionValue(seekOptions, "build(...)");
            RemoteMediaClient remoteMediaClient = activity.getUIMediaController().getRemoteMediaClient();
            // Throws if the remote client is gone when the result is tapped; a null cue does
            // nothing and leaves the dialog open.
            Intrinsics.checkNotNull(remoteMediaClient);
            remoteMediaClient.seek(seekOptions);
            dialog.dismiss();
        }
    }

    private static final void applyLayoutDirection(AlertDialog dialog, SearchView searchView, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(searchView, "searchView");

        Window window = dialog.getWindow();
        Intrinsics.checkNotNull(window);
        window.getDecorView().setLayoutDirection(android.R.attr.layoutDirection);
        searchView.setLayoutDirection(android.R.attr.layoutDirection);
    }

    /**
     * Opens the speed sheet with action code 1, which selectionListener handles; with no
     * configured speeds, no sheet is shown.
     */
    private static final void showSpeedDialog(CustomExpandedControlsActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        List speeds = activity.playbackSpeeds;
        OptionsBottomSheet optionsBottomSheet = null;

        List speedList = speeds != null ? CollectionsKt.toMutableList(speeds) : null;
        if (speedList != null) {
            // The sheet receives a copy of the speed list and the current index as a string so it
            // can show which entry is selected.
            optionsBottomSheet = OptionsBottomSheet.Companion.newInstance(1, String.valueOf(activity.speedIndex), new ArrayList(speedList));
        }

        if (optionsBottomSheet != null) {
            optionsBottomSheet.setActionCallback(activity.selectionListener);
        }
        if (optionsBottomSheet != null) {
            optionsBottomSheet.show(activity.getSupportFragmentManager(), VdoPlayerUIFragment.class.getName());
        }
    }

    private static final void onVolumeClick(CustomExpandedControlsActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.showVolumeDialog();
    }

    /**
     * Opens the chapter sheet with action code 2 and an empty selection marker; a null chapter
     * list shows nothing.
     */
    private static final void showChapterDialog(CustomExpandedControlsActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        PlayerOption playerOption = activity.playerOption;
        ArrayList chapters = playerOption != null ? playerOption.getChapters() : null;

        OptionsBottomSheet optionsBottomSheet = null;

        if (chapters != null) {
            ArrayList list = new ArrayList(chapters);
            optionsBottomSheet = OptionsBottomSheet.Companion.newInstance(2, "", list);
        }

        if (optionsBottomSheet != null) {
            optionsBottomSheet.setActionCallback(activity.selectionListener);
        }
        if (optionsBottomSheet != null) {
            optionsBottomSheet.show(activity.getSupportFragmentManager(), VdoPlayerUIFragment.class.getName());
        }
    }

    private static final void onCaptionSearchClick(CustomExpandedControlsActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.showCaptionSearchDialog();
    }

    /**
     * Called from the onResume callback with the current session, which may be null; it only
     * refreshes the device label.
     */
    public static final void onCastSessionChanged(CustomExpandedControlsActivity activity, CastSession session) {
        activity.updateCastDeviceName(session);
    }

    // Executor that drops the submitted work
    private static final void ignoreRunnable(Runnable command) {
    }

    /**
     * These static accessors let the listener and callbacks above read and write the private
     * fields; each only gets or sets its one field.
     */
    public static final void setCastSessionManager(CustomExpandedControlsActivity customExpandedControlsActivity, SessionManager sessionManager) {
        customExpandedControlsActivity.castSessionManager = sessionManager;
    }

    public static final void setSpeedIndex(CustomExpandedControlsActivity customExpandedControlsActivity, Integer num) {
        customExpandedControlsActivity.speedIndex = num;
    }

    public static final Integer getSpeedIndex(CustomExpandedControlsActivity customExpandedControlsActivity) {
        return customExpandedControlsActivity.speedIndex;
    }

    public static final List getSpeedLabels(CustomExpandedControlsActivity customExpandedControlsActivity) {
        return customExpandedControlsActivity.speedLabels;
    }

    public static final List getPlaybackSpeeds(CustomExpandedControlsActivity customExpandedControlsActivity) {
        return customExpandedControlsActivity.playbackSpeeds;
    }
}
