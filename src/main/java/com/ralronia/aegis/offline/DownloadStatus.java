/*
 * Turns a media3 offline Download into a snapshot of its progress and metadata, and checks whether
 * its offline license is still usable. getDownloadStatus parses the request's data bytes as JSON
 * for titles, poster, folder, saved flag and the nested dss.meta duration. It maps the Download
 * state to a VdoDownloadManager status through getStatus, which getState inverts. isExpired finds
 * the download through the download tracker and reads its stored security level with
 * getSecurityLevel. It then asks an OfflineLicenseHelper for the remaining license time, retrying
 * with the other of L1 and L3 when the first attempt throws.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.CaptionUtils;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.playback.DrmLicenseRequestHandler;
import com.ralronia.aegis.media.MediaInfo;

import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.C;

import com.google.common.base.Charsets;

/**
 * Instances come from the constructor, from getDownloadStatus, or from the createFor factories,
 * each of which fixes the status code for one state.
 */
public final class DownloadStatus {

    public static final int PERCENTAGE_UNSET = -1;

    /**
     * One of the VdoDownloadManager STATUS codes, chosen by getStatus for a live Download or fixed
     * by the factory that built the instance.
     */
    public final int status;
    /**
     * Only createForFailed passes a non-null text here, its errorMessage; every other path passes
     * null.
     */
    public final String reasonDescription;
    /**
     * Read from the request JSON key "localStorageFolder"; createForNotFound leaves it null.
     */
    public final String localStorageFolder;

    @NonNull
    public final MediaInfo mediaInfo;

    /**
     * reason code of a failed or paused download
     */
    public final int reason;

    /**
     * timestamp at which this download was last modified
     * in milliseconds since {@link java.util.Date#getTime()} epoch
     */
    public final long lastModifiedTimestamp;

    /**
     * total size of media being downloaded in bytes
     */
    public final long totalSizeBytes;

    /**
     * Taken from Download.getBytesDownloaded in getDownloadStatus; createForPending and
     * createForNotFound set it to 0.
     */
    public final long bytesDownloaded;

    /**
     * In getDownloadStatus a value above 100 is capped at 100, but a value below 100 is only
     * raised for a completed download.
     */
    public final int downloadPercent;

    /**
     * poster image url of this offline download
     */
    public final @Nullable String poster;

    /**
     * Not final and not set by the constructor, so it stays null until setLastPlayedAt assigns it.
     */
    public @Nullable Date lastPlayedAt;

    public final String displayTitle;
    public final String displayDescription;

    /**
     * The initializer is always overwritten, because the constructor assigns this field from its
     * argument.
     */
    public boolean isSavedOffline = false;

    /**
     * Stores every argument as given, with no checks or copies; lastPlayedAt is left null.
     */
    public DownloadStatus(@NonNull MediaInfo mediaInfo, String localfolder, int status, int reason, String reasonDescription,
            long lastModifiedTimestamp, long totalSizeBytes, long bytesDownloaded, int downloadPercent, @Nullable  String poster,
                           boolean isSavedOffline, String displayTitle, String displayDescription) {
        this.mediaInfo = mediaInfo;
        this.localStorageFolder = localfolder;
        this.status = status;
        this.reason = reason;
        this.reasonDescription = reasonDescription;
        this.totalSizeBytes = totalSizeBytes;
        this.bytesDownloaded = bytesDownloaded;
        this.downloadPercent = downloadPercent;
        this.poster = poster;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.isSavedOffline = isSavedOffline;
        this.displayTitle = displayTitle;
        this.displayDescription = displayDescription;
    }

    /**
     * Private, so only this class can change lastPlayedAt after construction.
     */
    private void  setLastPlayedAt(Date lastPlayedAt) {
        this.lastPlayedAt = lastPlayedAt;
    }

    /**
     * Gives the same result as getDownloadStatus(Download), with lastPlayedAt explicitly cleared
     * to null.
     */
    public static DownloadStatus getDownloadStatus(Context context, Download download) {
        DownloadStatus downloadStatus = getDownloadStatus(download);
        downloadStatus.setLastPlayedAt(null);
        return downloadStatus;
    }

    /**
     * Parse failures are logged rather than thrown, so a Download with bad data still yields a
     * status with null or default metadata.
     */
    public static DownloadStatus getDownloadStatus(Download offlineDownload) {
        DownloadRequest request = offlineDownload.request;
        // Unknown media3 states become STATUS_NOT_FOUND here.
        final int status = getStatus(offlineDownload.state);

        // get more values from the request

        JSONObject requestDetails = null;

        try {
            // The request data holds UTF-8 JSON; if parsing fails, requestDetails stays null and
            // every metadata local keeps its null, 0 or false default.
            requestDetails = new JSONObject(new String(offlineDownload.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadStatus", Log.getStackTraceString(e));
        }

        String  poster = null;
        String title = null;
        long duration = 0;
        String description = null;
        boolean isSavedOffline = false;
        String displayTitle = null;
        String displayDesc = null;
        String localFolder = null;

        if (requestDetails != null) {
            // optString returns "" for a missing key, so once the JSON parses these fields are
            // empty strings rather than null.
            try {
                title = requestDetails.optString("title");
                displayTitle = requestDetails.optString("displayTitle");
                poster = requestDetails.optString("posterPath");
                // StorageFolder
                localFolder = requestDetails.optString("localStorageFolder");

                isSavedOffline = requestDetails.optBoolean("saved_offline", false);

                description = requestDetails.optString("description");
                displayDesc = requestDetails.optString("displayDescription");

                // getString throws when "dlspec" is missing, which skips only the duration. The
                // fields read above keep their values and duration stays 0.
                String dlspec = requestDetails.getString("dlspec");
                // dlspec is itself a JSON document stored as a string, and dss.meta inside it is
                // another, so each level is parsed separately.
                JSONObject dlspecjson = new JSONObject(dlspec);

                String dssmeta = dlspecjson.getString("dss.meta");
                JSONObject dssmetajson = new JSONObject(dssmeta);
                // The stored duration is in seconds and is turned into milliseconds, e.g. "90"
                // becomes 90000; a fraction of a second is dropped, as in the meta's own reader.
                duration = dssmetajson.optLong("duration", 0) * 1000;
            } catch (JSONException e) {
                VdoUtils.logInfo("DownloadStatus", Log.getStackTraceString(e));
            }
        }

        // Rounding then capping: 42.3 gives 42, 99.6 rounds to 100, and a reported 100.4 rounds to
        // 100 and stays there.
        final float downloadPercent = offlineDownload.getPercentDownloaded();
        int percentDownloaded = Math.min(Math.round(downloadPercent), 100);
        // A completed download always reports 100, even when the reported percentage falls
        // short.
        if (percentDownloaded < 100 && offlineDownload.state == Download.STATE_COMPLETED) {
            percentDownloaded = 100; // 100% download is actually complete
        }
        // The media id comes from the request through toMediaItem; title, description and duration
        // come from the JSON read above.
        MediaInfo mediaInfo = new MediaInfo(2, request.toMediaItem().mediaId, title, description, duration);
        // The reason is always ERROR_UNKNOWN with no description, whatever the state. The
        // download's updateTimeMs and contentLength supply the timestamp and total size.
        return new DownloadStatus(mediaInfo, localFolder, status, VdoDownloadManager.ERROR_UNKNOWN, null,
                offlineDownload.updateTimeMs, offlineDownload.contentLength, offlineDownload.getBytesDownloaded(), percentDownloaded, poster, isSavedOffline, displayTitle, displayDesc);
    }

    // maps a status of this class back to a Download state
    public static int getState(int downloadStatus) {
            // Inverse of getStatus. Every other code, including not found and failed, maps to
            // STATE_FAILED.
            switch (downloadStatus) {
                case VdoDownloadManager.STATUS_PENDING:
                    return Download.STATE_QUEUED;

                case VdoDownloadManager.STATUS_DOWNLOADING:
                    return Download.STATE_DOWNLOADING;

                case VdoDownloadManager.STATUS_PAUSED:
                    return Download.STATE_STOPPED;

                case VdoDownloadManager.STATUS_COMPLETED:
                    return Download.STATE_COMPLETED;

                case VdoDownloadManager.STATUS_REMOVING:
                    return Download.STATE_REMOVING;

                case VdoDownloadManager.STATUS_RESTARTING:
                    return Download.STATE_RESTARTING;

                // Because of this default, getState(getStatus(s)) returns s for every state that
                // getStatus maps by name.
                default:
                    return Download.STATE_FAILED;
            }
    }

    /**
     * Translates a media3 Download state into this class's status codes, one case for each state
     * listed.
     */
    public static int getStatus(@Download.State int state) {
        switch (state) {
            case Download.STATE_QUEUED:
                return VdoDownloadManager.STATUS_PENDING;
            case Download.STATE_STOPPED:
                return VdoDownloadManager.STATUS_PAUSED;
            case Download.STATE_DOWNLOADING:
                return VdoDownloadManager.STATUS_DOWNLOADING;
            case Download.STATE_COMPLETED:
                return VdoDownloadManager.STATUS_COMPLETED;
            case Download.STATE_FAILED:
                return VdoDownloadManager.STATUS_FAILED;
            case Download.STATE_REMOVING:
                return VdoDownloadManager.STATUS_REMOVING;
            case Download.STATE_RESTARTING:
                return VdoDownloadManager.STATUS_RESTARTING;
            default:
                // Any unknown state maps to the code createForNotFound uses.
                return VdoDownloadManager.STATUS_NOT_FOUND;
        }
    }

    /**
     * Used as the ExoMediaDrm provider for every non-L1 level in getLicenseDurations; an
     * UnsupportedDrmException yields a DummyExoMediaDrm instead of an exception.
     */
    private static ExoMediaDrm createDrmCallback(UUID playerUUID) {
        try {
            // Forces the "L3" security level. If UnsupportedDrmException is thrown, the fallback DummyExoMediaDrm
            // is returned.
            FrameworkMediaDrm callback = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            // The property is set on the fresh instance before the helper opens any session with
            // it, so the session runs at L3.
            callback.setPropertyString("securityLevel", "L3");
            // The instance is returned as is; its release is left to the OfflineLicenseHelper that
            // asked the provider for it.
            return callback;
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }

    /**
     * Builds a one-off OfflineLicenseHelper for Widevine, with a license callback that has no
     * default URL, and returns the remaining license and playback durations in seconds.
     */
    private Pair<Long, Long> getLicenseDurations(
            HttpDataSource.Factory httpFactory, byte[] offlineLicenseKeySetId, PlayerUtils.SecurityLevel securityLevel)
            throws DrmSession.DrmSessionException {
        // For L1 the FrameworkMediaDrm.DEFAULT_PROVIDER is used as is; any other level goes through
        // createDrmCallback, which pins L3.
        OfflineLicenseHelper manager = new OfflineLicenseHelper(
                new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, (securityLevel == PlayerUtils.SecurityLevel.L1) ? FrameworkMediaDrm.DEFAULT_PROVIDER : DownloadStatus::createDrmCallback)
                        .setLoadErrorHandlingPolicy(new DrmLicenseRequestHandler.LicenseLoadErrorPolicy())
                        .setKeyRequestParameters(null).build(new HttpMediaDrmCallback(null, false, httpFactory)), new DrmSessionEventListener.EventDispatcher());

        // Any DrmSessionException from the query passes to the caller, while finally still
        // releases the helper.
        try {
            return manager.getLicenseDurationRemainingSec(offlineLicenseKeySetId);
        } finally {
            manager.release();
        }
    }

    /**
     * Synchronized on this instance, so two checks on the same status never run their DRM queries
     * at once.
     */
    private synchronized boolean isLicenseExpired(byte[] offlineLicenseKeySetId,
                                   PlayerUtils.SecurityLevel securityLevel, HttpDataSource.Factory httpFactory) throws DrmSession.DrmSessionException {
        Pair<Long, Long> pair = getLicenseDurations(httpFactory, offlineLicenseKeySetId, securityLevel);
        // The smaller of the two remaining times decides: for (3600, 0) the minimum is 0, so the
        // license counts as expired.
        long licenseDuration = Math.min(pair.first, pair.second);
        return licenseDuration <= 0;
    }

    /**
     * @return true if the download is missing or its license has expired,
     * false if it has not expired or this cannot be determined
     */
    public synchronized boolean isExpired(Context context) {
        // A new factory is made on each call; it is handed to the license callback for any HTTP
        // the DRM query needs.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("DownloadStatus");
        DownloadTracker downloadTracker = CaptionUtils.getDownloadTracker(context);
        Download offlineDownload = null;
        try {
            // An IOException is only logged, which leaves offlineDownload null and makes the
            // method return true below.
            offlineDownload = downloadTracker.getDownload(mediaInfo.mediaId);
        } catch (IOException e) {
            VdoUtils.logInfo("DownloadStatus", Log.getStackTraceString(e));
        }
        if (offlineDownload == null) {
            // presumed, download has been removed
            return true;
        }

        DownloadRequest request = offlineDownload.request;
        // The key set id saved with the request identifies the offline license that
        // getLicenseDurations queries.
        byte[] offlineLicenseKeySetId = request.keySetId;

        // Reads the level stored in the request JSON; any value other than "L1" or "L3" gives
        // NOT_SET.
        PlayerUtils.SecurityLevel securityLevel = getSecurityLevel(request);

        // assume L1 when no security level was stored
        if (securityLevel == PlayerUtils.SecurityLevel.NOT_SET) {
            securityLevel = PlayerUtils.SecurityLevel.L1;
        }

        try {
            // The first attempt uses the stored level, or L1 when none was stored.
            return isLicenseExpired(offlineLicenseKeySetId, securityLevel, httpFactory);
        } catch (DrmSession.DrmSessionException e) {
            // license is expired or unable to retrieve, try other security level
            // assuming only L1 or L3
            PlayerUtils.SecurityLevel otherSecurityLevel =
                    (securityLevel == PlayerUtils.SecurityLevel.L1) ? PlayerUtils.SecurityLevel.L3 : PlayerUtils.SecurityLevel.L1;
            try {
                // A second exception falls through to the reporting below rather than propagating.
                return isLicenseExpired(offlineLicenseKeySetId, otherSecurityLevel, httpFactory);
            } catch (DrmSession.DrmSessionException ee) {
                // log this occurrence
                JSONObject logData = new JSONObject();
                try {
                    // The report carries the level of the second attempt but the exception from
                    // the first attempt.
                    logData.put("securityLevel", otherSecurityLevel);
                    ApiUsageTracker.getInstance(context).report(e, logData.toString(), true);
                } catch (JSONException jsonException) {
                    // ignore
                }

                // we assume the download was not expired in this case
                return false;
            }
        }
    }

    /**
     * Status COMPLETED with reason -1, no reasonDescription and no display title or description.
     */
    public static DownloadStatus createForCompleted(@NonNull MediaInfo mediaInfo, String localStorageFolder, long lastModifiedTimestamp, long totalSizeBytes,
                                                    long bytesDownloaded, int downloadPercent, @Nullable String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_COMPLETED, -1, null, lastModifiedTimestamp,
                totalSizeBytes, bytesDownloaded, downloadPercent, poster, isSavedOffline, null, null);
    }

    /**
     * creates {@link DownloadStatus} for information on a failed download
     */
    public static DownloadStatus createForFailed(@NonNull MediaInfo mediaInfo, String localStorageFolder, int error, String errorMessage,
                                                 long lastModifiedTimestamp, long totalSizeBytes,
                                                 long bytesDownloaded, int downloadPercent, @Nullable String poster, boolean isSavedOffline) {
        // The error code goes into reason and errorMessage into reasonDescription; display title
        // and description are null.
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_FAILED, error, errorMessage, lastModifiedTimestamp,
                totalSizeBytes, bytesDownloaded, downloadPercent, poster, isSavedOffline,null, null);
    }


    /**
     * creates {@link DownloadStatus} for information on a pending download
     * use {@link #createForPaused(MediaInfo, String, int, long, long, long, int, String, boolean)} for
     * information on manually paused download
     * use {@link #createForFailed(MediaInfo, String,  int, String, long, long, long, int, String, boolean)} for
     * information on download failure
     */
    public static DownloadStatus createForPending(@NonNull MediaInfo mediaInfo, String localStorageFolder, long lastModifiedTimestamp,
                                                  long totalSizeBytes, boolean isSavedOffline) {
        // A pending download has zero bytes, 0 percent and no poster, whatever else is known about
        // it.
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_PENDING, -1, null, lastModifiedTimestamp,
                totalSizeBytes, 0, 0, null, isSavedOffline, null, null);
    }

    /**
     * Status DOWNLOADING with reason -1; the caller supplies the progress values unchanged.
     */
    public static DownloadStatus createForRunning(@NonNull MediaInfo mediaInfo, String localStorageFolder, long lastModifiedTimestamp,
                                                  long totalSizeBytes, long bytesDownloaded, int downloadPercent, @Nullable String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_DOWNLOADING, -1, null, lastModifiedTimestamp,
                totalSizeBytes, bytesDownloaded, downloadPercent, poster, isSavedOffline, null, null);
    }

    /**
     * creates {@link DownloadStatus} for information on download manually paused by user
     */
    public static DownloadStatus createForPaused(@NonNull MediaInfo mediaInfo, String localStorageFolder, int reason,
                                                 long lastModifiedTimestamp, long totalSizeBytes, long bytesDownloaded, int downloadPercent, @Nullable String poster, boolean isSavedOffline) {
        // The reason passed in is stored as given, with a null reasonDescription.
        return new DownloadStatus(mediaInfo, localStorageFolder, VdoDownloadManager.STATUS_PAUSED, reason, null, lastModifiedTimestamp,
                totalSizeBytes, bytesDownloaded, downloadPercent, poster, isSavedOffline, null, null);
    }

    /**
     * Only the media info is kept; every other field is zero, null or false.
     */
    public static DownloadStatus createForNotFound(@NonNull MediaInfo mediaInfo) {
        // Not found, with no folder, no sizes and not saved offline.
        return new DownloadStatus(mediaInfo, null, VdoDownloadManager.STATUS_NOT_FOUND, -1, null, 0, 0, 0, 0, null,
                false, null, null);
    }

    /**
     * Returns the "scrub_path" value from the request JSON, or "" when the data does not parse or
     * the key is missing, since optString also gives "".
     */
    public static String getScrubPreviewUrl(Download offlineDownload) {
        JSONObject requestDetails = null;

        try {
            requestDetails = new JSONObject(new String(offlineDownload.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadStatus", Log.getStackTraceString(e));
        }

        if (requestDetails != null) {
            return requestDetails.optString("scrub_path");
        }

        return "";
    }

    /**
     * The match is exact and case-sensitive, so "l1" or a missing key leaves NOT_SET, which
     * isExpired treats as L1.
     */
    public static PlayerUtils.SecurityLevel getSecurityLevel(DownloadRequest request) {
        PlayerUtils.SecurityLevel securityLevel = PlayerUtils.SecurityLevel.NOT_SET;
        JSONObject requestDetails = null;
        try {
            requestDetails = new JSONObject(new String(request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            VdoUtils.logInfo("DownloadStatus", Log.getStackTraceString(e));
        }
        if (requestDetails != null) {
            String secLvl = "";
            try {
                // has() is checked first, so a missing key gives "" rather than reaching the catch
                // below.
                secLvl = requestDetails.has("securityLevel") ? requestDetails.getString("securityLevel") : "";
            } catch (JSONException e) {
                VdoUtils.logVerbose("DownloadStatus", Log.getStackTraceString(e));
            }
            if ("L1".equals(secLvl)) {
                securityLevel = PlayerUtils.SecurityLevel.L1;
            }
            if ("L3".equals(secLvl)) {
                securityLevel = PlayerUtils.SecurityLevel.L3;
            }
        }
        return securityLevel;
    }

}
