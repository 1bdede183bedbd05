/*
 * Static helpers that build the session requests for streaming and offline playback. Both create
 * methods build the same JSON body with buildRequestJson and pass it, along with app identity
 * strings from getAppIdentifier and getAppVersionName, into StreamingRequest or OfflineRequest.
 * The offline path always marks the source as not streaming and passes no screen info. getViewerId
 * keeps one 32-character random id in PrefsStore and returns it again on later calls.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralronia.aegis.core.dash.PrefsStore;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.offline.DownloadRequest;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestFactory {

  public static String getSdkSessionId() {
    return  SdkSessionId.getInstance().getSessionId();
  }

  public static Session createStreamingRequest(Context ctx, String videoIdHash, String playbackInfo,
      String otp, boolean isStreaming, String viewerId, String theme) throws Session.SessionException {
    return new StreamingRequest(ctx, buildRequestJson(playbackInfo, otp, isStreaming, theme), videoIdHash, DeviceInfo.screenInfo(ctx), getAppIdentifier(ctx), getAppVersionName(ctx), viewerId);
  }

  public static Session createOfflineRequest(Context context, String videoIdHash, String playbackInfo
          , String otp, String dataKey, DownloadRequest downloadRequest, String quality, String theme) throws Session.SessionException {
    return new OfflineRequest(context, buildRequestJson(playbackInfo, otp
            , false, theme), videoIdHash, null, getAppIdentifier(context), getAppVersionName(context),
            dataKey,downloadRequest,quality);
  }

  public static String getAppIdentifier(Context ctx) {
    // A null context still yields a well-formed value, "android:NA", rather than failing.
    if (ctx == null) return "android:NA";
    String packageName = ctx.getPackageName();
    return "android:" + (packageName == null ? "NA" : packageName);
  }

  public static String getAppVersionName(Context ctx) {
    // Returns an empty string when the context is null or the package lookup fails.
    if (ctx == null) return "";
    String versionName = "";
    PackageManager pm = ctx.getPackageManager();
    PackageInfo pInfo = null;
    try {
      pInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(RequestFactory.class.getName(), Log.getStackTraceString(e));
    }
    if (pInfo != null) {
      versionName = pInfo.versionName;
    }
    return versionName;
  }

  private static String generateRandomId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  /**
   * The stored id is reused only when it has exactly 32 characters, the length of a UUID with its
   * four dashes removed; any other stored value is replaced by a new id and written back.
   */
  public static String getViewerId(Context ctx) {
    if (null == ctx)
      throw new NullPointerException("Context cannot be null");
    PrefsStore pref = PrefsStore.getInstance(ctx);
    String viewerId = pref.getString("clipstat_viewer");
    if (viewerId != null && viewerId.length() == 32)
      return viewerId;
    viewerId = generateRandomId();
    pref.putString("clipstat_viewer", viewerId);
    return viewerId;
  }

  /**
   * Builds the json object describing the playback source, its auth and the theme.
   */
  private static JSONObject buildRequestJson(String playbackInfo, String otp, boolean isStreaming, String theme) {
    JSONObject json = new JSONObject();
    try {
      String sourceType = isStreaming ? "streaming": "offline";
      json.put("playbackInfo", playbackInfo);
      // A null otp adds no auth fields at all. Otherwise a value that VdoUtils.isDottedPair
      // accepts is sent as "token" with authType "token", and anything else as "otp" with authType
      // "otp".
      if (otp != null) {
        if (VdoUtils.isDottedPair(otp)) {
          json.put("token", otp);
          json.put("authType", "token");
        } else {
          json.put("otp", otp);
          json.put("authType", "otp");
        }
      }
      json.put("sourceType", sourceType);
      json.put("theme", theme);
    } catch (JSONException e) {
      DeviceInfo.logError("CSEI", Log.getStackTraceString(e));
    }
    return json;
  }

  /** Internal interface to pass string as callback for init services */
  interface StringCallback {
    void onResult(String str);
  }
}
