/*
 * Shows a bottom sheet that fetches a video's download options in the background, lists the
 * downloadable tracks as radio buttons and passes the chosen track indices to a DownloadListener.
 * onViewCreated shows a progress layout and starts fetchOptions on a HandlerThread. fetchOptions
 * picks the token or OTP route and hands optionsCallback to OptionsDownloader. On success the
 * callback swaps the progress layout for the scroll view and builds the buttons through
 * setOptions, populateTrackGroups and addTrackButtons. selectedIndices is the shared selection:
 * the first audio track is pre-added, button toggles add or remove entries, and startDownload
 * sorts and delivers them together with usingToken.
 */
package com.ralronia.aegis.core.playback2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.ui.BottomSheetOptionSelectorBinding;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * The dialog registers itself as the check listener of every track button it creates, so one
 * onCheckedChanged call serves all of them.
 */
public class OptionSelectorDialog extends BottomSheetDialogFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Holds positions in options.availableTracks as boxed Integers, without duplicates. Because
     * the list is raw, each element is cast back to int when it is read.
     */
    private final List selectedIndices = new ArrayList<>();
    /**
     * At most one of these two listeners is needed, and either may be null; when both are set, the
     * token listener's result overwrites the OTP listener's in fetchOptions.
     */
    private final VdoPlayerUIFragment.OnSaveOfflineListener otpListener;
    private final VdoPlayerUIFragment.OnSaveOfflineListenerV2 tokenListener;
    private DownloadOptions options;
    /**
     * OptionsDownloader reports through this callback, whichever route fetchOptions took.
     */
    OptionsDownloader.Callback optionsCallback = new OptionsDownloader.Callback() {
        @Override
        public void onOptionsReceived(DownloadOptions options) {
            Log.i("OptionSelectorDialog", "onOptionsReceived");
            binding.scrollView.setVisibility(View.VISIBLE);
            binding.progressLayout.setVisibility(View.GONE);
            // requireContext inside setOptions throws IllegalStateException once the fragment is
            // no longer attached, so a late result is logged instead of crashing.
            try {
                setOptions(options, options.mediaInfo.duration);
            } catch (IllegalStateException e) {
                VdoUtils.logError("OptionSelectorDialog", Log.getStackTraceString(e));
            }
        }

        @Override
        public void onOptionsNotReceived(ErrorDescription error) {
            String msg = "onOptionsNotReceived : " + error.toString();
            Log.e("OptionSelectorDialog", msg);
            Toast.makeText(requireContext(),msg,Toast.LENGTH_LONG).show();
            dismiss();
        }
    };
    private String otp;
    private String playbackInfo;
    private String customPlayerId;
    private DownloadListener listener;
    private long duration;
    private BottomSheetOptionSelectorBinding binding;
    /**
     * Set in fetchOptions to true when either listener returned a stored value, and later passed
     * to onDownloadRequested.
     */
    private Boolean usingToken = false;

    @Override
    public int getTheme() {
        return R.style.NoBackgroundDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // The sheet opens fully expanded, so the whole track list is visible without dragging it
        // up.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    private void startDownload() {
        // An empty selection only shows a toast and leaves the dialog open, so the user can still
        // pick a track.
        if (selectedIndices.size() < 1) {
            Toast.makeText(requireContext(), getResources().getString(R.string.vdo_select_any_one_track_to_download), Toast.LENGTH_LONG).show();
            return;
        }
        int[] trackIndices = new int[selectedIndices.size()];
        for (int i = 0; i < selectedIndices.size(); i++) {
            trackIndices[i] = (int) selectedIndices.get(i);
        }
        // The indices are sorted ascending before they are delivered. For example, if the audio
        // track at index 0 was pre-added and the video track at index 3 was then checked, the
        // listener receives [0, 3].
        Arrays.sort(trackIndices);
        listener.onDownloadRequested(options, trackIndices, usingToken);
        dismiss();
    }

    /**
     * Combines the video and audio bitrates, then converts to kbps with integer division. For
     * example, 800000 + 128000 = 928000, and 928000 / 1024 = 906 kbps. The size estimate uses the
     * same combined bitrate together with the media duration.
     */
    private static String buildOptionLabel(Context context, Track track, Track audioTrack, long duration) {
        return "Bitrate: " + ((track.bitrate + (audioTrack != null ? audioTrack.bitrate : 0)) / 1024) + " kbps, "
                + "Size: " + PlayerUtils.INSTANCE.formatDownloadSize(track.bitrate + (audioTrack != null ? audioTrack.bitrate:0), duration);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) compoundButton;
            int index = (int) radioButton.getTag();
            if (!radioButton.isChecked()) {
                // The value is boxed to Integer so that List.remove(Object) runs and removes that
                // value; remove(int) would remove the entry at that position instead.
                selectedIndices.remove((Integer) index);
            } else {
                // The contains check keeps an index from being added twice, for example when the
                // pre-selected audio index is checked again.
                if (!selectedIndices.contains(index))
                    selectedIndices.add(index);
            }
        }
    }

    /**
     * Only the inputs are stored here; options are fetched later, once the view exists.
     */
    public OptionSelectorDialog(String otp, String playbackInfo, String customPlayerId, DownloadListener listener, VdoPlayerUIFragment.OnSaveOfflineListenerV2 tokenListener, VdoPlayerUIFragment.OnSaveOfflineListener otpListener) {
        this.listener = listener;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.customPlayerId = customPlayerId;
        this.otpListener = otpListener;
        this.tokenListener = tokenListener;
    }

    private void onDownloadClick(View v) {
        startDownload();
    }

    private void clearAndDismiss() {
        selectedIndices.clear();
        dismiss();
    }

    private void onCancelClick(View v) {
        clearAndDismiss();
    }

    /**
     * Runs on the background thread started by downloadOptionsInBackground. A value stored by a
     * listener takes precedence over the otp argument.
     */
    private void fetchOptions(String playbackInfo, String otp, String customPlayerId) {
        String videoId = null;
        String otpOrToken = null;
        try {
            // If this throws, videoId stays null. The token path then throws at the null check,
            // and the outer catch only logs it, so no callback fires.
            videoId = VdoUtils.decodeVideoId(playbackInfo);

            if (otpListener != null)
                otpOrToken = otpListener.retrievePersistableOtp(videoId);

            if (tokenListener != null)
                otpOrToken = tokenListener.retrievePersistableToken(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            VdoUtils.logError("OptionSelectorDialog", Log.getStackTraceString(e));
        }
        // usingToken is decided before the fallback, so it reflects only what the listeners
        // returned, not the otp argument.
        usingToken = (otpOrToken != null);
        otpOrToken = otpOrToken != null ? otpOrToken : otp;

        try {
            // The token path sends the decoded video id, and the OTP path sends the playback info.
            if (VdoUtils.isDottedPair(otpOrToken)) {
                if (videoId == null) throw new IllegalArgumentException("Invalid media id");
                OptionsDownloader optionsDownloader = new OptionsDownloader(requireContext());
                optionsDownloader.downloadOptionsWithToken(otpOrToken, videoId, customPlayerId, optionsCallback);

            } else {
                OptionsDownloader optionsDownloader = new OptionsDownloader(requireContext());
                optionsDownloader.downloadOptionsWithOtp(otpOrToken, playbackInfo, customPlayerId, optionsCallback);
            }
        } catch (Exception e) {
            Log.e("OptionSelectorDialog", Log.getStackTraceString(e));
        }
    }

    /**
     * Each video button is labelled with the combined bitrate of that video track and the chosen
     * audio track. Its tag is the track's index in tracks, which onCheckedChanged reads back.
     */
    private void addTrackButtons(ViewGroup parent, int buttonBackground, Track[] tracks, int[] trackIndices, Track audioTrack) {
        for (int trackIndex : trackIndices) {
            Track track = tracks[trackIndex];
            RadioButton button = new RadioButton(requireContext());
            button.setText(OptionSelectorDialog.buildOptionLabel(requireContext(), track, audioTrack, duration));
            button.setBackgroundResource(buttonBackground);
            button.setTag(trackIndex);
            button.setPadding(10,10,10,10);
            button.setOnCheckedChangeListener(this);
            parent.addView(button);
        }

        // The audio-only button shares its index with the entry already pre-added by
        // populateTrackGroups. Checking it therefore adds nothing new, while unchecking it removes
        // the audio index.
        if (trackIndices.length == 0 && audioTrack != null) {
            //no video track available, audio should be selectable
            RadioButton button = new RadioButton(requireContext());
            button.setText(OptionSelectorDialog.buildOptionLabel(requireContext(), audioTrack, null, duration));
            button.setBackgroundResource(buttonBackground);
            // the audio track's position in tracks
            button.setTag(Arrays.asList(tracks).indexOf(audioTrack));
            button.setPadding(10,10,10,10);
            button.setOnCheckedChangeListener(this);
            parent.addView(button);
        }
    }

    private void populateTrackGroups(ViewGroup rootLayout, Context context, Track[] tracks) {
        // Resolves the theme's selectableItemBackground to a resource id, falling back to 0 if the
        // theme lacks it. The TypedArray is recycled right after it is read.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        int buttonBackground = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        int[] audioIndices = indicesOfType(tracks, Track.TYPE_AUDIO);
        Log.i("OptionSelectorDialog", audioIndices.length + " audio tracks at " + Arrays.toString(audioIndices));
        // Only the first audio track is used: it is selected automatically and added to every
        // video label. Any other audio tracks are never offered.
        if (audioIndices.length != 0)
            selectedIndices.add(audioIndices[0]);
        Track audioTrack = audioIndices.length != 0 ? tracks[audioIndices[0]] : null;

        int[] videoIndices = indicesOfType(tracks, Track.TYPE_VIDEO);
        Log.i("OptionSelectorDialog", videoIndices.length + " video tracks at " + Arrays.toString(videoIndices));
        addTrackButtons(binding.videoGroup, buttonBackground, tracks, videoIndices, audioTrack);
    }

    /**
     * The binding must already exist, so this can only run after onCreateView.
     */
    void setOptions(DownloadOptions options,long duration) {
        this.options = options;
        this.duration = duration;
        populateTrackGroups(binding.rootLayout, requireContext(), this.options.availableTracks);
    }

    /**
     * Runs fetchOptions on a new background looper thread so the network request stays off the
     * main thread; quitSafely lets that one task finish before the thread ends.
     */
    void downloadOptionsInBackground(String otp, String playbackInfo, String customPlayerId) {
        HandlerThread thread = new HandlerThread("OptionSelectorDialog");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // The lambda reorders the arguments, because fetchOptions takes playbackInfo first.
        handler.post(() -> OptionSelectorDialog.this.fetchOptions(playbackInfo, otp, customPlayerId));
        thread.quitSafely();
    }

    /**
     * Collects the positions of matching tracks in array order; for types [video, audio, video],
     * asking for video gives [0, 2]. Returns an empty array when no track matches.
     */
    private static int[] indicesOfType(Track[] tracks, int type) {
        List indices = new ArrayList<>();
        for (int i = 0; i < tracks.length; i++) {
            if (type == tracks[i].type) {
                indices.add(i);
            }
        }
        int[] allIndices = new int[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            allIndices[i] = (int) indices.get(i);
        }
        return allIndices;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = BottomSheetOptionSelectorBinding.inflate(inflater,container,false);

        // The sheet takes the activity's layout direction, so right-to-left locales mirror its
        // contents.
        int layoutDirection = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(R.drawable.vdo_rounded_dialog);
        binding.getRoot().setLayoutDirection(layoutDirection);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.progressLayout.setVisibility(View.VISIBLE);
        binding.scrollView.setVisibility(View.GONE);

        binding.closeButton.setOnClickListener(this::onCancelClick);
        binding.downloadButton.setOnClickListener(this::onDownloadClick);
        try {
            downloadOptionsInBackground(otp, playbackInfo, customPlayerId);
        } catch (Exception e) {
            Log.e("OptionSelectorDialog", Log.getStackTraceString(e));
        }
    }

    /**
     * trackIndices arrive sorted ascending and index into options.availableTracks; isUsingToken
     * carries the dialog's usingToken flag.
     */
    public interface DownloadListener {
        void onDownloadRequested(DownloadOptions options, int[] trackIndices, boolean isUsingToken);
    }
}
