package com.ralronia.aegis.core.download2;

/**
 * An offline license as fetched for a download: its key set id, the annotation (watermark) code and
 * security level the license server sent, and its remaining license and playback durations.
 */
public final class LicenseInfo {
    private final byte[] keySetId;
    private final String annotationCode;
    private final String securityLevel;
    public final long licenseDurationSec;
    public final long playbackDurationSec;

    public LicenseInfo(byte[] keySetId, String annotationCode, String securityLevel,
                       long licenseDurationSec, long playbackDurationSec) {
        this.keySetId = keySetId;
        this.annotationCode = annotationCode;
        this.securityLevel = securityLevel;
        this.licenseDurationSec = licenseDurationSec;
        this.playbackDurationSec = playbackDurationSec;
    }

    public byte[] getKeySetId() {
        return keySetId;
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }
}
