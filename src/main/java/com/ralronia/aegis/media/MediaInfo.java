package com.ralronia.aegis.media;

/**
 * The media being played or downloaded. Type 1 is online, 2 a downloaded copy, 3 download options.
 */
public final class MediaInfo {
    public final int type;
    public final String mediaId;
    public final String title;
    public final String description;
    public final long duration;

    public MediaInfo(int type, String mediaId, String title, String description, long durationMs) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = durationMs;
    }
}
