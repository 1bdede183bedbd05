/*
 * Keeps an in-memory map of media3 downloads, reports their state to registered listeners, and
 * prepares new downloads before handing them to the download service. The map and the listeners
 * stay current through two routes: the DownloadManager listener, and a one-second main-thread
 * poll. The poll starts with the first addListener and stops when the last listener is removed.
 * startDownload creates a DownloadPreparer, whose constructor checks the foreground-service
 * permission and starts DownloadHelper preparation. onPrepared then either adds the download
 * directly or, for DRM content with fetchLicense set, runs a LicenseTask whose result comes back
 * on the main thread. The metadata JSON stored as request data carries the poster, caption and
 * folder paths that removal later reads back.
 */
package com.ralronia.aegis.core.download;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.offline.DownloadIndex;

import androidx.media3.exoplayer.RenderersFactory;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.analytics.AnalyticsTracker;
import com.ralronia.aegis.core.download2.DashDownloadOptions;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.download2.DlServiceSpec;
import com.ralronia.aegis.core.download2.LicenseInfo;
import com.ralronia.aegis.core.download2.OfflineException;
import com.ralronia.aegis.core.download2.PlaybackSession;
import com.ralronia.aegis.core.download2.SpecParser;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.network.ErrorMessageProvider;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.network.SchemeRouterDataSource;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.source.TrackGroupArray;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;

import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import androidx.media3.common.util.Util;

public class DownloadTracker {

    private static final String TAG = "DownloadTracker";
    private final Context context;
    private final SchemeRouterDataSource.SchemeRouterDataSourceFactory configProvider;
    /**
     * A copy-on-write set, so each notification loop iterates a snapshot and a listener may add or
     * remove listeners from inside a callback.
     */
    private final CopyOnWriteArraySet<DownloadListener> listeners;
    /**
     * Downloads keyed by their request URI, filled from the index at construction and updated by
     * the manager listener; lookups by media id have to scan the values.
     */
    private final ConcurrentHashMap<Object, Download> downloads;
    private final DownloadIndex downloadIndex;
    /**
     * Default track selector parameters from DownloadHelper; applyTrackSelection builds each
     * download's overrides on top of a copy of these.
     */
    private final DefaultTrackSelector.Parameters trackSelectorFactory;
    /**
     * Main-looper handler used only for the one-second status poll; clearing it with a null token
     * drops every pending poll.
     */
    private final Handler handler;
    private Class serviceClass;
    /**
     * The most recent preparer; startDownload replaces it, and onDownloadChanged passes its
     * request to analytics.
     */
    private DownloadPreparer preparer;
    /**
     * True while the poll runs; set by startMonitoring and cleared by stopMonitoring.
     */
    private boolean started;
    /**
     * Set by each startDownload and read by the preparer when choosing the license path, building
     * the metadata and attaching the key set id, so a later startDownload changes it for any
     * preparer still working.
     */
    private boolean fetchLicense = true;
    private final AnalyticsTracker analytics;
    /**
     * Receives events from the shared manager and from each temporary manager made for removal;
     * the map is updated before listeners are told, so a listener that queries statuses from its
     * callback sees the new state.
     */
    private final DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            downloads.put(download.request.uri, download);
            // notify download status
            for (DownloadListener listener : listeners) {
                listener.onStatusChangedWithError(DownloadStatus.getDownloadStatus(download), finalException);
            }
            // preparer is null before the first startDownload, in which case analytics gets no
            // request.
            analytics.trackDownload(context, download, "downloadChanged", preparer != null ? preparer.request : null);
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            // Removal uses the same request URI key that puts use.
            downloads.remove(download.request.uri);

            // notify status
            for (DownloadListener listener : listeners) {
                listener.onStatusChanged(DownloadStatus.getDownloadStatus(download));
            }
            analytics.trackDownload(context, download, "downloadRemoved", null);
        }
    };

    protected DownloadTracker(Context context, SchemeRouterDataSource.SchemeRouterDataSourceFactory configProvider, DownloadManager downloadManager) {
        // Keeps the application context, so the tracker does not hold on to an Activity passed in.
        this.context = context.getApplicationContext();
        this.configProvider = configProvider;
        listeners = new CopyOnWriteArraySet<>();
        downloads = new ConcurrentHashMap<>();
        downloadIndex = downloadManager.getDownloadIndex();
        trackSelectorFactory = DownloadHelper.getDefaultTrackSelectorParameters(context);
        handler = new Handler(Looper.getMainLooper());
        analytics = AnalyticsTracker.getInstance();
        // The listener is registered with the manager given here; later removals through temporary
        // managers register it again on those managers.
        downloadManager.addListener(downloadListener);
        // The persisted index is read off the calling thread, since DownloadIndex reads do storage
        // I/O; until this finishes, the map holds only events received so far.
        AsyncTask.execute(() -> {
            loadDownloads();
        });
    }

    // notifies the listeners of every current download, repeated each second while monitoring
    private void notifyAndReschedule(){
        // checkNotNull requires the shared manager to exist; every current download is reported
        // with a null error.
        List<Download> allDownloads = androidx.media3.common.util.Assertions.checkNotNull(CaptionUtils.getDownloadManager(context)).getCurrentDownloads();
        for (Download download : allDownloads) {
            // notify status
            for (DownloadListener listener : listeners) {
                listener.onStatusChangedWithError(DownloadStatus.getDownloadStatus(download), null);
            }
        }
        if(started){
            // Removing pending callbacks before posting keeps at most one poll queued, even when
            // this method is entered twice.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                notifyAndReschedule();
            }, 1000);
        }
    }

    public Class getServiceClass(){
        return serviceClass;
    }

    /**
     * Returns (running, foreground) for VdoDownloadService by scanning running services: (false,
     * false) when it is not found, otherwise (true, true) or (true, false) by its foreground flag.
     */
    private static Pair<Boolean, Boolean> isServiceForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VdoDownloadService.class.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return new Pair<>(true, true);
                } else {
                    return new Pair<>(true, false);
                }
            }
        }
        return new Pair<>(false, false);
    }

    private void loadDownloads() {
        // Copies every persisted download into the map keyed by URI; an IOException stops loading
        // with a warning and keeps whatever was read so far, and the cursor is closed by
        // try-with-resources.
        try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
            while (loadedDownloads.moveToNext()) {
                Download download = loadedDownloads.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to refresh downloads", e);
        }
    }

    private void startMonitoring(){
        started = true;
        notifyAndReschedule();
    }

    private void stopMonitoring(){
        // A poll already running sees started as false and does not reschedule, and the cleared
        // handler drops any queued one.
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Deletes the poster and caption files of the first download whose media item id equals
     * mediaId; the media itself is removed by the download manager. The request data is the
     * metadata JSON written by buildDownload, decoded here as UTF-8.
     */
    private void deleteArtifacts(String mediaId){
        for (Map.Entry<Object, Download> stringDownloadEntry : downloads.entrySet()) {
            androidx.media3.exoplayer.offline.DownloadRequest downloadRequest = stringDownloadEntry.getValue().request;
            if (!downloadRequest.toMediaItem().mediaId.equals(mediaId)) {
                continue;
            }
            try {
                // A missing or malformed posterPath throws JSONException, which is logged and
                // skips only the poster; captions are still deleted.
                JSONObject metadata = new JSONObject(new String(downloadRequest.data, com.google.common.base.Charsets.UTF_8));
                File posterFile = new File(metadata.getString("posterPath"));
                // delete returns false when the file is absent, so a repeated removal only skips
                // the log line.
                boolean deleted = posterFile.delete();
                if (deleted) {
                    VdoUtils.logVerbose(TAG, String.format("Poster for mediaId %s is deleted", mediaId));
                }
            } catch (JSONException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            }
            // delete the downloaded caption files
            List<String> captionPaths = CaptionUtils.getCaptionPaths(downloadRequest);
            for (String captionPath : captionPaths) {
                File captionFile = new File(captionPath);
                boolean deleted = captionFile.delete();
                if (deleted) {
                    VdoUtils.logVerbose(TAG, String.format("Caption %s for mediaId %s is deleted", Uri.parse(captionPath).getLastPathSegment(), mediaId));
                }
            }
            // Stops after the first matching download.
            break;
        }
    }

    /**
     * Looks up the persisted index by request id, which buildDownload sets to the media id;
     * returns null when no entry exists.
     */
    public Download getDownload(String mediaId) throws IOException {
        return downloadIndex.getDownload(mediaId);
    }

    public void removeListener(DownloadListener downloadListener) {
        // A null listener is ignored, but the emptiness check below still runs.
        if (downloadListener != null) {
            listeners.remove(downloadListener);
        }
        // stop monitoring when no listener is registered
        if (started && listeners.isEmpty()){
            stopMonitoring();
        }
    }

    /**
     * Stop reason 0 clears any stop reason so the download can continue; pauseDownload sets 1, and
     * any non-zero reason halts it. Any exception from sending the service intent is reported to
     * ApiUsageTracker instead of propagating.
     */
    public void resumeDownload(String mediaId){
        try {
            boolean runAsForeground = shouldRunInForeground();
            DownloadService.sendSetStopReason(context, VdoDownloadService.class, mediaId, 0, runAsForeground);
        } catch (Exception e) {
            ApiUsageTracker.getInstance(context).report(e, null, true);
        }
    }

    public void pauseDownload(String mediaId){
        try {
            boolean runAsForeground = shouldRunInForeground();
            DownloadService.sendSetStopReason(context, VdoDownloadService.class, mediaId, 1, runAsForeground);
        } catch (Exception e) {
            ApiUsageTracker.getInstance(context).report(e, null, true);
        }
    }

    /**
     * Returns statuses for downloads whose status is in statuses (all when null or empty) and,
     * when mediaIds is non-null, only for those ids. Every listener then receives the set of
     * returned ids, even when it is empty.
     */
    public List<DownloadStatus> getDownloadStatuses(String[] mediaIds, int[] statuses) {
        ConcurrentHashMap<Object, Download> filteredDownloads = filterByStatus(statuses);
        List<DownloadStatus> statusList = new ArrayList<>();
        Set<String> mediaIdSet = new HashSet<>();
        for (Map.Entry<Object, Download> stringDownloadEntry : filteredDownloads.entrySet()) {
            DownloadStatus status = DownloadStatus.getDownloadStatus(stringDownloadEntry.getValue());
            // Example: mediaIds ["a"] with downloads a and b yields only a's status and the set
            // {a}.
            if (mediaIds != null && !Arrays.asList(mediaIds).contains(status.mediaInfo.mediaId)) {
                continue;
            }
            statusList.add(status);
            mediaIdSet.add(status.mediaInfo.mediaId);
        }
        if (listeners != null) {
            for (DownloadListener listener: listeners) {
                listener.onMediaIdsChanged(mediaIdSet);
            }
        }
        return statusList;
    }

    public void removeDownload(String mediaId) throws IOException {
        // Artifact files are deleted first, using the in-memory map, then the index entry is
        // looked up; with no index entry nothing else happens.
        deleteArtifacts(mediaId);

        Download downloadToRemove = getDownload(mediaId);
        if (downloadToRemove == null) {
            return;
        }

        String localStorageFolder = DownloadStatus.getDownloadStatus(downloadToRemove).localStorageFolder;
        // Downloads whose folder lies under the app download directory are removed through the
        // shared manager; others go through a temporary manager built for the request, posted to
        // the main thread.
        if (localStorageFolder != null && localStorageFolder.contains(CaptionUtils.getDownloadDirectory(context).getAbsolutePath())) {
            CaptionUtils.getDownloadManager(context).removeDownload(mediaId);
            return;
        }

        // the removal runs on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            removeDownloadFromManager(downloadToRemove, mediaId);
        });
    }

    /**
     * Works like getDownloadStatuses but keeps only statuses whose isSavedOffline equals
     * forOfflineView. hasOfflineEntry calls it with true, so error reporting also triggers
     * onMediaIdsChanged.
     */
    public List<DownloadStatus> getSavedDownloadStatuses(String[] mediaIds, int[] statuses, boolean forOfflineView) {
        ConcurrentHashMap<Object, Download> filteredDownloads = filterByStatus(statuses);

        List<DownloadStatus> statusList = new ArrayList<>();
        Set<String> mediaIdSet = new HashSet<>();
        for (Map.Entry<Object, Download> stringDownloadEntry : filteredDownloads.entrySet()) {
            DownloadStatus status = DownloadStatus.getDownloadStatus(stringDownloadEntry.getValue());
            if (status.isSavedOffline != forOfflineView) {
                continue;
            }
            if ((mediaIds != null) && !Arrays.asList(mediaIds).contains(status.mediaInfo.mediaId)) {
                continue;
            }
            statusList.add(status);
            mediaIdSet.add(status.mediaInfo.mediaId);
        }
        if (listeners != null) {
            for (DownloadListener listener : listeners) {
                listener.onMediaIdsChanged(mediaIdSet);
            }
        }
        return statusList;
    }

    /**
     * With no status filter this returns the live downloads map itself, not a copy, so its
     * iteration may reflect later updates. Example: statuses {2, 3} collect downloads whose status
     * is 2 or 3; keys are URIs, so a download matching twice is stored once.
     */
    private ConcurrentHashMap<Object, Download> filterByStatus(int[] statuses) {
        ConcurrentHashMap<Object, Download> filteredDownloads = new ConcurrentHashMap<>();
        if (statuses == null || statuses.length <= 0) {
            return downloads;
        }
        for (int statuse : statuses) {
            for (Map.Entry<Object, Download> stringDownloadEntry : downloads.entrySet()) {
                Download download = stringDownloadEntry.getValue();
                DownloadStatus downloadStatus = DownloadStatus.getDownloadStatus(download);
                if (downloadStatus.status == statuse) {
                    filteredDownloads.put(download.request.uri, download);
                }
            }
        }
        return filteredDownloads;
    }

    private void removeDownloadFromManager(Download downloadToRemove, String mediaId) {
        // temp downloadManager
        DownloadManager tempDownloadManager = CaptionUtils.createDownloadManager(context, downloadToRemove.request);
        tempDownloadManager.addListener(downloadListener);
        tempDownloadManager.removeDownload(mediaId);
    }

    public void addListener(DownloadListener downloadListener) {
        // Intrinsics.checkNotNull throws on a null listener; the first listener starts the poll.
        Intrinsics.checkNotNull(downloadListener);
        listeners.add(downloadListener);
        if (!started){
            startMonitoring();
        }
    }

    public void setServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    /**
     * Any existing download for the same URI that is not in media3's failed state (4) is removed
     * first, with removal errors only logged. The new preparer starts preparation in its
     * constructor, and the result arrives later through DownloadHelper.Callback.
     */
    public void startDownload(MediaItem mediaItem, RenderersFactory drmSessionManager, DownloadRequest request,
                              boolean fetchLicense) {
        this.fetchLicense = fetchLicense;
        Download existingDownload = downloads.get(mediaItem.localConfiguration.uri);
        if (existingDownload != null && existingDownload.state != 4) {
            try {
                removeDownload(existingDownload.request.id);
            } catch (IOException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            }
        }
        DownloadHelper downloadHelper = DownloadHelper.forMediaItem(
                context,
                mediaItem,
                drmSessionManager,
                configProvider);
        preparer = new DownloadPreparer(downloadHelper, request);
    }

    /**
     * Example: with the service stopped and the app in front, this returns true; with the service
     * running in the background, it returns false even if the app is in front, matching the mode
     * the service already has.
     */
    private boolean shouldRunInForeground() {
        Pair<Boolean, Boolean> serviceInfo = isServiceForeground(context);
        boolean isRunning = serviceInfo.first;
        boolean isForeground = serviceInfo.second;
        boolean shouldRunInForeground = PlayerUtils.INSTANCE.isAppForeground();
        if (!isRunning) {
            return shouldRunInForeground;
        } else {
            return isForeground;
        }
    }

    /**
     * onStatusChanged is called only for removals, and onStatusChangedWithError for manager
     * changes, the poll and media file updates. The poll and file updates always pass a null
     * error. onMediaIdsChanged follows each status query, and onFailed comes only from
     * reportError.
     */
    public interface DownloadListener {

        /**
         * callback to listen changes in download
         * @param downloadStatus to notify the download status
         */
        void onStatusChanged(DownloadStatus downloadStatus);

        /**
         * callback to listen changes in download
         * @param downloadStatus to notify the download status with an exception.
         * @param e is an exception that happened during downloading
         */
        void onStatusChangedWithError(DownloadStatus downloadStatus, Exception e);

        /**
         * callback to listen for the media ids returned by a status query
         * @param mediaIds set of media ids of the queried downloads
         */
        void onMediaIdsChanged(Set<String> mediaIds);

        /**
         * callback to listen for failed medias
         * @param mediaId of the failed request
         * @param downloadStatus for the failed request
         */
        void onFailed(String mediaId, DownloadStatus downloadStatus);
    }

    /**
     * Fetches an offline license on an AsyncTask worker thread and hands the outcome to the
     * preparer in onPostExecute on the main thread. The fetcher's callbacks only record the error
     * or license in fields, which deliverLicense reads after doInBackground returns.
     */
    private static final class LicenseTask extends AsyncTask<Void, Void, Void> {
        private final PlaybackSession drmSpec;
        private final DownloadPreparer callback;
        private final DownloadHelper downloadHelper;
        private OfflineException licenseError = null;
        private LicenseInfo licenseInfo;
        /**
         * Held weakly so the task does not keep the context alive; cleared after delivery unless
         * an error was reported.
         */
        private WeakReference<Context> contextRef;

        @Override
        protected Void doInBackground(Void... params) {
            new OfflineLicenseFetcher(contextRef.get(), drmSpec, new OfflineLicenseFetcher.Callback() {
                @Override
                public void onError(final OfflineException exception) {
                    licenseError = exception;
                }

                @Override
                public void onLicenseInfo(LicenseInfo licenseInfo) {
                    LicenseTask.this.licenseInfo = licenseInfo;
                }
            }).fetch();
            return null;
        }

        /**
         * should only run on main thread
         */
        private void deliverLicense() {
            // An error takes precedence over any license info; a result with neither an error nor
            // a key set id reaches no callback.
            if (licenseError != null) {
                callback.onLicenseFailed(licenseError);
                return;
            }
            if (licenseInfo != null && licenseInfo.getKeySetId() != null) {
                callback.prepareWithLicense(downloadHelper, licenseInfo);
            }
            contextRef = null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            deliverLicense();
        }

        public LicenseTask(Context context, PlaybackSession drmSpec,
                           DownloadPreparer callback, DownloadHelper downloadHelper) {
            this.contextRef = new WeakReference<>(context);
            this.drmSpec = drmSpec;
            this.callback = callback;
            this.downloadHelper = downloadHelper;
        }
    }

    /**
     * Drives one download from preparation to the service: DownloadHelper callbacks, an optional
     * license fetch, track selection, metadata and the service intent, plus poster and caption
     * fetches through MediaFileDownloader, whose updates it relays. Errors go through reportError
     * to onFailed listeners and analytics.
     */
    private final class DownloadPreparer
            implements DownloadHelper.Callback, MediaFileDownloader.Listener {
        private final DownloadHelper downloadHelper;
        private DlServiceSpec downloadSpec;
        public final DownloadRequest request;
        LicenseInfo licenseInfo;
        MediaFileDownloader mediaHelper;
        private LicenseTask licenseTask;

        public DownloadPreparer(DownloadHelper downloadHelper, DownloadRequest request) {
            this.downloadHelper = downloadHelper;
            this.request = request;
            this.mediaHelper = new MediaFileDownloader();
            PackageManager pm = context.getPackageManager();
            // UPSIDE_DOWN_CAKE is API 34. An app targeting 34 on a 34+ device fails without a
            // granted FOREGROUND_SERVICE_DATA_SYNC; otherwise an app targeting 34 must at least
            // declare it. Either failure reports ERROR_DOWNLOAD_PERMISSION_MISSING and returns
            // before prepare, so no helper callback follows.
            if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    pm.checkPermission("android.permission.FOREGROUND_SERVICE_DATA_SYNC", context.getPackageName()) !=
                            PackageManager.PERMISSION_GRANTED) {
                reportErrorResource(VdoDownloadManager.ERROR_DOWNLOAD_PERMISSION_MISSING, R.string.vdo_download_permission_required, context);
                return;
            } else if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                    List<String> requestedPermissions = Arrays.asList(info.requestedPermissions);
                    if (!requestedPermissions.contains("android.permission.FOREGROUND_SERVICE_DATA_SYNC")) {
                        reportErrorResource(VdoDownloadManager.ERROR_DOWNLOAD_PERMISSION_MISSING, R.string.vdo_download_permission_required, context);
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    VdoUtils.logInfo(TAG, e.getMessage());
                }
            }
            // prepare answers through onPrepared or onPrepareError on this object.
            downloadHelper.prepare(this);
            mediaHelper.setListener(this);
        }

        @Override
        public void onPrepareError(DownloadHelper downloadHelper, IOException e) {
            String error = e instanceof DownloadHelper.LiveContentUnsupportedException
                    ? "Downloading live content unsupported"
                    : "Failed to start download";
            VdoUtils.logInfo(TAG, error);
            // An http status of -1 leaves httpStatus out of the error JSON.
            reportError(VdoDownloadManager.ERROR_UNKNOWN, -1, error);
        }

        @Override
        public void onPrepared(DownloadHelper downloadHelper, boolean tracksInfoAvailable) {
            // The first DRM-protected format decides the path; without one, no license is fetched
            // and the download is added at once.
            Format format = findDrmFormat(downloadHelper);
            if (format == null) {
                // if there is no drm data, start download
                try {
                    downloadSpec = buildDownloadSpec(request);
                    prepareDownload(downloadHelper);
                } catch (JSONException e) {
                    VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                }
                return;
            }
            // API 18 is JELLY_BEAN_MR2. Below it, or when no scheme data is in the manifest, the
            // method logs and returns without calling reportError.
            if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.e(TAG, "Downloading DRM protected content is not supported on API versions below 18");
                return;
            }
            if (!hasDrmData(format.drmInitData)) {
                Log.e(TAG, "Downloading content where DRM scheme data is not located in the manifest is not supported");
                return;
            }
            try {
                // A JSONException here is only logged, and the parser below then works with
                // whatever downloadSpec holds.
                downloadSpec = buildDownloadSpec(request);
            } catch (JSONException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            }
            PlaybackSession spec;
            try {
                SpecParser specParser = new SpecParser(downloadSpec, request.downloadSelections.downloadOptions.mediaId);
                spec = specParser.toDownloadInfo();
            } catch (JSONException | NullPointerException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                // Example message: "Invalid spec: JSONException".
                reportError(VdoDownloadManager.ERROR_INVALID_DOWNLOAD_SPEC, -1, "Invalid spec: " + e.getClass().getSimpleName());
                return;
            }
            // With fetchLicense, the flow resumes in prepareWithLicense or onLicenseFailed;
            // otherwise the download is added without a key set id.
            if (fetchLicense) {
                licenseTask = new LicenseTask(context, spec, this, downloadHelper);
                licenseTask.execute();
                return;
            }
            // else exclude licence, go ahead and prepare download
            try {
                prepareDownload(downloadHelper);
            } catch (JSONException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            }
        }

        private void prepareWithLicense(DownloadHelper downloadHelper, LicenseInfo licenseInfo) {
            // Stored before prepareDownload, so buildMetadata and buildDownload can read its key
            // set id, security level and annotation code.
            this.licenseInfo = licenseInfo;
            try {
                prepareDownload(downloadHelper);
            } catch (JSONException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            }
        }

        /**
         * should run on main thread
         */
        private void onLicenseFailed(OfflineException e) {
            VdoUtils.logInfo(TAG, "Failed to fetch offline DRM license");
            // The exception's errorCode, subCode and detail become reportError's code, httpStatus
            // and message; a subCode of 0 or less is left out of the JSON.
            reportError(e.errorCode, e.subCode, e.detail);
        }

        @Override
        public void onDownloadUpdated(String mediaId) {
            // MediaFileDownloader reports by media id, so the URI-keyed map is scanned for the
            // first download whose media item id matches; nothing is reported when none matches.
            Download download = null;
            for (Map.Entry<Object, Download> downloadEntry : downloads.entrySet()) {
                String mediaIdToCheck = downloadEntry.getValue().request.toMediaItem().mediaId;
                if (mediaIdToCheck.equals(mediaId)) {
                    download = downloadEntry.getValue();
                    break;
                }
            }
            if (download != null) {
                for (DownloadListener listener : listeners) {
                    listener.onStatusChangedWithError(DownloadStatus.getDownloadStatus(download), null);
                }
                analytics.trackDownload(context, download, "downloadChanged", null);
            }
        }

        private boolean hasDrmData(DrmInitData drmData) {
            // True when any scheme data entry carries a payload; null or all-empty init data means
            // the keys are not in the manifest.
            if (drmData == null) {
                return false;
            }
            for (int i = 0; i < drmData.schemeDataCount; ++i) {
                if (drmData.get(i).hasData()) {
                    return true;
                }
            }
            return false;
        }

        private Format findDrmFormat(DownloadHelper downloadHelper) {
            // Iterate over all selectable tracks and return the Format of the first one that is
            // drm protected.
            for (int i = 0; i < downloadHelper.getPeriodCount(); ++i) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = downloadHelper.getMappedTrackInfo(i);
                for (int j = 0; j < mappedTrackInfo.getRendererCount(); ++j) {
                    TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(j);
                    for (int k = 0; k < trackGroups.length; ++k) {
                        TrackGroup trackGroup = trackGroups.get(k);
                        for (int l = 0; l < trackGroup.length; ++l) {
                            Format format = trackGroup.getFormat(l);
                            if (format.drmInitData != null) {
                                return format;
                            }
                        }
                    }
                }
            }
            return null;
        }

        @SuppressWarnings("SameParameterValue")
        private void reportErrorResource(int errorCode, int errorStringId, Context context) {
            // The string is resolved twice, once for the log and once for the report.
            String errorString = context.getResources().getString(errorStringId);
            VdoUtils.logInfo("VdoDownloadManager", "Error : " + errorCode + ", " + errorString);
            reportError(errorCode, -1, context.getResources().getString(errorStringId));
        }

        private void reportError(int errorCode, int httpStatus, String message) {
            // Example: message "Failed to start download" with httpStatus -1 gives
            // {"message":"Failed to start download"}; an empty message with httpStatus 0 leaves
            // jsonStr null. A message configured for errorCode in ErrorMessageProvider replaces
            // the JSON entirely.
            String jsonStr = null;
            try {
                JSONObject json = new JSONObject();
                if (!VdoUtils.isNullOrEmpty(message)) {
                    json.put("message", message);
                }
                if (httpStatus > 0) {
                    json.put("httpStatus", httpStatus);
                }
                if (json.length() > 0) {
                    jsonStr = json.toString();
                }
            } catch (JSONException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            }
            Map<Integer, String> errorMessages = ErrorMessageProvider.getOrCreate(context).getMessages();
            if(errorMessages.containsKey(errorCode)){
                jsonStr = errorMessages.get(errorCode);
            }

            // The failed status records whether a saved-offline copy of this media id exists.
            DownloadOptions downloadOptions = request.downloadSelections.downloadOptions;
            String mediaId = downloadOptions.mediaId;
            // notify failed with status
            DownloadStatus downloadStatus = DownloadStatus.createForFailed(
                    downloadOptions.mediaInfo,
                    null,
                    errorCode,
                    jsonStr,
                    System.currentTimeMillis(),
                    -1,
                    0,
                    0,
                    null,
                    hasOfflineEntry(mediaId)
            );
            for (DownloadListener listener :listeners) {
                listener.onFailed(request.downloadSelections.downloadOptions.mediaId, downloadStatus);
            }
            // downloadSpec is still null when the error happens before onPrepared built it.
            analytics.trackError(context, downloadStatus, "downloadError", downloadSpec, request, getDownloadFolder());
        }

        private void prepareDownload(DownloadHelper downloadHelper) throws JSONException {
            DownloadOptions downloadOptions = request.downloadSelections.downloadOptions;
            // The cast means any other options type fails with ClassCastException.
            DashDownloadOptions aegisDownloadOptions = (DashDownloadOptions) downloadOptions;

            // Every path is computed before the metadata, so the stored request records where the
            // poster, captions and scrub image will live.
            String posterPath = getPosterPath(request);
            String downloadFolder = getDownloadFolder();


            String scrubPath = (aegisDownloadOptions.scrubUrl != null && !aegisDownloadOptions.scrubUrl.isEmpty()) ?
                    getScrubPath(aegisDownloadOptions.scrubUrl) : null;

            List<Pair<String, Caption>> captions = new ArrayList<>();
            for (Caption caption : aegisDownloadOptions.captions) {
                String captionPath = getCaptionPath(caption);
                captions.add(new Pair<>(captionPath, caption));
            }
            JSONObject metadata = buildMetadata(
                    request,
                    posterPath,
                    downloadFolder,
                    captions,
                    fetchLicense,
                    scrubPath);
            // With no periods, the stream is added without track overrides, and no poster or
            // caption fetch starts.
            if (downloadHelper.getPeriodCount() == 0) {
                VdoUtils.logVerbose(TAG, "No periods found. Downloading entire stream.");
                addDownload(downloadHelper, downloadOptions.mediaId, metadata);
                return;
            }

            // Overrides go in before addDownload, since the request built from the helper carries
            // the current track selections.
            applyTrackSelection(downloadHelper);
            addDownload(downloadHelper, downloadOptions.mediaId,
                    metadata);
            // The poster is fetched only when both its URL and path exist; scrubPath is only
            // recorded in the metadata here.
            if(aegisDownloadOptions.posterUrl != null && posterPath != null && !posterPath.isEmpty()){
                this.mediaHelper.download(aegisDownloadOptions.posterUrl,
                        posterPath,
                        downloadOptions.mediaId);
            }

            for (Pair<String, Caption> pair : captions) {
                this.mediaHelper.download(pair.second.getUrl(), pair.first, downloadOptions.mediaId);
            }
        }

        private void addDownload(DownloadHelper downloadHelper, String mediaId, JSONObject metadata){
            androidx.media3.exoplayer.offline.DownloadRequest request = buildDownload(downloadHelper, mediaId, metadata);
            try {
                // The helper is released only after the add intent was sent; an exception while
                // sending is reported to ApiUsageTracker, not to listeners.
                boolean runAsForeground = shouldRunInForeground();
                DownloadService.sendAddDownload(context, VdoDownloadService.class, request, runAsForeground);
                downloadHelper.release();
            } catch (Exception e) {
                ApiUsageTracker.getInstance(context).report(e, null, true);
            }
        }

        private String getPosterPath(DownloadRequest request) {
            DashDownloadOptions ao = (DashDownloadOptions) request.downloadSelections.downloadOptions;
            // Returns null without a poster URL; otherwise the layout is <download
            // dir>/posters/<last URL path segment>, so a URL ending in img/p.jpg maps to
            // .../posters/p.jpg.
            if (ao.posterUrl == null) {
                return null;
            }
            return CaptionUtils.getDownloadDirectory(context)
                    + File.separator
                    + "posters" + File.separator + Uri.parse(ao.posterUrl).getLastPathSegment();
        }


        private String getScrubPath(String scrubUrl) {
            // Same layout as posters, under a "scrubs" folder.
            return CaptionUtils.getDownloadDirectory(context)
                    + File.separator
                    + "scrubs"
                    + File.separator
                    + Uri.parse(scrubUrl).getLastPathSegment();
        }

        private String getCaptionPath(Caption caption) {
            // Same layout as posters, under a "captions" folder, keyed by the caption URL's last
            // segment.
            return CaptionUtils.getDownloadDirectory(context)
                    + File.separator
                    + "captions"
                    + File.separator
                    + Uri.parse(caption.getUrl()).getLastPathSegment();
        }

        private String getDownloadFolder(){
            // Recorded as localStorageFolder; removeDownload checks whether that folder lies under
            // the download directory.
            return CaptionUtils.getDownloadDirectory(context) + File.separator + "exoplayer";
        }

        private void applyTrackSelection(DownloadHelper downloadHelper) {
            // Only period 0 is configured. Its selections are cleared, then one override is added
            // per selected video, audio or caption track, on top of the default parameters. Each
            // track id packs a group and a track index, which VdoUtils decodes.
            int periodIndex = 0;
            downloadHelper.clearTrackSelections(periodIndex);
            DefaultTrackSelector.Parameters.Builder parametersBuilder =
                    trackSelectorFactory.buildUpon();
            List<Tracks.Group> tracks = downloadHelper.getTracks(0).getGroups();
            for (int index : request.downloadSelections.selectedTrackIndices) {
                Track track = request.downloadSelections.downloadOptions.availableTracks[index];
                int groupIndex = VdoUtils.unpackGroup(track.id);
                int trackIndex = VdoUtils.unpackIndex(track.id);
                // On a negative index the method returns before addTrackSelection, leaving period
                // 0 without any selection from this call.
                if (groupIndex < 0 || trackIndex < 0) {
                    String s = String.format(Locale.US, "bad index + [%d, %d]", groupIndex, trackIndex);
                    VdoUtils.logInfo(TAG, s);
                    return;
                }
                // The group index refers to the groups of period 0 from getTracks(0).
                Tracks.Group group = tracks.get(groupIndex);
                // Only video, audio and caption tracks get an override; other selected tracks are
                // ignored.
                if (track.type == Track.TYPE_VIDEO || track.type == Track.TYPE_AUDIO || track.type == Track.TYPE_CAPTIONS) {
                    parametersBuilder.addOverride(
                            new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex));
                }
            }
            downloadHelper.addTrackSelection(periodIndex, parametersBuilder.build());
        }

        private androidx.media3.exoplayer.offline.DownloadRequest buildDownload(DownloadHelper downloadHelper, String mediaId, JSONObject metadata){
            // The metadata JSON becomes the request's UTF-8 data, which deleteArtifacts and
            // CaptionUtils read back. The media id becomes the request id used by getDownload,
            // pause and resume. With fetchLicense, the fetched license's key set id is attached so
            // playback can use the offline license.
            androidx.media3.exoplayer.offline.DownloadRequest downloadRequest = downloadHelper.getDownloadRequest(mediaId, metadata.toString().getBytes(com.google.common.base.Charsets.UTF_8));
            return fetchLicense ? downloadRequest.copyWithKeySetId(licenseInfo.getKeySetId()) : downloadRequest;
        }

        /**
         * Builds the metadata saved with the download.
         */
        private JSONObject buildMetadata(DownloadRequest offlineInfo,
                                         String posterPath,
                                         String downloadFolder,
                                         List<Pair<String, Caption>> captions,
                                         boolean saveOffline,
                                         String scrubPath)
                throws JSONException {

            JSONObject metadata = new JSONObject();
            // The spec from buildDownloadSpec is stored as a JSON string under dlspec.
            String dlspec = downloadSpec.toJson();
            JSONArray captionJsonArr = new JSONArray();
            for (Pair<String, Caption> caption : captions) {
                String captionPath = caption.first;
                Caption captionInfo = caption.second;
                JSONObject captionJson = new JSONObject();
                captionJson.put("caption_path", captionPath);
                captionJson.put("caption_info", Caption.Companion.toJSON(captionInfo));
                captionJsonArr.put(captionJson);
            }
            // A JSONException during the puts is logged, and the partly filled object is still
            // returned.
            try {
                metadata.put("title", offlineInfo.downloadSelections.downloadOptions.mediaInfo.title);
                metadata.put("displayTitle", offlineInfo.notificationTitle);
                metadata.put("description", offlineInfo.downloadSelections.downloadOptions.mediaInfo.description);
                metadata.put("displayDescription", offlineInfo.notificationDescription);
                metadata.put("posterPath", posterPath);
                metadata.put("dlspec", dlspec);
                metadata.put("localStorageFolder", downloadFolder);
                // Stores the inverse of fetchLicense: true when no license was fetched.
                metadata.put("saved_offline", !saveOffline);
                metadata.put("scrub_path", scrubPath);
                metadata.put("captions", captionJsonArr);
                // License fields are written only when a license was fetched and the field is
                // non-null.
                if (licenseInfo != null) {
                    if (licenseInfo.getSecurityLevel() != null){
                        metadata.put("securityLevel", licenseInfo.getSecurityLevel());
                    }
                    if (licenseInfo.getAnnotationCode() != null) {
                        metadata.put("annotationCode", licenseInfo.getAnnotationCode());
                    }
                }
            } catch (JSONException e) {
                VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
            }

            return metadata;
        }

        private boolean hasOfflineEntry(String mediaId) {
            // Null statuses mean downloads in any state count.
            return !getSavedDownloadStatuses(new String[] {mediaId}, null, true).isEmpty();
        }

        private DlServiceSpec buildDownloadSpec(DownloadRequest offlineInfo) throws JSONException {
            // Builds the spec that SpecParser turns into a PlaybackSession and that buildMetadata
            // stores. Example: selected indices [0, 2], where track 0 is video and track 2 is
            // captions, give tids holding only track 0's id.
            DashDownloadOptions ao = (DashDownloadOptions) offlineInfo.downloadSelections.downloadOptions;
            JSONObject contextJson = new JSONObject();

            JSONArray tids = new JSONArray();
            // Only audio and video tracks go into tids, unlike the track selection, which also
            // accepts captions.
            for (int index : offlineInfo.downloadSelections.selectedTrackIndices) {
                Track track = ao.availableTracks[index];
                if (track.type == Track.TYPE_AUDIO
                        || track.type == Track.TYPE_VIDEO) {
                    tids.put(track.id);
                }
            }
            contextJson.put("tids", tids);
            // This folder is the request's localStorageFolder plus the media id, which differs
            // from getDownloadFolder's exoplayer folder.
            String downloadFolder = offlineInfo.localStorageFolder + File.separator + ao.mediaId;
            String key = ao.key;
            DlServiceSpec.Builder builder = new DlServiceSpec.Builder(
                    ao.mediaId,
                    downloadFolder,
                    "dash",
                    ao.clientKey,
                    ao.clientSecret,
                    ao.uid,
                    ao.userId,
                    key,
                    contextJson.toString());
            builder.putPosition(0, ao.posterUrl);
            return builder.build();
        }
    }
}
