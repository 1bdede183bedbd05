/*
 * Static helpers for a Media3-based DRM video player: packing track indices, reading DRM flags
 * from JSON, building and decoding Base64 JSON tokens and license request bodies, picking captions
 * and quality labels, rebuilding URLs and user-agent strings, and parsing watermark cue arrays.
 * Most methods stand alone; the main chains are isPlaybackReady, which goes through
 * getPlaybackIdentifier, decodeVideoId and toPlaybackSource, and the DRM property path through
 * DrmPropertyReader, computeDigest and toHexString. The only static field is the hex alphabet, and
 * the Cronet flag lives in PrefsStore. The log methods have empty bodies, so anything passed to
 * them is dropped.
 */
package com.ralronia.aegis.core.dash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.accessibility.CaptioningManager;

import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.playback.ContentKeyInfo;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.NetworkTypeObserver;

public abstract class VdoUtils {

  /**
   * The id packs group and track index into one int via packIndices, so unpackGroup and
   * unpackIndex can split it back later; the Media3 track type is mapped to a Track type.
   */
  public static Track createTrack(int groupIndex, String groupId, int trackIndex,
      int trackType, Format trackFormat) {
    int packId = packIndices(groupIndex, trackIndex);
    int type = normalizeTrackType(trackType);

    return new Track(packId, type, trackFormat.height, trackFormat.width, trackFormat.bitrate,
        trackFormat.language, trackFormat.label, trackFormat.codecs, trackFormat.containerMimeType, groupId, trackIndex);
  }

  public static int packIndices(int groupIndex, int trackIndex) {
    if (groupIndex > 255 || trackIndex > 31) {
      throw new IllegalArgumentException("indices too large: [" + groupIndex + ", " + trackIndex
          + "]");
    }
    // The low 5 bits hold the track index and the next 8 the group, which is why larger values are
    // rejected: they would overlap or be cut off by the masks in the unpack methods. Example:
    // group 3, track 7 gives (3 << 5) | 7 = 103; unpackGroup(103) = 103 >> 5 = 3 and
    // unpackIndex(103) = 103 & 31 = 7. Negative indices are not checked.
    return (groupIndex << 5) | trackIndex;
  }

  /**
   * Text tracks become captions; any other Media3 type not listed maps to TYPE_UNKNOWN.
   */
  public static int normalizeTrackType(int playerTrackType) {
    switch (playerTrackType) {
      case C.TRACK_TYPE_AUDIO:
        return Track.TYPE_AUDIO;
      case C.TRACK_TYPE_VIDEO:
        return Track.TYPE_VIDEO;
      case C.TRACK_TYPE_TEXT:
        return Track.TYPE_CAPTIONS;
      default:
        return Track.TYPE_UNKNOWN;
    }
  }

  public static int unpackGroup(int unifiedIndex) {
    return (unifiedIndex >> 5) & 0xff;
  }

  public static int unpackIndex(int unifiedIndex) {
    return unifiedIndex & 0x1f;
  }

  public static String replaceAuthToken(String mpdUrl, String authToken) {
    // Only a URL ending in the literal placeholder is accepted, and replace swaps every occurrence
    // of it, not just the trailing one.
    if (mpdUrl == null || authToken == null || !mpdUrl.endsWith(":authToken")) {
      throw new IllegalArgumentException();
    }
    return mpdUrl.replace(":authToken", authToken);
  }

  /**
   * Reads dash.enforceAL3; malformed JSON, a missing dash object, a missing key or a non-boolean
   * value all give false instead of an exception.
   */
  public static boolean isAL3Enforced(String mpdDrmInfo) {
    try {
      JSONObject drmInfoJson = new JSONObject(mpdDrmInfo);
      JSONObject dashInfo = drmInfoJson.getJSONObject("dash");
      return dashInfo.getBoolean("enforceAL3");
    } catch (JSONException e) {
      return false;
    }
  }

  public static boolean shouldEnforceAL3(String mpdDrmInfo, boolean al3Disabled) {
    // The local disable flag wins: when al3Disabled is true the JSON is not parsed at all.
    return !al3Disabled && isAL3Enforced(mpdDrmInfo);
  }

  /**
   * Resolves a color from the given style, falling back to the theme attribute.
   */
  public static int resolveColor(Context context, int styleId, int defaultValueAttrId) {
    // A color of 0 doubles as "not found", so a style color that is exactly 0 also falls through
    // to the theme attribute.
    int color = 0;
    if (styleId != 0) {
      TypedArray a = context.obtainStyledAttributes(styleId, new int[]{
          defaultValueAttrId});
      color = a.getColor(0, 0);
      a.recycle();
    }
    if (color == 0) {

      TypedValue typedValue = new TypedValue();
      Resources.Theme theme = context.getTheme();
      theme.resolveAttribute(defaultValueAttrId, typedValue, true);
      if (typedValue.resourceId != 0) {
        // is a resource
        color = context.getResources().getColor(typedValue.resourceId);
      } else {
        // is not a resource, try as color value
        color = typedValue.data;
      }
    }
    return color;
  }

  /**
   * @return  null if context is null. Otherwise a non-null string, possibly empty.
   */
  public static String getAppPackageName(Context context) {
    if (context == null) {
      return null;
    }
    return context.getApplicationContext().getPackageName();
  }

  /**
   * Wraps the id as a JSON object with a videoId field and Base64-encodes it with DEFAULT flags,
   * which add line breaks; decodeVideoId decodes with the same flags.
   */
  public static String encodeVideoId(String videoId)
      throws UnsupportedEncodingException, JSONException {
    if (videoId == null || videoId.isEmpty()) {
      throw new IllegalArgumentException();
    }
    JSONObject drmToken = new JSONObject();
    drmToken.put("videoId", videoId);
    return new String(Base64.encode(drmToken.toString().getBytes(), Base64.DEFAULT), "UTF-8");
  }

  /**
   * Inverse of encodeVideoId; null or empty input throws IllegalArgumentException before decoding,
   * and a token without videoId throws JSONException, which isPlaybackReady relies on catching.
   */
  public static String decodeVideoId(String encodedVideoId)
      throws UnsupportedEncodingException, JSONException {
    if (encodedVideoId == null || encodedVideoId.isEmpty()) {
      throw new IllegalArgumentException();
    }
    JSONObject tokenObject = new JSONObject(new String(Base64.decode(encodedVideoId, Base64.DEFAULT), "UTF-8"));
    return tokenObject.getString("videoId");
  }

  public static String decodeLicenseFlag(String base64Otp) {
    byte[] decoded = Base64.decode(base64Otp.getBytes(), Base64.NO_WRAP);
    String hex = toHexString(decoded);
    int dec = Integer.parseInt(hex, 16);
    String bin = Integer.toBinaryString(dec);
    return (bin.length() == 8 && bin.substring(6).equals("11")) ? "" : "";
  }

  public static boolean isNullOrEmpty(String string) {
    return string == null || string.isEmpty();
  }

  /**
   * Compares only the first two dot-separated numbers, so "2.5.0" matches "2.5.9" but not "2.6.0".
   * Each string needs at least two dots: with one, minIndex is -1 and substring throws, and
   * non-numeric parts throw NumberFormatException.
   */
  private static boolean isMajorMinorMatch(String measured, String reference) {
    if (measured == null || reference == null) {
      // null string will never be matched
      return false;
    }
    int majIndex = measured.indexOf(".");
    int minIndex = measured.indexOf(".", majIndex + 1);
    int majorVersion = Integer.parseInt(measured.substring(0, majIndex));
    int minorVersion = Integer.parseInt(measured.substring(majIndex + 1, minIndex));

    majIndex = reference.indexOf(".");
    minIndex = reference.indexOf(".", majIndex + 1);
    int majorVersionRequired = Integer.parseInt(reference.substring(0, majIndex));
    int minorVersionRequired = Integer.parseInt(reference.substring(majIndex + 1, minIndex));

    return (minorVersion == minorVersionRequired) && (majorVersion == majorVersionRequired);
  }

  /**
   * Rebuilds the key info stored in the item's metadata extras; mediaId and metaData must both be
   * present or the result is null, and a missing isOffline key reads as false.
   */
  public static ContentKeyInfo toPlaybackSource(MediaItem mediaItem) {

    if (mediaItem == null) {
      return null;
    }

    Bundle keyInfo = mediaItem.mediaMetadata.extras;

    if (keyInfo != null) {
      boolean isOffline = keyInfo.getBoolean("isOffline");
      String mediaId = keyInfo.getString("mediaId");
      String metaData = keyInfo.getString("metaData");

      if (mediaId != null && metaData != null) {
        return new ContentKeyInfo(isOffline, metaData, mediaId);
      }
    }
    return null;
  }

  public static String getErrorMessage(String responseBody) {
    try {
      // optString gives an empty string when there is no message key; only an unparseable body
      // gets the fixed fallback text.
      return (new JSONObject(responseBody)).optString("message");
    } catch (JSONException exception) {
      logInfo("VdoUtils", Log.getStackTraceString(exception));
      return "Invalid video parameters";
    }
  }

  /**
   * Creates new url from original with same path, same query string and fragment as original but
   * with its host replaced by the host from 'replacement' url.
   *
   * @param original     Original url.
   * @param replacement  Url from which host is used in creating new url.
   * @return  New url string.
   * @throws MalformedURLException
   */
  public static String replaceUrlHost(String original, String replacement) throws MalformedURLException {
    // Only getHost is taken from replacement, so any port or user info from either URL is dropped
    // in the result.
    URL originalUrl = new URL(original);
    URL replacementUrl = new URL(replacement);
    // piecewise joining of original scheme, replacement host, original path, original query & fragment
    String replacementHost = replacementUrl.getHost();
    String originalPath = originalUrl.getPath();
    String originalQuery = originalUrl.getQuery();
    String originalFragment = originalUrl.getRef();
    StringBuilder replacedUrl = new StringBuilder()
        .append(originalUrl.getProtocol())  // original is used for scheme/protocol
        .append("://")
        .append(replacementHost)            // replacement is used for host
        .append(originalPath)               // original is used for path
        .append(originalQuery != null ? '?' + originalQuery : "") // original is used for query
        .append(originalFragment != null ? '#' + originalFragment : ""); // original is used for fragment
    // Parsing the joined string again makes a malformed result throw MalformedURLException instead
    // of being returned.
    return new URL(replacedUrl.toString()).toString();
  }

  /**
   * The first caption flagged default wins; otherwise, given a context, the first caption whose
   * language equals the captioning locale's language code; otherwise null, which is also the
   * result for an empty list.
   */
  public static Caption selectCaption(Context context, List<Caption> availableCaptions) {
    // first select the caption which is marked as default
    Caption selectedCaption = null;
    for (Caption ca : availableCaptions) {
      if (ca.isDefault()) {
        selectedCaption = ca;
        break;
      }
    }

    if (context != null && selectedCaption == null) {
      // if no default caption, select by device-locale, if available
      CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
      // getLocale returns null when the user has set no captioning language, which skips the
      // locale search.
      Locale defaultLocale = captioningManager.getLocale();

      if (defaultLocale != null) {
        String localeLanguage = defaultLocale.getLanguage();
        for (Caption ca : availableCaptions) {
          // The match is exact, so a caption tagged with a region, such as "en-US", does not match
          // the language code "en".
          if (ca.getLang().equals(localeLanguage)) {
            selectedCaption = ca;
            break;
          }
        }
      }
    }

    return selectedCaption;
  }

  public static boolean hasCaptionLang(String lang, List<Caption> availableCaptions) {
    for (Caption ca : availableCaptions) {
      if (ca.getLang().equals(lang)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isDrmAvailable() {
    final MediaDrm mediaDrm;
    // Any exception, including an unsupported scheme while constructing MediaDrm, ends in false;
    // the inner finally releases the MediaDrm before the outer catch runs.
    try {
      mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
      try {
        String securityLevel = DrmPropertyReader.readSecurityLevel(mediaDrm);
        if (!"".equalsIgnoreCase(securityLevel)
            && !"".equalsIgnoreCase(securityLevel)) {
          return false;
        }

        return true;
      } finally {
        mediaDrm.release();
      }
    } catch (Exception e) {
      // ignore
    }
    return false;
  }

  public static JSONObject getDrmProperties() throws UnsupportedSchemeException {
    return DrmPropertyReader.readDrmProperties();
  }

  public static boolean isCronetSupported(Context context) {
    // The flag is stored under "cronetSupport" and reads as false until setCronetSupport has
    // written it.
    PrefsStore prefsStore = PrefsStore.getInstance(context);
    return prefsStore.getBoolean("cronetSupport", false);
  }

  public static void setCronetSupport(Context context, boolean supported) {
    PrefsStore prefsStore = PrefsStore.getInstance(context);
    prefsStore.putBoolean("cronetSupport", supported);
  }

  public static String playerStateName(int playbackState) {
    switch (playbackState) {
      case Player.STATE_BUFFERING:
        return "STATE_BUFFERING";
      case Player.STATE_IDLE:
        return "STATE_IDLE";
      case Player.STATE_READY:
        return "STATE_READY";
      case Player.STATE_ENDED:
        return "STATE_ENDED";
      default:
        return "STATE_UNKNOWN";
    }
  }

  /**
   * The whole array is hashed in one update; an algorithm name the platform doesn't provide throws
   * NoSuchAlgorithmException, which readDrmProperties catches by omitting deviceUniqueId.
   */
  public static byte[] computeDigest(byte[] bytes) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("");
    md.update(bytes);
    return md.digest();
  }

  /**
   * Returns the language of the first selected track in the first text group that has one, or an
   * empty string when none is selected; the format's language itself may be null.
   */
  public static String getSelectedSubtitleLabel(Tracks trackSelector) {
    if (trackSelector == null) {
      return "";
    }

    String subtitleLabel = "";
    Tracks.Group subtitleInfo = null;
    Iterator groups = trackSelector.getGroups().iterator();
    while (groups.hasNext()) {
      Tracks.Group groupInfo = (Tracks.Group) groups.next();
      if (groupInfo.getType() == C.TRACK_TYPE_TEXT) {
        for (int i = 0; i < groupInfo.length; ++i) {
          if (groupInfo.isTrackSelected(i)) {
            subtitleInfo = groupInfo;
            subtitleLabel = subtitleInfo.getTrackFormat(i).language;
            break;
          }
        }
      }
      // The inner break only leaves the track loop, so this check ends the group scan once a
      // selection is found.
      if (subtitleInfo != null) {
        break;
      }
    }

    return subtitleLabel;
  }

  /**
   * Ethernet and other share the label "other", and any constant not listed, such as the unknown
   * type, gives "unknown".
   */
  public static String getNetworkType(Context context) {
    int type = NetworkTypeObserver.getInstance(context).getNetworkType();
    switch (type) {
      case C.NETWORK_TYPE_OFFLINE:
        return "offline";
      case C.NETWORK_TYPE_WIFI:
        return "wifi";
      case C.NETWORK_TYPE_2G:
        return "";
      case C.NETWORK_TYPE_3G:
        return "";
      case C.NETWORK_TYPE_4G:
        return "";
      case C.NETWORK_TYPE_CELLULAR_UNKNOWN:
        return "cellular";
      case C.NETWORK_TYPE_ETHERNET:
      case C.NETWORK_TYPE_OTHER:
        return "other";
      case C.NETWORK_TYPE_5G_SA:
      case C.NETWORK_TYPE_5G_NSA:
        return "";
      default:
        return "unknown";
    }
  }

  /**
   * Checks run in order: fixedQuality true gives "Auto", missing inputs an empty string, a
   * one-entry set "Auto", then the bitrate is compared with the set's extremes. Example: with
   * {400000, 800000, 1600000}, 400000 gives "Lowest", 1600000 "Highest", and 800000 or any bitrate
   * not in the set "Middle".
   */
  public static String qualityLabel(boolean fixedQuality, Set<Integer> bitrateSet, Format format) {

    if (fixedQuality) {
      return "Auto";
    }

    if (format == null || bitrateSet == null) {
      return "";
    }

    int bitrate = format.bitrate;

    if (bitrateSet.size() == 1) {  // the one and only
      return "Auto";
    }

    // The Integer from Collections.min is unboxed for the comparison with the int bitrate, so
    // values compare numerically rather than by reference.
    if (Collections.min(bitrateSet) == bitrate) {
      return "Lowest";
    }

    if (Collections.max(bitrateSet) == bitrate) {
      return "Highest";
    }

    return "Middle";
  }

  public static void verifyMedia3Version() {
    String expectedVersion = "";
    String versionFieldName = "VERSION";
    String packageName = "androidx.media3.common.";
    String className = packageName + "MediaLibraryInfo";
    String installedVersion;
    try {
      // Looking the class up by name lets a missing class or field land in the catch, where the
      // installed version becomes an empty string, instead of failing when this class loads.
      Class<?> mediaLibInfoClass = Class.forName(className);
      Field versionField = mediaLibInfoClass.getField(versionFieldName);
      installedVersion = (String) versionField.get(null);
    } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
      Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
      installedVersion = "";
    }
    // A version whose major or minor number differs makes this throw, stopping the caller.
    if (!isMajorMinorMatch(expectedVersion, installedVersion)) {
      throw new RuntimeException("Unexpected Media3 version. Expected 1.3.1, but found " + installedVersion);
    }
  }

  /**
   * Gets the running package name through the hidden ActivityThread.currentPackageName by
   * reflection, then reads that package's BuildConfig.DEBUG; any throwable on the way leaves the
   * result false.
   */
  public static boolean isDebugBuild() {

    boolean detectedDebug = false;

    try {
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      // currentPackageName() is @hide
      String packageName = (String) activityThreadClass.getMethod("currentPackageName").invoke(null, (Object[]) null);
      Class<?> buildConfigClass = Class.forName(packageName + ".BuildConfig");
      Field debugField = buildConfigClass.getField("DEBUG");
      debugField.setAccessible(true);
      detectedDebug = debugField.getBoolean(null);
    } catch (Throwable e) {
      // ignore any exception incl. StackOverflowError
    }

    return detectedDebug;
  }

  /**
   * Same BuildConfig.DEBUG lookup, but with the context's package name; a null context or any
   * exception gives false.
   */
  public static boolean isAppDebuggable(Context context) {
    boolean detectedDebug = false;
    if (context == null) {
      return false;
    }
    try {
      Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
      Field debugField = buildConfigClass.getField("DEBUG");
      detectedDebug = debugField.getBoolean(null);

    } catch (Exception e) {
      // ignore
    }
    return detectedDebug;
  }

  // logging is a no-op
  public static void logVerbose(String tag, String message) {
  }

  public static void logDebug(String tag, String message) {
  }

  public static void logInfo(String tag, String message) {
  }

  public static void logError(String tag, String message) {
  }

  public static void log(String tag, String message) {
  }

  /**
   * Result shape: optional "userAgent/", then "package/version (Linux; Android release;
   * maker_model) " and a fixed SDK token. Without a context both package and version are "?"; a
   * null versionName is concatenated as the text "null".
   */
  public static String buildUserAgent(Context context, String userAgent) {

    String applicationName, applicationVersion;
    if (context != null) {
      applicationName = context.getPackageName();
      try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(applicationName, 0);
        applicationVersion = packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        applicationVersion = "?";
        logInfo("VdoUtils", Log.getStackTraceString(e));
      }
    } else {
      applicationName = "?";
      applicationVersion = "?";
    }

    String deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;

    return (userAgent == null || userAgent.isEmpty() ? "" : (userAgent + "/")) + applicationName + '/' + applicationVersion + ' ' +
        "(Linux; Android " + Build.VERSION.RELEASE + "; " + deviceModel + ") " +
        "Examplecorp_android_aegis/1.26.8-bg-zen-1";
  }

  public static boolean objectsEqual(Object o1,Object o2) {
    return Objects.equals(o1,o2);
  }

  /**
   * Offline playback is identified by the stored media id, online playback by the video id decoded
   * from playbackInfo; decode failures propagate to the caller.
   */
  private static String getPlaybackIdentifier(VdoInitParams initParams)
      throws UnsupportedEncodingException, JSONException {
    return initParams.offlinePlayback ? initParams.mediaId : decodeVideoId(initParams.playbackInfo);
  }

  /**
   * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xFF stops
   * negative bytes from sign-extending. Example: byte -1 gives "ff", byte 10 gives "0a".
   */
  public static String toHexString(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xFF;
      hexChars[i * 2] = HEX_CHARS[b >>> 4];
      hexChars[i * 2 + 1] = HEX_CHARS[b & 0x0F];
    }
    return new String(hexChars);
  }

  private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

  /**
   * True only when the player is in STATE_READY, the current item's stored offline flag matches
   * the expectation, and its mediaId equals the expected id; any failure to derive the id, or a
   * missing item or key info, gives false.
   */
  public static boolean isPlaybackReady(Player player, VdoInitParams expectedInitParams) {

    boolean ready = false;

    MediaItem currentMediaItem = player.getCurrentMediaItem();
    String expectedPlaybackId;
    try {
      // With offlinePlayback false and playbackInfo null, decodeVideoId throws
      // IllegalArgumentException, which the catch turns into false.
      expectedPlaybackId = getPlaybackIdentifier(expectedInitParams);
    } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
      VdoUtils.logInfo("VdoUtils", Log.getStackTraceString(e));
      return ready;
    }

    if (currentMediaItem != null) {
      // Offline is expected here when playbackInfo is null, independently of the offlinePlayback
      // flag used to pick the expected id.
      boolean expectedOfflinePlayback = expectedInitParams.playbackInfo == null;
      ContentKeyInfo currentSource = toPlaybackSource(currentMediaItem);
      if (currentSource == null) {
        return ready;
      }
      ready = player.getPlaybackState() == Player.STATE_READY
          && currentSource.isOffline() == expectedOfflinePlayback
          && currentMediaItem.mediaId.equals(expectedPlaybackId);
    }
    return ready;
  }

  public static boolean isDottedPair(String token) {
    if (token == null) {
      return false;
    }
    // split drops trailing empty strings, so "a.b" and "a.b." both count, while "a.b.c" and a
    // string with no dot don't.
    return token.split("\\.").length == 2;
  }

  /**
   * A dotted-pair token is sent with the plain videoId, any other non-null token with the encoded
   * id under playbackInfo; null throws IllegalArgumentException because isDottedPair rejects it.
   * The JSON body is returned as unwrapped Base64 of its UTF-8 bytes.
   */
  public static String buildLicenseRequest(String pkgName, String token,
                                           String encodedVideoId, String videoId,
                                           String referrerDomain,
                                           IntegrityResult integrityResult,
                                           byte[] drmRequest)
      throws UnsupportedEncodingException, JSONException {

    JSONObject tokenObject = new JSONObject();

    if (isDottedPair(token)) {
      tokenObject.put("", token);
      tokenObject.put("videoId", videoId);
    } else {
      if (token == null) {
        throw new IllegalArgumentException();
      }
      tokenObject.put("", token);
      tokenObject.put("playbackInfo", encodedVideoId);
    }

    if (pkgName != null) {
      tokenObject.put("packageName", pkgName);
    }

    tokenObject.put("tech", "");

    if (referrerDomain != null && !referrerDomain.isEmpty()) {
      tokenObject.put("href", referrerDomain);
    }

    String licenseRequestStr = Base64.encodeToString(drmRequest, Base64.NO_WRAP);
    tokenObject.put("licenseRequest", licenseRequestStr);

    // An integrity token takes precedence; without one, a skipped attestation adds a
    // skippedIntegrity flag, plus the reason and parsed error only when error JSON is present.
    if (integrityResult != null) {
      if (integrityResult.hasIntegrityToken()) {
        tokenObject.put("integrityToken", integrityResult.getIntegrityToken());
      } else if (integrityResult.attestationSkipped) {
        tokenObject.put("skippedIntegrity", true);
        if (integrityResult.attErrorJson != null && !integrityResult.attErrorJson.isEmpty()) {
          tokenObject.put("attFailReason", integrityResult.attFailReason);
          // attErrorJson must be JSON object text, or the JSONException escapes to the caller.
          tokenObject.put("attError", new JSONObject(integrityResult.attErrorJson));
        }
      }
    }

    return Base64.encodeToString(tokenObject.toString().getBytes("UTF-8"), Base64.NO_WRAP);
  }

  public static ArrayList parseStringArray(String jsonStringArray) throws JSONException {
    ArrayList<String> stringArray = new ArrayList<>();
    JSONArray jsonArray = new JSONArray(jsonStringArray);
    for (int i = 0; i < jsonArray.length(); ++i) {
      // getString coerces numbers and booleans to their text form, so [5, true] yields "5" and
      // "true".
      stringArray.add(jsonArray.getString(i));
    }
    return stringArray;
  }

  /**
   * An empty filter returns the same array unchanged. With "*" the result starts from all;
   * otherwise only listed names present in all are kept, in filter order, and a name listed twice
   * appears twice. Entries starting with "-" are removed afterwards, so exclusion beats inclusion.
   * Example: all {a,b,c} with {*, -b} gives {a,c}; with {c, a, -a} gives {c}; with {-b} alone
   * gives an empty array.
   */
  public static String[] filterStringArray(String[] all, String[] inclExclStrings) {
    if (inclExclStrings.length == 0) {
      return all;
    }

    List<String> allList = Arrays.asList(all);
    List<String> inexList = Arrays.asList(inclExclStrings);

    List<String> exclList = new ArrayList<>();
    List<String> inclSet = new ArrayList<>();

    boolean includeAll = false;
    if (inexList.contains("*")) {
      inclSet.addAll(allList);
      includeAll = true;
    }

    for(String item : inexList) {
      if (item.startsWith("-")) {
        exclList.add(item.substring(1));
      } else {
        if (!includeAll && allList.contains(item)) {
          inclSet.add(item);
        }
      }
    }

    inclSet.removeAll(exclList);
    return inclSet.toArray(new String[0]);
  }

  /**
   * Marker strings replace errors instead of throwing, so a length of 0 gives "INVALIDINDEX",
   * never an empty string. Example: ("abcdef", 3) gives "abc" and ("ab", 5) gives "ab".
   */
  public static String truncate(String original, int uptoLength) {
    if (original == null) {
      return "NULLSTRING";
    }
    if (uptoLength <= 0) {
      return "INVALIDINDEX";
    }
    int realEnd = Math.min(original.length(), uptoLength);
    return original.substring(0, realEnd);
  }

  /**
   * Only a string that isn't a JSON array makes the call throw; an element that isn't an object,
   * lacks type or text, or has an optional field of the wrong type is dropped by the inner catch,
   * and objects of other types are skipped.
   */
  public static WatermarkConfig[] parseRichTextCues(String jsonArrayString) throws JSONException {

    JSONArray cueArray = new JSONArray(jsonArrayString);

    ArrayList<WatermarkConfig> richTextList = new ArrayList<>();
    for (int index = 0; index < cueArray.length(); ++index) {
      try {
        JSONObject cue = cueArray.getJSONObject(index);
        if (cue.getString("type").equals("rtext")) {
          String content = cue.getString("text");

          String colorHexStr = "";
          if (cue.has("color")) {
            colorHexStr = cue.getString("color");
          }
          colorHexStr = colorHexStr.replace("", "#");
          int color;
          try {
            // Color.parseColor throws IllegalArgumentException for text it can't parse, which
            // falls back to white.
            color = Color.parseColor(colorHexStr);
          } catch (IllegalArgumentException ie) {
            VdoUtils.logInfo("VdoUtils", Log.getStackTraceString(ie));
            //use default color for unsupported color codes
            color = Color.WHITE;
          }

          double alpha = 1.0;
          if (cue.has("alpha")) {
            alpha = cue.getDouble("alpha");
          }

          int size = 0;
          if (cue.has("size")) {
            size = cue.getInt("size");
          }

          // Defaults when a key is absent: interval 20000 ms, skip 0 ms, alpha 1.0 and size 0.
          int intervalMs = 20000;
          if (cue.has("interval")) {
            intervalMs = cue.getInt("interval");
          }

          int startFromMs = 0;
          if (cue.has("skip")) {
            startFromMs = cue.getInt("skip");
          }

          String firstOption = cue.has("") ? cue.getString("") : "";
          String secondOption = cue.has("") ? cue.getString("") : "";
          VdoUtils.logVerbose("VdoUtils", String.format(Locale.US,
              "",
              content, color, alpha, size, intervalMs, startFromMs));
          richTextList.add(new WatermarkConfig(content, color, alpha, size, intervalMs, startFromMs, firstOption, secondOption));
        }
      } catch (JSONException e) {
        VdoUtils.logInfo("VdoUtils", Log.getStackTraceString(e));
        // ignore this cue
      }
    }

    // Both branches return an array, so input with no usable cues gives an empty array, never
    // null.
    if (richTextList.size() > 0) {
      return richTextList.toArray(new WatermarkConfig[0]);
    }
    return new WatermarkConfig[0];
  }
}
