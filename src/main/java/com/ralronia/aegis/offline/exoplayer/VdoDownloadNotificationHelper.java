/*
 * Produces the download service's notifications on one channel: an ongoing progress notification
 * for all active downloads, and a one-off notification for a completed or failed download. Each
 * notification names a download by its display title, or by the media title when the display title
 * is null or empty.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.ralronia.aegis.offline.DownloadStatus;

import java.util.List;

/**
 * Builds the notifications of the download service. An app can set a subclass (with a no-argument
 * constructor) through VdoDownloadManager.setDownloadNotificationHelper.
 */
public class VdoDownloadNotificationHelper {
    /**
     * All three builders post to this channel id.
     */
    private static final String CHANNEL_ID = "download_channel";

    public VdoDownloadNotificationHelper() {
    }

    private static String titleOf(DownloadStatus status) {
        // status.mediaInfo must be non-null whenever the display title is null or empty.
        return status.displayTitle != null && !status.displayTitle.isEmpty() ? status.displayTitle : status.mediaInfo.title;
    }

    /**
     * Averages the downloads' percentages, counting a negative percentage as 0, and joins their
     * titles with commas. Example: 40 and -1 give (40 + 0) / 2 = 20 with integer division. An
     * empty list gives 0 and an indeterminate bar.
     */
    public Notification buildProgressNotification(Context context, List<DownloadStatus> downloads) {
        int percent = 0;
        StringBuilder titles = new StringBuilder();
        for (DownloadStatus status : downloads) {
            percent += Math.max(status.downloadPercent, 0);
            titles.append(titles.length() > 0 ? ", " : "").append(titleOf(status));
        }
        percent = downloads.isEmpty() ? 0 : percent / downloads.size();
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(titles.toString())
                .setProgress(100, percent, downloads.isEmpty())
                .setOngoing(true)
                .build();
    }

    public Notification buildDownloadCompletedNotification(Context context, DownloadStatus status) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(titleOf(status))
                .setContentText("Download complete")
                .build();
    }

    public Notification buildDownloadFailedNotification(Context context, DownloadStatus status) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(titleOf(status))
                .setContentText("Download failed")
                .build();
    }
}
