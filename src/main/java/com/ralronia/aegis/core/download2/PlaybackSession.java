/*
 * Holds the inputs of one playback or download request in final fields set once by the
 * constructor, with equals and hashCode based on their values. Both methods use the same fields
 * and leave out trackList, and both compare trackIndexes by contents. The list and array are
 * stored as the references passed in, not copied.
 */
package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class PlaybackSession {

    public final String videoId, title;
    public final String otp, playbackInfo, token;
    public final String licenseUrl;
    public final boolean offline;

    public final ArrayList trackList;
    public final String audioLanguage;
    public final String captionLanguage;
    public final String downloadPath;
    public final String drmScheme;
    public final String userAgent;
    public final String sessionId;
    public final MediaInfo mediaInfo;
    public final int[] trackIndexes;

    /**
     * The parameter order differs from the field order: licenseUrl and offline come last, after
     * trackIndexes.
     */
    public PlaybackSession(String videoId,
                           String title,
                           String otp,
                           String playbackInfo,
                           String token,
                           ArrayList trackList,
                           String audioLanguage,
                           String captionLanguage,
                           String downloadPath,
                           String drmScheme,
                           String userAgent,
                           String sessionId,
                           MediaInfo mediaInfo,
                           int[] trackIndexes,
                           String licenseUrl,
                           boolean offline) {
        this.videoId = videoId;
        this.title = title;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.token = token;
        this.trackList = trackList;
        this.audioLanguage = audioLanguage;
        this.captionLanguage = captionLanguage;
        this.downloadPath = downloadPath;
        this.drmScheme = drmScheme;
        this.userAgent = userAgent;
        this.sessionId = sessionId;
        this.mediaInfo = mediaInfo;
        this.trackIndexes = trackIndexes;
        this.licenseUrl = licenseUrl;
        this.offline = offline;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || PlaybackSession.class != obj.getClass()) return false;

        final PlaybackSession that = (PlaybackSession) obj;
        // videoId and title are compared by calling equals on this object's values, so they must
        // be non-null here; every other field is compared null-safely, and Arrays.equals treats
        // two null index arrays as equal.
        return videoId.equals(that.videoId)
                && title.equals(that.title)
                && Objects.equals(otp, that.otp)
                && Objects.equals(playbackInfo, that.playbackInfo)
                && Objects.equals(token, that.token)
                && Objects.equals(licenseUrl, that.licenseUrl)
                && Objects.equals(offline, that.offline)
                && Objects.equals(audioLanguage, that.audioLanguage)
                && Objects.equals(captionLanguage, that.captionLanguage)
                && Objects.equals(downloadPath, that.downloadPath)
                && Objects.equals(drmScheme, that.drmScheme)
                && Objects.equals(userAgent, that.userAgent)
                && Objects.equals(sessionId, that.sessionId)
                && Objects.equals(mediaInfo, that.mediaInfo)
                && Arrays.equals(trackIndexes, that.trackIndexes);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal sessions always hash alike. Each step
        // multiplies by 31 and adds the next hash, a null field adding 0; with a videoId hash of 1
        // and a title hash of 2, the result is 31*1+2 = 33 before otp is folded in.
        int result = videoId.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + ((otp != null) ? otp.hashCode() : 0);
        result = 31 * result + ((playbackInfo != null) ? playbackInfo.hashCode() : 0);
        result = 31 * result + ((token != null) ? token.hashCode() : 0);
        result = 31 * result + ((audioLanguage != null) ? audioLanguage.hashCode() : 0);
        result = 31 * result + ((captionLanguage != null) ? captionLanguage.hashCode() : 0);
        result = 31 * result + ((downloadPath != null) ? downloadPath.hashCode() : 0);
        result = 31 * result + ((drmScheme != null) ? drmScheme.hashCode() : 0);
        result = 31 * result + ((userAgent != null) ? userAgent.hashCode() : 0);
        result = 31 * result + ((sessionId != null) ? sessionId.hashCode() : 0);
        result = 31 * result + ((mediaInfo != null) ? mediaInfo.hashCode() : 0);
        result = 31 * result + ((licenseUrl != null) ? licenseUrl.hashCode() : 0);
        // The boolean adds 1 when offline and 0 otherwise.
        result = 31 * result + (offline ? 1 : 0);
        result = 31 * result + Arrays.hashCode(trackIndexes);
        return result;
    }
}
