package com.ralronia.aegis.core.meta;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a video's meta (spec) JSON as the meta server sends it:
 * <pre>
 * {"id", "title", "description", "channel", "duration": "&lt;seconds&gt;", "offline", "annotationCode",
 *  "techs": ["dash", "hlse"],
 *  "dash": {"url": "&lt;MPD URL ending :authToken&gt;", "licenseUrl": "&lt;.../wv...:authToken&gt;",
 *           "fallbackUrls": [], "fallbackLicenseServers": [], "mediaUrls": [], "aux": [], "enforceAL3"},
 *  "hlse": {"url"},
 *  "captions": [{"url", "lang", "label", "isDefault", "captionName"}], "posters": [{"url", "height"}],
 *  "chapters": [{"title", "startTime"}], "aspectRatio", "audioOnly", "playerConfig": {...},
 *  "fallbackErrorCodes": [], "maxBitrateKbps", "integrity": {"cloudProjectNumber", "synchronous"},
 *  "errorMsgs", "language"}
 * </pre>
 * Several callers know the same reading under different names; those names are kept side by side.
 */
public class JsonConfig {
    private final JSONObject json;

    public JsonConfig(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getChannel() {
        return json.optString("channel");
    }

    public String getAnnotationCode() {
        return json.optString("annotationCode", null);
    }

    public boolean isOffline() {
        return json.optBoolean("offline");
    }

    /** Duration in milliseconds; the meta gives whole seconds. */
    public long getDuration() {
        return json.optLong("duration") * 1000;
    }

    public long getDurationMs() {
        return getDuration();
    }

    public int getMaxBitrateKbps() throws JSONException {
        return json.optInt("maxBitrateKbps");
    }

    public ArrayList<Integer> getFallbackErrorCodes() throws JSONException {
        ArrayList<Integer> codes = new ArrayList<>();
        JSONArray array = json.optJSONArray("fallbackErrorCodes");
        for (int i = 0; array != null && i < array.length(); i++) {
            codes.add(array.getInt(i));
        }
        return codes;
    }

    /** The Google Cloud project number for Play Integrity; null when the video asks for none. */
    public String getAnnotationUrl() {
        JSONObject integrity = json.optJSONObject("integrity");
        return integrity != null ? integrity.optString("cloudProjectNumber", null) : null;
    }

    /** Whether the integrity check must finish (or fail into a skipped result) before playback. */
    public boolean isForceZeroAsset() {
        JSONObject integrity = json.optJSONObject("integrity");
        return integrity != null && integrity.optBoolean("synchronous");
    }

    public MediaInfo getMediaInfo() {
        return new MediaInfo(1, json.optString("id"), getTitle(), getDescription(), getDuration());
    }

    // delivery techs, in the order the meta prefers them

    public String[] getTechs() throws JSONException {
        return strings(json.getJSONArray("techs"));
    }

    public String[] getFormats() throws JSONException {
        return getTechs();
    }

    public String[] getTypes() throws JSONException {
        return getTechs();
    }

    // URLs

    public String getManifestUrl(String tech) throws JSONException {
        return json.getJSONObject(tech).getString("url");
    }

    public String getDashUrl() throws JSONException {
        return getManifestUrl("dash");
    }

    public String getStreamUrl(String format) throws JSONException {
        return getManifestUrl(format);
    }

    public String getUrlFor(String type) throws JSONException {
        return getManifestUrl(type);
    }

    public String getLicenseUrl() throws JSONException {
        return json.getJSONObject("dash").getString("licenseUrl");
    }

    public String getLicenseServerUrl() throws JSONException {
        return getLicenseUrl();
    }

    public String[] getFallbackUrls() throws JSONException {
        return strings(json.getJSONObject("dash").getJSONArray("fallbackUrls"));
    }

    /** The fallback license servers as the text of a JSON array. */
    public String getFallbackLicenseServers() throws JSONException {
        return json.getJSONObject("dash").getJSONArray("fallbackLicenseServers").toString();
    }

    public String[] getPosterUrls() {
        JSONArray posters = json.optJSONArray("posters");
        String[] urls = new String[posters != null ? posters.length() : 0];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = posters.optJSONObject(i).optString("url");
        }
        return urls;
    }

    public String[] getPosters() {
        return getPosterUrls();
    }

    /** Adds the URLs of the media files to download (the segments the manifest names). */
    public void fillMediaUrls(List<String> urls) throws JSONException {
        JSONArray array = json.getJSONObject("dash").optJSONArray("mediaUrls");
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.getString(i));
        }
    }

    /** Adds the auxiliary files of a download (captions, posters) and returns the list. */
    public List<String> collectAux(List<String> urls) throws JSONException {
        JSONArray array = json.getJSONObject("dash").optJSONArray("aux");
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.getString(i));
        }
        return urls;
    }

    // captions

    public void readCaptions(List<Caption> captions) {
        JSONArray array = json.optJSONArray("captions");
        for (int i = 0; array != null && i < array.length(); i++) {
            captions.add(Caption.Companion.fromJSON(array.optJSONObject(i)));
        }
    }

    public void fillCaptions(List<Caption> captions) {
        readCaptions(captions);
    }

    public void addCaptions(List<Caption> captions) throws JSONException {
        readCaptions(captions);
    }

    // player options

    /**
     * The options the player shows for this video. The app's config map (VdoInitParams.configMap)
     * is laid over the meta's player settings.
     */
    public PlayerOption toPlayerOption(String mediaId, Map<String, Object> configMap) {
        ArrayList<Chapter> chapters = new ArrayList<>();
        JSONArray chapterArray = json.optJSONArray("chapters");
        for (int i = 0; chapterArray != null && i < chapterArray.length(); i++) {
            JSONObject chapter = chapterArray.optJSONObject(i);
            chapters.add(new Chapter(chapter.optString("title"), chapter.optString("startTime")));
        }
        ArrayList<Caption> captions = new ArrayList<>();
        readCaptions(captions);
        ArrayList<Posters> posters = new ArrayList<>();
        JSONArray posterArray = json.optJSONArray("posters");
        for (int i = 0; posterArray != null && i < posterArray.length(); i++) {
            JSONObject poster = posterArray.optJSONObject(i);
            posters.add(new Posters(poster.optString("url"), poster.optInt("height")));
        }
        JSONObject playerConfig = json.optJSONObject("playerConfig");
        try {
            playerConfig = new JSONObject(playerConfig != null ? playerConfig.toString() : "{}");
            if (configMap != null && !configMap.isEmpty()) {
                JSONObject settings = playerConfig.optJSONObject("settings");
                if (settings == null) {
                    settings = new JSONObject();
                    playerConfig.put("settings", settings);
                }
                for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                    settings.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // only a value JSON cannot hold (a null key or a non-finite number) gets here
            throw new IllegalArgumentException(e);
        }
        return new PlayerOption(mediaId != null ? mediaId : json.optString("id"), getTitle(), getDuration(),
                json.optDouble("aspectRatio", 0.0), json.optBoolean("audioOnly"),
                chapters, captions, posters, new PlayerConfig(playerConfig));
    }

    public PlayerOption toPlayerOption(String mediaId, Map<String, Object> configMap, String scrubPreviewUrl)
            throws JSONException {
        return toPlayerOption(mediaId, configMap);
    }

    public PlayerOption getPlayerOption(String mediaId, Map<String, Object> configMap) throws JSONException {
        return toPlayerOption(mediaId, configMap);
    }

    public PlayerOption getPlayerOptions(String mediaId, Map<String, Object> configMap, String scrubPreviewUrl)
            throws JSONException {
        return toPlayerOption(mediaId, configMap);
    }

    public PlayerOption resolveConfig(String mediaId, Map<String, Object> configMap) throws JSONException {
        return toPlayerOption(mediaId, configMap);
    }

    private static String[] strings(JSONArray array) throws JSONException {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
