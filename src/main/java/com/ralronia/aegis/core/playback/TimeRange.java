/*
 * Carries a start and end time in milliseconds plus a validity flag, and can travel through an
 * Android Parcel. The no-argument constructor makes a zero range marked invalid, while the
 * two-argument one marks any given range valid.
 */
package com.ralronia.aegis.core.playback;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeRange implements Parcelable {
    public static final Parcelable.Creator<TimeRange> CREATOR = new Parcelable.Creator<TimeRange>() {
        @Override
        public TimeRange createFromParcel(Parcel source) {
            return new TimeRange(source);
        }

        @Override
        public TimeRange[] newArray(int size) {
            return new TimeRange[size];
        }
    };
    public final long startMs;
    public final long endMs;
    public boolean valid;

    public TimeRange() {
        this.startMs = 0;
        this.endMs = 0;
        valid = false;
    }

    public TimeRange(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.valid = true;
    }

    /**
     * Reads fields in the order writeToParcel writes them: start, end, then one byte where any
     * nonzero value means valid; changing either order would scramble the values.
     */
    protected TimeRange(Parcel in) {
        this.startMs = in.readLong();
        this.endMs = in.readLong();
        this.valid = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.startMs);
        dest.writeLong(this.endMs);
        dest.writeByte(this.valid ? (byte) 1 : (byte) 0);
    }
}
