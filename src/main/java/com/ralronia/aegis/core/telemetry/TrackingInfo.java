/*
 * Immutable value holding a token and a playback info string, with equality and hash over both and
 * a JSON-style toString. The constructor rejects null for either argument.
 */
package com.ralronia.aegis.core.telemetry;

import kotlin.jvm.internal.Intrinsics;

public final class TrackingInfo {

  private final String otp;
  private final String playbackInfo;

  public TrackingInfo(String token, String playbackInfo) {
    Intrinsics.checkNotNullParameter(token, "token");
    Intrinsics.checkNotNullParameter(playbackInfo, "playbackInfo");
    // The token is stored in the field named otp, and otp is also the key that toString writes.
    this.otp = token;
    this.playbackInfo = playbackInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this != o) {
      if (!(o instanceof TrackingInfo)) {
        return false;
      }

      TrackingInfo other = (TrackingInfo) o;
      if (!Intrinsics.areEqual(this.otp, other.otp)) {
        return false;
      }

      if (!Intrinsics.areEqual(this.playbackInfo, other.playbackInfo)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    return this.otp.hashCode() * 31 + this.playbackInfo.hashCode();
  }

  @Override
  public String toString() {
    return "{\"otp\":\"" + otp + "\",\"playbackInfo\":\"" + playbackInfo + "\"}";
  }
}
