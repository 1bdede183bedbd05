/*
 * Describes one selectable audio, video or caption track and travels between components as a
 * Parcelable. Two shared instances stand for special choices, DISABLE_CAPTIONS with id -1 and
 * SET_ADAPTIVE with id -2, which toString recognises by identity. equals and hashCode compare id,
 * type, bitrate, size, language, groupId and streamIndex but ignore codec, mimeType and label, so
 * tracks differing only in those count as equal.
 */
package com.ralronia.aegis.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class Track implements Parcelable {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_CAPTIONS = 3;
    /**
     * Any other Track built with the same values, or this one after a parcel round trip, is equal
     * to it but is not the same object, so toString prints it as an ordinary track.
     */
    public static final Track DISABLE_CAPTIONS = new Track(-1, TYPE_CAPTIONS, -1, -1, -1, null, null, null, null);
    public static final Track SET_ADAPTIVE = new Track(-2, TYPE_VIDEO, -1, -1, -1, null, null, null, null);
    public static final Creator<Track> CREATOR = new Creator() {
        @Override
        public Track createFromParcel(Parcel parcel) {
            return new Track(parcel);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
    public final String codec;
    public final String mimeType;
    public final String groupId;
    public final int id;
    public final int type;
    public final String language;
    public final int bitrate;
    public final int width;
    public final int height;
    /**
     * Stays -1 when the nine-argument constructor is used, which also leaves groupId null.
     */
    public final int streamIndex;
    public final String label;

    /**
     * Takes height before width, while the parcel stores width before height.
     */
    public Track(int id, int type, int height, int width, int bitrate, String language, String label, String codec, String mimeType) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = -1;
        this.groupId = null;
    }

    public Track(int id, int type, int height, int width, int bitrate, String language, String label, String codec, String mimeType, String groupId, int streamIndex) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.language = language;
        this.label = label;
        this.groupId = groupId;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = streamIndex;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * shifts every later value.
     */
    protected Track(Parcel parcel) {
        this.id = parcel.readInt();
        this.type = parcel.readInt();
        this.bitrate = parcel.readInt();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.language = parcel.readString();
        this.streamIndex = parcel.readInt();
        this.groupId = parcel.readString();
        this.codec = parcel.readString();
        this.mimeType = parcel.readString();
        this.label = parcel.readString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            Track track = (Track)other;
            if (this.id != track.id) {
                return false;
            } else if (this.type != track.type) {
                return false;
            } else if (this.bitrate != track.bitrate) {
                return false;
            } else if (this.width != track.width) {
                return false;
            } else if (this.height != track.height) {
                return false;
            } else if (!Objects.equals(this.groupId, track.groupId)) {
                return false;
            } else if (this.streamIndex != track.streamIndex) {
                return false;
            } else {
                // Language is compared last and is null-safe: two null languages match, while null
                // and non-null do not.
                return this.language != null ? this.language.equals(track.language) : track.language == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = this.id;
        result = 31 * result + this.type;
        result = 31 * result + this.bitrate;
        result = 31 * result + this.width;
        result = 31 * result + this.height;
        // Hashes the same fields equals compares, with nulls counted as 0, so equal tracks share a
        // hash code.
        result = 31 * result + (this.language != null ? this.language.hashCode() : 0);
        result = 31 * result + (this.groupId != null ? this.groupId.hashCode() : 0);
        result = 31 * result + this.streamIndex;
        return result;
    }

    @Override
    public String toString() {
        if (this == DISABLE_CAPTIONS) {
            return "Turn off captions";
        } else if (this == SET_ADAPTIVE) {
            return "Auto";
        } else {
            String typeName;
            // Types outside the three named constants, including TYPE_UNKNOWN, print as unknown.
            if (this.type == TYPE_AUDIO) {
                typeName = "aud";
            } else if (this.type == TYPE_VIDEO) {
                typeName = "vid";
            } else if (this.type == TYPE_CAPTIONS) {
                typeName = "sub";
            } else {
                typeName = "unknown";
            }

            // Bitrate uses integer division, so 2,500,000 prints as 2441kbps and anything under
            // 1024 as 0kbps.
            return "[" + this.id + ": " + typeName + ", " + this.language + ", " + this.width + " x " + this.height + ", " + this.bitrate / 1024 + "kbps, groupId " + this.groupId + ", streamIndex " + this.streamIndex + ", codec " + this.codec + ", mimeType " + this.mimeType + "]";
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeInt(this.type);
        parcel.writeInt(this.bitrate);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeString(this.language);
        parcel.writeInt(this.streamIndex);
        parcel.writeString(this.groupId);
        parcel.writeString(this.codec);
        parcel.writeString(this.mimeType);
        parcel.writeString(this.label);
    }
}
