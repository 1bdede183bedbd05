/*
 * Draws captions over the video: a SubtitleView fills the frame, and as a TextOutput this view
 * receives each cue group and shows its cues.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.ui.SubtitleView;

/**
 * Shows the captions (cues) the player outputs over the video.
 */
public class PlayerOverlayView extends FrameLayout implements TextOutput {
    private final SubtitleView subtitleView;

    public PlayerOverlayView(Context context) {
        super(context);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        // Each call replaces the shown cues, so an empty group clears them.
        subtitleView.setCues(cueGroup.cues);
    }
}
