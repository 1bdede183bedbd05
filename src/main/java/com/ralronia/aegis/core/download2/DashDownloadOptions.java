package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Download options of a DASH video, with what the download and its license step need: the
 * manifest (URL and the meta it came with), the license URL and fallback, the authorized manifest
 * URL, the auth JSON, and the poster and captions to save beside the media.
 */
public class DashDownloadOptions extends DownloadOptions {
    /** License URL. */
    public final String drmData;
    public final String manifestUrl;
    /** The video's meta (spec JSON). */
    public final String manifestData;
    public final String posterUrl;
    public final String scrubUrl = null;
    public final List<Caption> captions = new ArrayList<>();
    /** Auth JSON {"token", "videoId", "playbackInfo"} for the license request. */
    public final String key;
    /** Meta of the download spec. */
    public final String clientKey;
    /** Manifest URL of the download spec, with its auth token. */
    public final String clientSecret;
    /** License URL of the download spec. */
    public final String uid;
    /** Fallback license servers of the download spec, as a JSON array (or null). */
    public final String userId;

    public DashDownloadOptions(String videoId, MediaInfo mediaInfo, Track[] tracks, String specJson,
                               String streamUrl, String fallbackUrl, String authUrl, String licenseUrl,
                               String meta, List<String> keys, List<String> auxUrls, String sessionKey) {
        super(videoId, mediaInfo, tracks);
        this.drmData = licenseUrl;
        this.manifestUrl = streamUrl;
        this.manifestData = specJson;
        this.key = meta;
        this.clientKey = specJson;
        this.clientSecret = authUrl;
        this.uid = licenseUrl;
        this.userId = fallbackUrl != null ? new JSONArray().put(fallbackUrl).toString() : null;
        String poster = null;
        try {
            JsonConfig spec = new JsonConfig(specJson);
            String[] posters = spec.getPosterUrls();
            poster = posters.length > 0 ? posters[posters.length - 1] : null;
            spec.addCaptions(captions);
        } catch (JSONException ignored) {
            // a spec that does not parse has no poster or captions to save
        }
        this.posterUrl = poster;
    }
}
