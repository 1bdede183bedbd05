package com.ralronia.aegis.core.telemetry;

import o9.m_2;

public final class ReportPayload {

  private final String videoID;
  private final TrackingInfo trackingInfo;
  private final ProblemReport report;

  public ReportPayload(String videoID, TrackingInfo trackingInfo, ProblemReport report) {
    m_2.e(videoID, "videoID");
    m_2.e(trackingInfo, "trackingInfo");
    m_2.e(report, "report");
    this.videoID = videoID;
    this.trackingInfo = trackingInfo;
    this.report = report;
  }

  @Override
  public String toString() {
    // Builds the JSON text by concatenation. The nested objects supply their own toString output.
    return "{\"videoID\":\"" + videoID + "\",\"trackingInfo\":" + trackingInfo
            + ",\"report\":" + report + '}';
  }
}
