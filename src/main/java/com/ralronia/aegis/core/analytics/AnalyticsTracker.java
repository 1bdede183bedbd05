/*
 * Collects download analytics into one Session per media id, held in a concurrent map from the
 * first tracked call until the download ends. sessionFor creates the session through
 * RequestFactory on first use and moves any retries queued in RetryReporter into it. trackDownload
 * and trackError each record one event, and the ending cases call end, which removes the session
 * and flushes it. Any exception along the way is logged through DeviceInfo instead of reaching the
 * caller.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.download2.DlServiceSpec;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;

import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Records downloads into analytics: one offline session per media, holding the download's events,
 * sent when the download completes, fails or is removed. Never throws to the download code.
 */
public final class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Returns the cached session; on a miss it builds one and drains every queued retry into it,
     * so a retry goes to whichever media opens a session next, not necessarily the one whose fetch
     * retried.
     */
    private Session sessionFor(Context context, String mediaId, DownloadRequest request) throws Session.SessionException {
        Session session = sessions.get(mediaId);
        if (session == null) {
            // Only the media id and the download request are given; the other factory arguments
            // are null.
            session = RequestFactory.createOfflineRequest(context, mediaId, null, null, null, request, null, null);
            for (JSONObject retry : RetryReporter.getInstance().drain()) {
                session.recordEvent(retry, null, null);
            }
            sessions.put(mediaId, session);
        }
        return session;
    }

    private void end(String mediaId) {
        Session session = sessions.remove(mediaId);
        if (session != null) {
            session.flush();
        }
    }

    public void trackDownload(Context context, Download download, String event, DownloadRequest request) {
        try {
            String mediaId = download.request.id;
            Session session = sessionFor(context, mediaId, request);
            // Progress is read at the moment of the event; media3 reports an unknown percentage as
            // its unset value, which is stored as is.
            session.recordEvent(new JSONObject().put("type", event).put("state", download.state)
                    .put("percent", download.getPercentDownloaded())
                    .put("bytes", download.getBytesDownloaded()), null, null);
            // A removal, completion or failure ends the session, so a later event for the same id
            // opens a fresh session with a new opening request.
            if ("downloadRemoved".equals(event) || download.state == Download.STATE_COMPLETED
                    || download.state == Download.STATE_FAILED) {
                end(mediaId);
            }
        } catch (Exception e) {
            DeviceInfo.logError("AT", Log.getStackTraceString(e));
        }
    }

    public void trackError(Context context, DownloadStatus status, String event, DlServiceSpec spec,
                           DownloadRequest request, String downloadFolder) {
        try {
            String mediaId = status.mediaInfo.mediaId;
            Session session = sessionFor(context, mediaId, request);
            session.recordEvent(new JSONObject().put("type", event).put("folder", downloadFolder),
                    String.valueOf(status.reason), status.reasonDescription);
            // An error always ends the session, so the error event goes out with the flush.
            end(mediaId);
        } catch (Exception e) {
            DeviceInfo.logError("AT", Log.getStackTraceString(e));
        }
    }
}
