package com.ralronia.aegis.core.playback;

/**
 * What the player's current media item is: an offline or online playback of a media id, with the
 * meta it was loaded with.
 */
public final class ContentKeyInfo {
    private final boolean offline;
    private final String metaData;
    private final String mediaId;

    public ContentKeyInfo(boolean offline, String metaData, String mediaId) {
        this.offline = offline;
        this.metaData = metaData;
        this.mediaId = mediaId;
    }

    public boolean isOffline() {
        return offline;
    }

    public String getMetaData() {
        return metaData;
    }

    /** The media id, under which the offline key of a download is tracked. */
    public String getKeyId() {
        return mediaId;
    }
}
