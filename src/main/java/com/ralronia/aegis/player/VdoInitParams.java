/*
 * Immutable, Parcelable set of options for starting playback: online playback from a token plus
 * encoded playback info, or offline playback from a downloaded media id, along with clip range,
 * resume point, bitrate limits, captions and config. Instances come from the static factories or
 * from Builder, and every path ends in the private constructor that checks the clip range.
 * getBuilder copies an instance back into a Builder so callers can derive a changed copy.
 * writeToParcel and the Parcel constructor must read and write the fields in the same order.
 */
package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.aegis.core.dash.VdoUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;

public final class VdoInitParams implements Parcelable {

  /**
   * Online credential; null for offline playback.
   */
  public final String token;

  /**
   * Always holds the same value as token; both are written to the parcel separately.
   */
  public final String otp;
  public final String mediaId;
  public final String playbackInfo;
  public final String preferredCaptionsLanguage;
  public final boolean offlinePlayback;
  public final int startTimeMs;
  public final int endTimeMs;
  public final int resumeTimeMs;
  public final boolean autoplay;
  public final boolean forceLowestBitrate;
  public final boolean forceHighestSupportedBitrate;
  public final int maxVideoBitrateKbps;
  public final String[] techOverride;
  public final boolean disableAnalytics;
  public final boolean allowAdbDebugging;
  public final boolean isAutoResumeEnabled;
  public final String customPlayerId;
  /**
   * The only non-final field; equals calls configMap.equals, so it has to be non-null when equals
   * runs.
   */
  public HashMap<String, Object> configMap;
  public final VdoMediaMetadata vdoMediaMetadata;
  public final boolean skipMedia3VersionCheck;

  public final static Parcelable.Creator<VdoInitParams> CREATOR = new Parcelable.Creator<VdoInitParams>() {

    @Override
    public VdoInitParams createFromParcel(Parcel source) {
      return new VdoInitParams(source);
    }
    @Override
    public VdoInitParams[] newArray(int size) {
      return new VdoInitParams[size];
    }
  };

  /**
   * Offline parameters for a downloaded video with auto-resume off.
   */
  public static VdoInitParams createParamsForOffline(String videoId) {
    return createParamsForOffline(videoId, false);
  }

  private VdoInitParams(String token, String playbackInfo, String preferredCaptionsLanguage,
      boolean offlinePlayback, String mediaId, int startTimeMs, int endTimeMs, int resumeTimeMs,
      boolean autoplay, boolean forceLowestBitrate, boolean forceHighestSupportedBitrate,
      int maxVideoBitrateKbps, String[] techOverride, boolean disableAnalytics, boolean allowAdbDebugging, boolean isAutoResumeEnabled,
      String customPlayerId, HashMap<String, Object> configMap, VdoMediaMetadata vdoMediaMetadata,
      boolean skipMedia3VersionCheck)
  {
    // Clip rule: start must be at least 0 and strictly less than end, and end must be positive.
    // For example, setClips(5000, 5000) throws here at build(), while the defaults 0 and
    // Integer.MAX_VALUE pass.
    if (startTimeMs < 0 || endTimeMs <= 0 || startTimeMs >= endTimeMs) {
      throw new IllegalArgumentException();
    }

    this.token = token;
    // otp is not a separate input; it mirrors token.
    this.otp = token;
    this.playbackInfo = playbackInfo;
    this.preferredCaptionsLanguage = preferredCaptionsLanguage;
    this.offlinePlayback = offlinePlayback;
    this.mediaId = mediaId;
    this.startTimeMs = startTimeMs;
    this.endTimeMs = endTimeMs;
    this.resumeTimeMs = resumeTimeMs;
    this.autoplay = autoplay;
    this.forceLowestBitrate = forceLowestBitrate;
    this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
    this.maxVideoBitrateKbps = maxVideoBitrateKbps;
    this.techOverride = techOverride;
    this.disableAnalytics = disableAnalytics;
    this.allowAdbDebugging = allowAdbDebugging;
    this.isAutoResumeEnabled = isAutoResumeEnabled;
    this.customPlayerId = customPlayerId;
    this.configMap = configMap;
    this.vdoMediaMetadata = vdoMediaMetadata;
    this.skipMedia3VersionCheck = skipMedia3VersionCheck;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; any reordering on one side shifts
   * every later field.
   */
  @SuppressWarnings("deprecation")
  private VdoInitParams(Parcel source) {
    this.token = source.readString();
    this.otp = source.readString();
    this.playbackInfo = source.readString();
    this.preferredCaptionsLanguage = source.readString();
    // Booleans travel as ints: 1 for true, 0 for false.
    this.offlinePlayback = (source.readInt() != 0);
    this.mediaId = source.readString();
    this.startTimeMs = source.readInt();
    this.endTimeMs = source.readInt();
    this.resumeTimeMs = source.readInt();
    this.autoplay = (source.readInt() != 0);
    this.forceLowestBitrate = (source.readInt() != 0);
    this.forceHighestSupportedBitrate = (source.readInt() != 0);
    this.maxVideoBitrateKbps = source.readInt();
    String[] techOverride = source.createStringArray();
    // A null array read from the parcel becomes an empty array, matching the builder's default.
    this.techOverride = (techOverride == null) ? new String[0] : techOverride;
    this.disableAnalytics = (source.readInt() != 0);
    this.allowAdbDebugging = (source.readInt() != 0);
    this.isAutoResumeEnabled = (source.readInt() != 0);
    this.customPlayerId = source.readString();
    // Unchecked cast of the serialized map; writeToParcel writes it with writeSerializable.
    this.configMap = (HashMap<String, Object>)source.readSerializable();
    this.vdoMediaMetadata = source.readParcelable(VdoMediaMetadata.class.getClassLoader());
    this.skipMedia3VersionCheck = (source.readInt() != 0);
  }

  /**
   * mediaId carries the video id, token and playbackInfo stay null, resume time is
   * Integer.MIN_VALUE, and adb debugging is allowed.
   */
  public static VdoInitParams createParamsForOffline(String videoId, boolean isAutoResumeEnabled) {
    return
        new VdoInitParams(null, null, null, true, videoId, 0, Integer.MAX_VALUE,
            Integer.MIN_VALUE, true, false, false, Integer.MAX_VALUE,
            new String[0], false, true, isAutoResumeEnabled, null, new HashMap<String, Object>(), null, false);
  }

  /**
   * Online parameters: the token must pass VdoUtils.isDottedPair, and the video id is turned into
   * playbackInfo by VdoUtils.encodeVideoId.
   */
  public static VdoInitParams createParamsWithToken(String token, String videoId) {
    String playbackInfo;
    try {
      if (!VdoUtils.isDottedPair(token)) {
        throw new IllegalArgumentException("token is not in required format");
      }
      playbackInfo = VdoUtils.encodeVideoId(videoId);
    } catch (Exception e) {
      // Both checks share this catch, so either failure surfaces as an IllegalArgumentException
      // with this message.
      throw new IllegalArgumentException("videoId is not in required format");
    }
    return
        new VdoInitParams(token, playbackInfo, null, false, null, 0,
            Integer.MAX_VALUE,  Integer.MIN_VALUE, true, false, false, Integer.MAX_VALUE,
                new String[0], false, true, false, null, new HashMap<String, Object>(), null, false);
  }

  /**
   * Uses the same defaults as createParamsWithToken, except that resumeTimeMs is 0 here instead of
   * Integer.MIN_VALUE.
   */
  @Deprecated
  public static VdoInitParams createParamsWithOtp(String otp, String playbackInfo) {
    return
        new VdoInitParams(otp, playbackInfo, null, false, null, 0, Integer.MAX_VALUE, 0, true, false,
            false, Integer.MAX_VALUE, new String[0], false, true, false, null, new HashMap<String, Object>(), null, false);
  }
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares exact classes, so an instance is never equal to an object of any other class.
    if (o == null || VdoInitParams.class != o.getClass()) return false;
    VdoInitParams that = (VdoInitParams) o;
    // techOverride is compared by contents, and nullable strings are compared through
    // VdoUtils.objectsEqual.
    return offlinePlayback == that.offlinePlayback &&
        VdoUtils.objectsEqual(token, that.token) &&
        VdoUtils.objectsEqual(otp, that.otp) &&
        VdoUtils.objectsEqual(playbackInfo, that.playbackInfo) &&
        VdoUtils.objectsEqual(preferredCaptionsLanguage, that.preferredCaptionsLanguage) &&
        VdoUtils.objectsEqual(mediaId, that.mediaId) &&
        startTimeMs == that.startTimeMs &&
        endTimeMs == that.endTimeMs &&
        resumeTimeMs == that.resumeTimeMs &&
        autoplay == that.autoplay &&
        forceLowestBitrate == that.forceLowestBitrate &&
        forceHighestSupportedBitrate == that.forceHighestSupportedBitrate &&
        maxVideoBitrateKbps == that.maxVideoBitrateKbps &&
        Arrays.equals(techOverride, that.techOverride) &&
        disableAnalytics == that.disableAnalytics &&
        allowAdbDebugging == that.allowAdbDebugging &&
        isAutoResumeEnabled == that.isAutoResumeEnabled &&
        configMap.equals(that.configMap) &&
        VdoUtils.objectsEqual(customPlayerId, that.customPlayerId) &&
        VdoUtils.objectsEqual(vdoMediaMetadata, that.vdoMediaMetadata) &&
        skipMedia3VersionCheck == that.skipMedia3VersionCheck;
  }

  /**
   * Returns a Builder preloaded with this instance's values.
   */
  public VdoInitParams.Builder getBuilder() {
    return new VdoInitParams.Builder(this);
  }

  @SuppressWarnings("deprecation")
  @Override
  public int hashCode() {
    // The array is kept out of Objects.hash, because an array there would hash by identity while
    // equals compares by contents.
    int result = Objects.hash(token, otp, playbackInfo, preferredCaptionsLanguage, offlinePlayback,
        mediaId, startTimeMs, endTimeMs, resumeTimeMs,
        autoplay, forceLowestBitrate, forceHighestSupportedBitrate, maxVideoBitrateKbps, disableAnalytics,
        allowAdbDebugging, isAutoResumeEnabled, configMap, customPlayerId, skipMedia3VersionCheck);
    // Folds in a content-based hash of techOverride, so two instances with equal arrays still get
    // equal hashes.
    result = 31 * result + Arrays.hashCode(techOverride);
    return result;
  }

  /**
   * Field order here defines the parcel layout that the Parcel constructor reads back.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(token);
    dest.writeString(otp);
    dest.writeString(playbackInfo);
    dest.writeString(preferredCaptionsLanguage);
    dest.writeInt(offlinePlayback ? 1 : 0);
    dest.writeString(mediaId);
    dest.writeInt(startTimeMs);
    dest.writeInt(endTimeMs);
    dest.writeInt(resumeTimeMs);
    dest.writeInt(autoplay ? 1 : 0);
    dest.writeInt(forceLowestBitrate ? 1 : 0);
    dest.writeInt(forceHighestSupportedBitrate ? 1 : 0);
    dest.writeInt(maxVideoBitrateKbps);
    // A null array is written as null and comes back as an empty array on read.
    dest.writeStringArray(techOverride);
    dest.writeInt(disableAnalytics ? 1 : 0);
    dest.writeInt(allowAdbDebugging ? 1 : 0);
    dest.writeInt(isAutoResumeEnabled ? 1 : 0);
    dest.writeString(customPlayerId);
    dest.writeSerializable(configMap);
    // flags are forwarded so the nested metadata is written under the same write flags.
    dest.writeParcelable(vdoMediaMetadata, flags);
    dest.writeInt(skipMedia3VersionCheck ? 1 : 0);
  }

  /**
   * Mutable builder. Every setter except setVdoMediaMetadata, plus build(), calls
   * apiUsage.logCaller() when the usage scheduler exists.
   */
  @SuppressWarnings("deprecation")
  public static class Builder {

    private String token;
    private String otp;
    private String playbackInfo;
    private String preferredCaptionsLanguage;
    private boolean offlinePlayback;
    private String mediaId;
    private int startTimeMs = 0;
    /**
     * These defaults match the ones createParamsWithToken passes: the full range from 0 to
     * Integer.MAX_VALUE, no resume point and no bitrate cap.
     */
    private int endTimeMs = Integer.MAX_VALUE;
    private int resumeTimeMs = Integer.MIN_VALUE;
    private boolean autoplay = true;
    private boolean forceLowestBitrate;
    private boolean forceHighestSupportedBitrate;
    private int maxVideoBitrateKbps = Integer.MAX_VALUE;
    private String[] techOverride = new String[0];
    private boolean disableAnalytics;
    private boolean allowAdbDebugging = true;
    private boolean autoResumeEnabled = false;
    private HashMap<String, Object> configMap = new HashMap<>();
    /**
     * May be null; each logging setter checks it before use.
     */
    private final ApiUsageSyncScheduler apiUsage = ApiUsageSyncScheduler.getInstance(null);
    private String customPlayerId;
    private VdoMediaMetadata vdoMediaMetadata;
    private boolean skipMedia3VersionCheck = false;

    public Builder() {
      super();
    }

    /**
     * Used by getBuilder: techOverride is copied into a new array, but configMap and
     * vdoMediaMetadata are the same objects as in the source params.
     */
    private Builder(VdoInitParams params) {
      super();
      // copy all params
      this.token = params.token;
      this.otp = params.otp;
      this.playbackInfo = params.playbackInfo;
      this.preferredCaptionsLanguage = params.preferredCaptionsLanguage;
      this.offlinePlayback = params.offlinePlayback;
      this.mediaId = params.mediaId;
      this.startTimeMs = params.startTimeMs;
      this.endTimeMs = params.endTimeMs;
      this.resumeTimeMs = params.resumeTimeMs;
      this.autoplay = params.autoplay;
      this.forceLowestBitrate = params.forceLowestBitrate;
      this.forceHighestSupportedBitrate = params.forceHighestSupportedBitrate;
      this.maxVideoBitrateKbps = params.maxVideoBitrateKbps;
      this.techOverride = Arrays.copyOf(params.techOverride, params.techOverride.length);
      this.disableAnalytics = params.disableAnalytics;
      this.allowAdbDebugging = params.allowAdbDebugging;
      this.autoResumeEnabled = params.isAutoResumeEnabled;
      this.configMap = params.configMap;
      this.customPlayerId = params.customPlayerId;
      this.vdoMediaMetadata = params.vdoMediaMetadata;
      this.skipMedia3VersionCheck = params.skipMedia3VersionCheck;
    }

    /**
     * No check happens here; an invalid range only fails later, in build().
     */
    public Builder setClips(int startTimeMs, int endTimeMs) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.startTimeMs = startTimeMs;
      this.endTimeMs = endTimeMs;
      return this;
    }

    public Builder setAutoplay(boolean autoplay) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.autoplay = autoplay;
      return this;
    }

    /**
     * A null map is ignored and the current map is kept, so configMap stays non-null.
     */
    public Builder updateConfig(HashMap<String, Object> configMap) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      if (configMap != null) {
        this.configMap = configMap;
      }
      return this;
    }

    public Builder setResumeTime(int resumeTimeMs) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.resumeTimeMs = resumeTimeMs;
      return this;
    }

    public Builder setCustomPlayer(String customPlayerId) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.customPlayerId = customPlayerId;
      return this;
    }

    /**
     * Sets the same field as setCustomPlayer; whichever is called last wins.
     */
    public Builder setPlayerConfig(String customPlayerId) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.customPlayerId = customPlayerId;
      return this;
    }

    public Builder setMaxVideoBitrateKbps(int maxVideoBitrateKbps) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.maxVideoBitrateKbps = maxVideoBitrateKbps;
      return this;
    }

    public Builder setPreferredCaptionsLanguage(String preferredCaptionsLanguage) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.preferredCaptionsLanguage = preferredCaptionsLanguage;
      return this;
    }

    public Builder setForceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
      return this;
    }

    public Builder setForceLowestBitrate(boolean forceLowestBitrate) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.forceLowestBitrate = forceLowestBitrate;
      return this;
    }

    /**
     * A null argument becomes an empty array; a non-null array is stored without copying.
     */
    public Builder setTechOverride(String[] techOverride) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.techOverride = (techOverride == null) ? new String[0] : techOverride;
      return this;
    }

    public Builder setAllowAdbDebugging(boolean allowAdbDebugging) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.allowAdbDebugging = allowAdbDebugging;
      return this;
    }

    public Builder setDisableAnalytics(boolean disableAnalytics) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.disableAnalytics = disableAnalytics;
      return this;
    }

    public Builder setVdoMediaMetadata(VdoMediaMetadata vdoMediaMetadata) {
      this.vdoMediaMetadata = vdoMediaMetadata;
      return this;
    }

    /**
     * Switches to offline playback for videoId and clears token, otp and playbackInfo, so online
     * credentials set earlier are dropped.
     */
    public Builder setOfflinePlayback(String videoId) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.mediaId = videoId;
      this.offlinePlayback = true;
      this.token = null;
      this.otp = null;
      this.playbackInfo = null;
      return this;
    }

    /**
     * Needs setToken and setVideoId (or setPlaybackInfo) to be called first, for example
     * setToken(t).setVideoId(v).enableOfflinePlayback(), because the media id is decoded from
     * playbackInfo.
     */
    public Builder enableOfflinePlayback() {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      // Set before the checks, so it stays true even when the checks below throw.
      this.offlinePlayback = true;

      if (this.token == null || this.playbackInfo == null) {
        throw new IllegalArgumentException("token/otp and videoId/playbackInfo is required to enable offline playback");
      }

      try {
        this.mediaId = VdoUtils.decodeVideoId(playbackInfo);
      } catch (UnsupportedEncodingException | JSONException e) {
        throw new IllegalArgumentException("Invalid playback info");
      }
      return this;
    }

    public Builder enableAutoResume() {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.autoResumeEnabled = true;
      return this;
    }

    /**
     * Same effect as setToken.
     */
    @Deprecated
    public Builder setOtp(String otp) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.otp = otp;
      this.token = otp;
      this.offlinePlayback = false;
      return this;
    }

    /**
     * Sets token and its otp mirror and turns offline playback off, but keeps any mediaId set
     * earlier.
     */
    public Builder setToken(String token) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.token = token;
      this.otp = token;
      this.offlinePlayback = false;
      return this;
    }

    @Deprecated
    public Builder setPlaybackInfo(String playbackInfo) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.playbackInfo = playbackInfo;
      this.offlinePlayback = false;
      try {
        this.mediaId = VdoUtils.decodeVideoId(playbackInfo);
      } catch (UnsupportedEncodingException | JSONException e) {
        VdoUtils.logInfo("VdoInitParams", Log.getStackTraceString(e));
        throw new IllegalArgumentException("Invalid playback info");
      }
      return this;
    }

    /**
     * Offline playback is turned off only when encoding succeeds.
     */
    public Builder setVideoId(String videoId) {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      try {
        this.playbackInfo = VdoUtils.encodeVideoId(videoId);
        this.offlinePlayback = false;
      } catch (Exception e) {
        // keep previous playback parameters
      }
      return this;
    }

    public Builder skipMedia3VersionCheck() {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }
      this.skipMedia3VersionCheck = true;
      return this;
    }

    /**
     * Validation happens in the private constructor, so an invalid clip range throws
     * IllegalArgumentException from this call.
     */
    public VdoInitParams build() {
      if (apiUsage != null) {
        apiUsage.logCaller();
      }

      return new VdoInitParams(token, playbackInfo, preferredCaptionsLanguage,
          offlinePlayback, mediaId, startTimeMs, endTimeMs, resumeTimeMs,
          autoplay, forceLowestBitrate, forceHighestSupportedBitrate,
          maxVideoBitrateKbps, techOverride, disableAnalytics, allowAdbDebugging, autoResumeEnabled, customPlayerId, configMap, vdoMediaMetadata, skipMedia3VersionCheck);
    }

  }
}
