/*
 * Runs the app's background download service on the media3 DownloadService. It builds the ongoing
 * progress notification from the current downloads through the shared notification helper. A
 * listener attached to the shared download manager posts a separate completed or failed
 * notification for each download that finishes. A foreground notification is requested only if the
 * app process is in the foreground when the service is constructed, and restarts are scheduled
 * with PlatformScheduler.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.CaptionUtils;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;

public class VdoDownloadService extends DownloadService {

  /**
   * Job id handed to PlatformScheduler so the platform can restart the service when download
   * requirements are met.
   */
  private static final int JOB_ID = 1;
  /**
   * Base id for notifications; the completion notifier starts one above it so its notifications
   * never replace the progress notification.
   */
  private static final int FOREGROUND_NOTIFICATION_ID = 1;
  private static final String CHANNEL_ID = "download_channel";

  /**
   * The foreground check runs once per service instance, before super(), so a service created
   * while the app is in the background gets id 0; 1000 ms is the progress refresh interval and 0
   * means no channel description resource.
   */
  public VdoDownloadService() {
    // a foreground notification id of 0 means no foreground notification
    super(
        isAppInForeground() ? FOREGROUND_NOTIFICATION_ID : 0,
        1000L,
        CHANNEL_ID,
        R.string.exo_download_notification_channel_name,
        0);
  }

  /**
   * getMyMemoryState fills the passed object with the calling process's state, so only that
   * process's importance is compared.
   */
  private static boolean isAppInForeground() {
    ActivityManager.RunningAppProcessInfo appProcessInfo =
        new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(appProcessInfo);
    return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
  }

  @Override
  protected PlatformScheduler getScheduler() {
    // Below API 21 no scheduler is returned, so the library cannot restart downloads when
    // requirements change.
    return Util.SDK_INT >= 21 ? new PlatformScheduler(this, JOB_ID) : null;
  }

  @Override
  protected DownloadManager getDownloadManager() {
    DownloadManager downloadManager = CaptionUtils.getDownloadManager(this);
    VdoDownloadNotificationHelper downloadNotificationHelper = CaptionUtils.getDownloadNotificationHelper(this);
    // The notifier's ids begin at 2, one above the foreground id.
    downloadManager.addListener(
        new DownloadNotifier(this, downloadNotificationHelper, FOREGROUND_NOTIFICATION_ID + 1));
    return downloadManager;
  }

  @Override
  protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
    // Each media3 Download is mapped to the app's DownloadStatus so the helper can build one
    // progress notification covering every listed download.
    List<DownloadStatus> downloadStatusList = new ArrayList<>();
    for(Download download : downloads) {
      DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
      downloadStatusList.add(downloadStatus);
    }
    VdoDownloadNotificationHelper helper = CaptionUtils.getDownloadNotificationHelper(this);
    return helper.buildProgressNotification(this, downloadStatusList);
  }

  /**
   * Listens for download state changes and posts one notification when a download completes or
   * fails, ignoring every other state.
   */
  private static final class DownloadNotifier implements DownloadManager.Listener {

    private final Context context;
    private final VdoDownloadNotificationHelper notificationHelper;

    /**
     * Next id to post with; it grows by one per notification so finished downloads stack instead
     * of overwriting each other.
     */
    private int notificationId;

    public DownloadNotifier(
        Context context,
        VdoDownloadNotificationHelper notificationHelper,
        int firstNotificationId) {
      this.context = context.getApplicationContext();
      this.notificationHelper = notificationHelper;
      this.notificationId = firstNotificationId;
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
      Notification notification;
      DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
      // Queued, downloading, stopped and removing states return early and post nothing.
      switch (download.state) {
        case Download.STATE_COMPLETED:
          notification = notificationHelper.buildDownloadCompletedNotification(context, downloadStatus);
          break;
        case Download.STATE_FAILED:
          notification = notificationHelper.buildDownloadFailedNotification(context, downloadStatus);
          break;
        default:
          return;
      }

      // Post-increment: the first completed or failed download uses id 2, the next uses id 3, and
      // so on.
      NotificationUtil.setNotification(context, notificationId++, notification);
    }

  }
}
