/*
 * Holds a download's service parameters as an ordered list of string key/value entries and moves
 * them between a Builder, a JSON string and an Android Parcel. Builder seeds nine fixed dss.*
 * keys, gathers numbered position URLs into a JSON object, and build stores that object as one
 * more string entry, dss.pos. toJson flattens the entries into one JSON object, and parse reads
 * such a string back through the same Builder. fromDownloadState pulls that string from the dlspec
 * field of a media3 download request's data. Parcel writing and reading keep entry order by
 * writing a count followed by key/value pairs.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.dash.VdoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DlServiceSpec implements Parcelable {

    /**
     * A spec from build holds ten entries with dss.pos last and shares its list with the Builder
     * that made it. A spec read from a Parcel holds as many entries as were written.
     */
    @NonNull
    public final List<Entry> entries;

    public static final class Entry {
        public final String key;
        public final String value;

        Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Builder {
        private final ArrayList<Entry> entries = new ArrayList<>();

        private final JSONObject positions = new JSONObject();

        /**
         * Values are stored as given, including null; parse passes null for dss.fbservers when
         * that key is absent.
         */
        public Builder(String mediaId, String location, String type, String meta,
                       String manifestUrl, String licenseUrl, String fallbackServers,
                       String licenseTokenParams, String downloadOptions) {
            entries.add(new Entry("dss.mid", mediaId));
            entries.add(new Entry("dss.loc", location));
            entries.add(new Entry("dss.type", type));
            entries.add(new Entry("dss.meta", meta));
            entries.add(new Entry("dss.manf", manifestUrl));
            entries.add(new Entry("dss.lic", licenseUrl));
            entries.add(new Entry("dss.fbservers", fallbackServers));
            entries.add(new Entry("dss.lictokenparams", licenseTokenParams));
            entries.add(new Entry("dss.dlopts", downloadOptions));
        }

        /**
         * Negative indexes and null or empty URLs are skipped silently, and a repeated index
         * overwrites the earlier URL. For example, index 2 with URL u stores "h_2": u.
         */
        public Builder putPosition(int index, String url) throws JSONException {
            if (index < 0 || VdoUtils.isNullOrEmpty(url)) {
                return this;
            }
            positions.put("h_" + index, url);
            return this;
        }

        /**
         * Each call appends another dss.pos entry to the same list. A second build therefore
         * leaves two dss.pos entries, and getValue returns the first one.
         */
        public DlServiceSpec build() {
            String positions = this.positions.toString();
            entries.add(new Entry("dss.pos", positions));
            return new DlServiceSpec(entries);
        }
    }

    private DlServiceSpec(List<Entry> entries) {
        this.entries = entries;
    }

    private DlServiceSpec(@NonNull Parcel in) {
        int n = in.readInt();
        entries = new ArrayList<>();
        for (int i = 0; i < n; ++i) {
            String key = in.readString();
            String value = in.readString();
            entries.add(new Entry(key, value));
        }
    }

    /**
     * Duplicate keys collapse to the last value. A null value removes the key, because
     * JSONObject.put with null removes the mapping, so an absent fallback list disappears from the
     * JSON.
     */
    public String toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        for (Entry entry: entries) {
            obj.put(entry.key, entry.value);
        }
        return obj.toString();
    }

    /**
     * A linear search that returns the first matching entry's value; null means either that no
     * entry has the key or that its stored value is null.
     */
    public @Nullable String getValue(String key) {
        for (Entry entry: entries) {
            if (entry.key.equals(key)) {
                return entry.value;
            }
        }
        return null;
    }

    /**
     * Each stage logs its own failure and lets the next stage run. Unreadable request data leaves
     * spec null and skips the dlspec lookup, so parse receives null. Only a failure inside parse
     * is also reported to ApiUsageTracker and turned into a null return.
     */
    @Nullable
    public static DlServiceSpec fromDownloadState(Download dl, Context context) {
        JSONObject spec;
        try {
            spec = new JSONObject(new String(dl.request.data, com.google.common.base.Charsets.UTF_8));
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logInfo("DlServiceSpec", Log.getStackTraceString(e));
            spec = null;
        }
        String specJson = null;
        if (spec != null) {
            try {
                specJson = spec.getString("dlspec");
            } catch (JSONException | NullPointerException e) {
                VdoUtils.logInfo("DlServiceSpec", Log.getStackTraceString(e));
            }
        }
        try {
            return parse(specJson);
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logInfo("DlServiceSpec", Log.getStackTraceString(e));
            ApiUsageTracker.getInstance(context).report(e, specJson, true);
        }
        return null;
    }

    @NonNull
    public static DlServiceSpec parse(String serviceSpecJson) throws JSONException {
        JSONObject spec = new JSONObject(serviceSpecJson);
        // dss.fbservers may be absent because toJson drops null values, so optString with a null
        // fallback restores null. Every other key must be present, or getString throws
        // JSONException.
        String fallback = spec.optString("dss.fbservers", null);
        Builder builder = new Builder(spec.getString("dss.mid"), spec.getString("dss.loc"),
                spec.getString("dss.type"), spec.getString("dss.meta"), spec.getString("dss.manf"),
                spec.getString("dss.lic"), fallback, spec.getString("dss.lictokenparams"),
                spec.getString("dss.dlopts"));
        // dss.pos holds a JSON object serialized to a string, so it is parsed a second time.
        JSONObject positions = new JSONObject(spec.getString("dss.pos"));
        Iterator<String> keys = positions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys have the form h_<index>, so "h_3" gives index 3, and passing each through
            // putPosition rebuilds the same positions object.
            String position = key.split("_")[1];
            String url = positions.getString(key);
            builder.putPosition(Integer.parseInt(position), url);
        }

        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The count goes first, then the key/value pairs. The Parcel constructor reads in the same
        // order, so both must change together.
        dest.writeInt(entries.size());
        for (Entry entry: entries) {
            dest.writeString(entry.key);
            dest.writeString(entry.value);
        }
    }

    public static final Creator<DlServiceSpec> CREATOR = new Creator<DlServiceSpec>() {
        @Override
        public DlServiceSpec createFromParcel(Parcel in) {
            return new DlServiceSpec(in);
        }

        @Override
        public DlServiceSpec[] newArray(int size) {
            return new DlServiceSpec[size];
        }
    };

}
