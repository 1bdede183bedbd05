/*
 * Turns a stored DlServiceSpec into a PlaybackSession by reading its dss.* entries by key. The
 * dss.meta entry is parsed as a JsonConfig for the title, channel, duration, offline flag and
 * annotation code, and dss.dlopts supplies the track ids. dss.pos supplies the alternate URL with
 * the highest position. The directory and file names come from the last path segment of the
 * manifest URL and of the alternate URL.
 */
package com.ralronia.aegis.core.download2;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecParser {

    private final DlServiceSpec spec;
    private final String mediaId;

    public SpecParser(DlServiceSpec spec, String mediaId) {
        this.spec = spec;
        this.mediaId = mediaId;
    }

    /**
     * Returns the URL stored under the highest h_<n> key, or null when dss.pos is null, empty or
     * has no keys. For example, {"h_0":a,"h_2":b} gives b.
     */
    private String findLatestUrl() throws JSONException {
        String posJson = spec.getValue("dss.pos");
        String url = null;
        if (VdoUtils.isNullOrEmpty(posJson)) {
            return null;
        }
        JSONObject positions = new JSONObject(posJson);
        Iterator<String> keys = positions.keys();
        String lastKey = null;
        int last = -1;
        while (keys.hasNext()) {
            String key = keys.next();
            int pos = Integer.parseInt(key.split("_")[1]);
            if (pos > last) {
                lastKey = key;
                last = pos;
            }
        }
        if (lastKey != null) {
            url = positions.getString(lastKey);
        }
        return url;
    }

    /**
     * A null input gives an empty list, so a spec with no dss.fbservers entry still parses.
     */
    @NonNull
    public ArrayList<String> parseStringArray(String jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        if (jsonArray != null) {
            JSONArray array = new JSONArray(jsonArray);
            for (int i = 0; i < array.length(); ++i) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    /**
     * Track ids come from the tids array in dss.dlopts, so {"tids":[3,5]} gives [3, 5]. A missing
     * or empty options string fails with a JSONException, just like malformed JSON.
     */
    private int[] parseTrackIds() throws JSONException {
        String options = spec.getValue("dss.dlopts");
        if (VdoUtils.isNullOrEmpty(options)) {
            throw new JSONException("empty options");
        }
        JSONArray ids = new JSONObject(options).getJSONArray("tids");
        int[] tids = new int[ids.length()];
        for (int i = 0; i < ids.length(); ++i) {
          tids[i] = ids.getInt(i);
        }
        return tids;
    }

    public PlaybackSession toDownloadInfo()
            throws JSONException {
        String dpath = spec.getValue("dss.type");
        String mid = mediaId;
        String dloc = spec.getValue("dss.loc");

        String manifestUrl = spec.getValue("dss.manf");
        String licenseUrl = spec.getValue("dss.lic");
        ArrayList<String> fallbackUrls = parseStringArray(spec.getValue("dss.fbservers"));
        String licenseMetadata = spec.getValue("dss.lictokenparams");
        String metaData = spec.getValue("dss.meta");

        // The last path segment of the manifest URL names the directory, and ".ori" is appended
        // for the file, so a URL ending in /abc gives abc and abc.ori.
        String dirName = Uri.parse(manifestUrl).getLastPathSegment();
        String manifestFile =dirName + ".ori";
        JsonConfig meta = new JsonConfig(metaData);

         String title = meta.getTitle();
         String channel = meta.getChannel();
         long duration = meta.getDuration();
         boolean offline = meta.isOffline();
         String ac = meta.getAnnotationCode();

        // The media type 3 matches the value DownloadOptionsFetcher passes when it builds
        // MediaInfo.
        MediaInfo mediaInfo = new MediaInfo(3, mediaId, title, channel, duration);
        int[] tids = parseTrackIds();

        String alternate = findLatestUrl();
        String alternateFile = null;
        if (alternate != null) {
            alternateFile = Uri.parse(alternate).getLastPathSegment();
        }

        return new PlaybackSession(mid, dpath, metaData, manifestUrl,
                licenseUrl, fallbackUrls, licenseMetadata, alternate,
                dloc, alternateFile, dirName, manifestFile, mediaInfo, tids, ac, offline);
    }
}
