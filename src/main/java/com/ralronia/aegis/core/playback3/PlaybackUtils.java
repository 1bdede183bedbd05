/*
 * Static helpers that convert between player init params and the Base64 JSON strings used for
 * playback. extractVideoId decodes playbackInfo to read its videoId, buildPlaybackToken wraps the
 * token and playbackInfo into URL-safe Base64 JSON, and replaceAuthToken fills a placeholder in a
 * URL.
 */
package com.ralronia.aegis.core.playback3;

import android.util.Base64;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.meta.JsonConfig;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaybackUtils {

  public static MediaInfo createMediaInfo(String meta, VdoInitParams vdoInitParams) throws UnsupportedEncodingException, JSONException {
    String videoId = extractVideoId(vdoInitParams.playbackInfo);
    JsonConfig config = new JsonConfig(meta);
    return new MediaInfo(1, videoId, config.getTitle(), config.getDescription(), config.getDuration());
  }

  public static String buildPlaybackToken(VdoInitParams vdoInitParams) throws UnsupportedEncodingException, JSONException {
    JSONObject json = new JSONObject();
    // A token that VdoUtils.isDottedPair accepts goes in as "jwt", any other non-null token goes
    // in as "otp", and a null token throws IllegalArgumentException.
    if (vdoInitParams.token != null && VdoUtils.isDottedPair(vdoInitParams.token)) {
      json.put("jwt", vdoInitParams.token);
    } else {
      if (vdoInitParams.token == null) {
        throw new IllegalArgumentException();
      }
      json.put("otp", vdoInitParams.token);
    }
    json.put("playbackInfo", vdoInitParams.playbackInfo);
    // The URL-safe alphabet with no line breaks.
    return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
  }

  public static String extractVideoId(String playbackInfo) throws UnsupportedEncodingException, JSONException {
    if (playbackInfo == null || playbackInfo.isEmpty()) {
      throw new IllegalArgumentException();
    }
    // Input that is not valid Base64 makes decode throw IllegalArgumentException, and JSON without
    // a videoId string throws JSONException.
    byte[] decode = Base64.decode(playbackInfo, Base64.DEFAULT);
    return new JSONObject(new String(decode, "UTF-8")).getString("videoId");
  }

  public static String replaceAuthToken(String url, String authToken) {
    // The URL must end with ":authToken"; replace swaps every occurrence, so "/v/:authToken" with
    // "abc" gives "/v/abc".
    if (url == null || authToken == null || !url.endsWith(":authToken")) {
      throw new IllegalArgumentException();
    }
    return url.replace(":authToken", authToken);
  }
}
