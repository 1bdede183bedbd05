/*
 * Groups a video id, its tracking info and one problem report, and renders them as nested JSON by
 * reusing the toString output of the two objects.
 */
package com.ralronia.aegis.core.telemetry;

import kotlin.jvm.internal.Intrinsics;

public final class ReportPayload {

  private final String videoID;
  private final TrackingInfo trackingInfo;
  private final ProblemReport report;

  public ReportPayload(String videoID, TrackingInfo trackingInfo, ProblemReport report) {
    Intrinsics.checkNotNullParameter(videoID, "videoID");
    Intrinsics.checkNotNullParameter(trackingInfo, "trackingInfo");
    Intrinsics.checkNotNullParameter(report, "report");
    this.videoID = videoID;
    this.trackingInfo = trackingInfo;
    this.report = report;
  }

  @Override
  public String toString() {
    // The id is placed between quotes as it is, while the other two values come from their
    // toString output, which already forms JSON objects.
    return "{\"videoID\":\"" + videoID + "\",\"trackingInfo\":" + trackingInfo
            + ",\"report\":" + report + '}';
  }
}
