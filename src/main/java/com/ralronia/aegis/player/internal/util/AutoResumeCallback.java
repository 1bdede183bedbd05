package com.ralronia.aegis.player.internal.util;

/**
 * Asked whether to resume a video from a saved position; the app resumes or restarts it.
 */
public interface AutoResumeCallback {
    void autoResumeVideo(int resumePositionMs);
}
