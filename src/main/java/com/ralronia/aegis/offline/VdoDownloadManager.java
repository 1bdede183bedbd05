/*
 * Manages offline downloads for media items: it queues validated download requests with the
 * download tracker, pauses, resumes and removes them, answers status queries, and relays tracker
 * events to registered listeners. Public calls record the caller with the usage scheduler, then
 * either call the tracker directly or post work to a worker thread. Removal runs in two stages:
 * ids are first marked in the usage database, and a separate delete thread then clears license,
 * system downloads, files and the entry for every marked id. Listener events are posted to the
 * main thread, and query results are posted back to the Looper of the thread that asked.
 */
package com.ralronia.aegis.offline;

import android.app.DownloadManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.media3.datasource.DefaultHttpDataSource;

import androidx.media3.exoplayer.RenderersFactory;

import com.ralronia.aegis.VdoCrashlytics;
import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.aegis.core.dash.DashManifest;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.CaptionUtils;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.download2.DashDownloadOptions;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.MediaItem;
import androidx.media3.common.C;

/**
 * Process-wide singleton from getInstance, owning a worker thread and a delete thread that live as
 * long as the process.
 */
public class VdoDownloadManager {

    public interface EventListener {

        /**
         * Sent from downloadListener the first time it sees a media id in a status update.
         */
        void onQueued(String mediaId, DownloadStatus downloadStatus);

        /**
         * Sent for later status updates of an id already seen, and on the main thread after
         * pauseDownloads or resumeDownloads.
         */
        void onChanged(String mediaId, DownloadStatus downloadStatus);

        /**
         * Relays a failure reported by the download tracker.
         */
        void onFailed(String mediaId, DownloadStatus downloadStatus);

        /**
         * Sent both when the tracker reports a status change and when removeDownloads has marked
         * an id for removal.
         */
        void onDeleted(String mediaId);

        /**
         * Sent instead of onChanged when an already seen id's update carries STATUS_COMPLETED.
         */
        void onCompleted(String mediaId, DownloadStatus downloadStatus);
    }

    public interface QueryResultListener {

        /**
         * Receive results of the query performed in
         * {@link VdoDownloadManager#getSavedMediaItems(Query, QueryResultListener)} or
         * {@link VdoDownloadManager#query(Query, QueryResultListener)}
         * @param savedMediaItems List of {@link DownloadStatus} containing matches from the query
         * performed. If no matches, the list is empty.
         */
        void onQueryResult(List<DownloadStatus> savedMediaItems);
    }

    /**
     * Object used to filter results of a query in
     * {@link VdoDownloadManager#getSavedMediaItems(Query, QueryResultListener)}
     * Filters are added via appropriate setter methods (setFilterByXxx).
     */
    public static final class Query {

        /**
         * Null means no media-id filter is set; pauseSelected and resumeSelected query with both
         * fields unset and filter the results themselves.
         */
        String[] mediaIds = null;
        /**
         * Passed unchanged to the tracker and database lookups; null leaves the status filter
         * unset.
         */
        int[] statuses = null;

        /**
         * Filter query by media ids. Any of the supplied media ids should be present for it to
         * match
         * @param ids mediaIds
         * @return object with filter added
         * @throws IllegalArgumentException if any of the media ids is null or empty
         */
        public Query setFilterByMediaId(String... ids) {
            // A null array is accepted and resets the filter to unset, while a null or empty
            // element fails the whole call.
            if (ids != null) {
                for (String id : ids) {
                    if (id == null || id.length() == 0) throw new IllegalArgumentException("Invalid media id");
                }
            }
            this.mediaIds = ids;
            return this;
        }

        /**
         * Filter query by status. Any of the supplied statuses should match
         * @param statuses int statuses. see {@link VdoDownloadManager#STATUS_COMPLETED} etc
         * @return object with filter added
         */
        public Query setFilterByStatus(int... statuses) {
            // Statuses are not checked against the STATUS_ constants.
            this.statuses = statuses;
            return this;
        }
    }

    /******** DOWNLOAD STATUSES **************************************************************
     ****************************************************************************************
     */

    public static final int STATUS_NOT_FOUND = 1;

    /**
     * Status values are compared with DownloadStatus.status and passed as Query status filters.
     */
    public static final int STATUS_PENDING = 2;

    public static final int STATUS_DOWNLOADING = 3;

    public static final int STATUS_PAUSED = 4;

    /**
     * pauseMatching and resumeMatching skip items in this state and in STATUS_FAILED, so no
     * synthetic onChanged is posted for them.
     */
    public static final int STATUS_COMPLETED = 5;

    public static final int STATUS_FAILED = 6;

    public static final int STATUS_REMOVING = 7;

    public static final int STATUS_RESTARTING = 8;

    /**
     * Status codes for why a download has been paused.
     */

    /**
     * The download was explicitly paused. Resume to start again.
     */
    public static final int PAUSED_EXPLICIT = 1;

    /**
     * pauseMatching sets PAUSED_EXPLICIT on its synthetic paused status; the other reasons are not
     * set anywhere in this class.
     */
    public static final int PAUSED_QUEUED_FOR_WIFI = 2;

    public static final int PAUSED_UNKNOWN = 3;

    public static final int PAUSED_WAITING_FOR_NETWORK = 4;

    public static final int PAUSED_WAITING_TO_RETRY = 5;

    /******** DOWNLOAD ERROR CODES ***********************************************************
     ****************************************************************************************
     */

    public static final int ERROR_UNKNOWN = 1001;

    public static final int ERROR_CANNOT_RESUME = 1002;

    public static final int ERROR_DOWNLOAD_MANAGER = 1006;

    public static final int ERROR_DOWNLOAD_PERMISSION_MISSING = 1007;

    public static final int ERROR_HTTP_DATA_ERROR = 1015;

    public static final int ERROR_TOO_MANY_REDIRECTS = 1016;

    public static final int ERROR_DATABASE = 1040;

    public static final int ERROR_DEVICE_NOT_FOUND = 1032;

    public static final int ERROR_FILE_ALREADY_EXISTS = 1033;

    public static final int ERROR_FILE_ERROR = 1031;

    public static final int ERROR_FILE_PERMISSION_DENIED = 1036;

    public static final int ERROR_INSUFFICIENT_SPACE = 1035;

    public static final int ERROR_INVALID_DOWNLOAD_SPEC = 1005;

    public static final int ERROR_LICENSE = 1050;

    public static final int ERROR_LICENSE_PLAY_INTEGRITY_VERIFICATION_FAILED = 1051;

    public static final int ERROR_LICENSE_NETWORK_CONNECTION_ERROR = 1052;

    public static final int ERROR_DRM = 1060;

    public static final int ERROR_UNHANDLED_HTTP_CODE = 1010;

    public static final int ERROR_SERVER_DENIED = 1011;

    public static final int ERROR_SERVER_ERROR = 1012;

    /**
     * Volatile so a change made by add/removeEventListener on one thread is seen by the next such
     * call on another.
     */
    private volatile boolean listening = false; // whether the downloadListener is registered with the downloader

    /**
     * Bridge registered with the tracker only while listeners is non-empty; it turns tracker
     * callbacks into EventListener calls.
     */
    private final DownloadTracker.DownloadListener downloadListener = new DownloadTracker.DownloadListener() {

        /**
         * Set of mediaIds for which onQueued has been sent to listeners. Only these mediaIds will
         * receive onChanged/onCompleted events from this object
         */
        final Set mediaIds = new HashSet();

        /**
         * Notifies listeners that the media item was deleted
         * @param status DownloadStatus representing update
         */
        @Override
        public void onStatusChanged(DownloadStatus status) {
            // notify removal for any media-id
            Iterator it = listeners.iterator();
            // Every tracker status change through this callback reaches listeners as onDeleted,
            // whatever the status says.
            while(it.hasNext()) {
                EventListener listener = (EventListener) it.next();
                listener.onDeleted(status.mediaInfo.mediaId);
            }

            // remove from set if present
            mediaIds.remove(status.mediaInfo.mediaId);

        }

        /**
         * Sends onQueued for media ids not seen before, else onChanged or onCompleted
         * @param status DownloadStatus representing update
         * @param error exception, if any
         */
        @Override
        public void onStatusChangedWithError(DownloadStatus status, Exception error) {

            // The seen-set decides the event kind: first update for an id gives onQueued, later
            // ones give onChanged or onCompleted.
            if (mediaIds.contains(status.mediaInfo.mediaId)) {

                Iterator it = listeners.iterator();
                while(it.hasNext()) {
                    EventListener l = (EventListener) it.next();
                    // Completion is only reported as onCompleted for ids already seen; a first
                    // update that is already completed arrives as onQueued.
                    if (status.status == STATUS_COMPLETED) {
                        l.onCompleted(status.mediaInfo.mediaId, status);
                    } else {
                        l.onChanged(status.mediaInfo.mediaId, status);
                    }
                }

            } else {

                {
                    Iterator it = listeners.iterator();
                    while(it.hasNext()) {
                        EventListener l = (EventListener) it.next();
                        l.onQueued(status.mediaInfo.mediaId, status);
                        // The id is added inside the listener loop, so it is marked seen only once
                        // at least one listener received onQueued; adding it again is a no-op.
                        mediaIds.add(status.mediaInfo.mediaId);
                    }
                }
            }

        }

        /**
         * Update the ids in use with listener
         * @param ids set of mediaIds
         */
        @Override
        public void onMediaIdsChanged(Set ids) {
            // Ids arriving here are marked seen without any onQueued, so their next updates go
            // straight to onChanged or onCompleted.
            mediaIds.addAll(ids);
        }

        /**
         * Callback for failed download
         * @param mediaId mediaId for failed download
         * @param status immutable object that contains status fields
         */
        @Override
        public void onFailed(String mediaId, DownloadStatus status) {
            Iterator it = listeners.iterator();
            while(it.hasNext()) {
                EventListener listener = (EventListener) it.next();
                // The id is taken from the status object, not from the mediaId parameter.
                listener.onFailed(status.mediaInfo.mediaId, status);
            }
        }
    };

    /**
     * Listeners for downloader events. CopyOnWriteArraySet allows iterating it while other
     * threads add or remove listeners
     */
    private final CopyOnWriteArraySet listeners;
    /**
     * Application context, so the singleton does not keep a caller's Activity alive.
     */
    private Context appContext;
    /**
     * Used for every listener event posted by this class, so EventListener methods run on the main
     * thread.
     */
    private final Handler mainHandler;
    private final HandlerThread workerThread;
    /**
     * Runs queries, pause/resume follow-ups and removals in posting order, off the caller's
     * thread.
     */
    private final Handler workerHandler;
    private DownloadTracker downloader;
    private final ApiUsageSyncScheduler apiUsage;
    /** thread for removing stored download entries */
    private final HandlerThread deleteThread;
    /**
     * Runs removeAllEntries passes one at a time on their own thread, so file, license and
     * system-download deletion never blocks the worker queue.
     */
    private final Handler deleteHandler;

    private static VdoDownloadManager instance;

    public static synchronized VdoDownloadManager getInstance(Context context) {

        return getInstance(context, null);
    }

    /**
     * The channel id only takes effect on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static synchronized VdoDownloadManager getInstance(Context context, String notificationChannelId) {

        if (instance == null) {
            instance = new VdoDownloadManager(context, notificationChannelId);
        }

        return instance;
    }

    /**
     * Passes the notification helper class to the tracker for its service.
     */
    public void setDownloadNotificationHelper(Class<? extends VdoDownloadNotificationHelper> helperClass) {
        apiUsage.logCaller();
        downloader.setServiceClass(helperClass);
    }

    /**
     * Each HandlerThread is started before its Handler is built, because getLooper returns the
     * Looper of a running thread.
     */
    private VdoDownloadManager(Context context, String notificationChannelId) {
        appContext = context.getApplicationContext();
        VdoCrashlytics.initialize(appContext);
        listeners = new CopyOnWriteArraySet();
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = new HandlerThread("VdoDownloadManager");

        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        deleteThread = new HandlerThread("VdoDownloadManager-DEL");
        deleteThread.start();
        deleteHandler = new Handler(deleteThread.getLooper());

        // The channel id is handed to CaptionUtils before the tracker is fetched from it.
        CaptionUtils.setNotificationChannelId(notificationChannelId);
        downloader = CaptionUtils.getDownloadTracker(appContext);
        apiUsage = ApiUsageSyncScheduler.getInstance(appContext);

        // Starts a deletion pass at creation, clearing any ids still marked for removal in the
        // database.
        postRemoveAll();
    }

    /**
     * Adds provided {@link EventListener} to its list. A null eventListener is ignored.
     *
     * @param eventListener to be used to receive the events that will occur on this downloader
     */
    public void addEventListener(EventListener eventListener) {
        apiUsage.logCaller();
        if (eventListener != null) {
            listeners.add(eventListener);
        }

        // Registration is checked even when a null listener is passed, so the first real listener
        // always switches on the bridge.
        if (!listeners.isEmpty() && !listening) {
            startListening();
        }
    }


    /**
     * Same path as enqueueV2: validated, then started with playWhenReady true.
     */
    @Deprecated
    public void enqueue(DownloadRequest request) {
        apiUsage.logCaller();
        enqueueRequest(request, true);
    }

    public void enqueueV2(DownloadRequest request) {
        apiUsage.logCaller();
        enqueueRequest(request, true);
    }

    /**
     * Perform/Queue a save-offline request with the requested download options
     *
     * @param request request object containing the DownloadSelections object that contains
     *                the download options and their tracks, to be used
     */
    public void saveOffline(DownloadRequest request) {
        // Unlike enqueue and enqueueV2, passes playWhenReady false to the tracker.
        apiUsage.logCaller();
        enqueueRequest(request, false);
    }

    /**
     * Gets last-played details for offline media items that are queried
     * @param mediaIds media ids to query
     * @return map of mediaId => {@link Date}
     */
    public Map<String, Date> getMediaIdLastPlayedTimeMap(String[] mediaIds) {
        // Runs the database read on the calling thread.
        apiUsage.logCaller();
        return ApiUsageTracker.getInstance(appContext).getLastPlayedTimes(mediaIds);
    }

    public void getSavedMediaItems(Query query, final QueryResultListener listener) {
        apiUsage.logCaller();
        // A no-argument Handler binds to the calling thread's Looper, so this must be called from
        // a thread that has one; the result is delivered there.
        final Handler handler = new Handler();
        this.workerHandler.post(() -> queryAndDeliver(query, handler, listener));
    }

    private void queryAndDeliver(Query query, Handler handler, QueryResultListener listener) {

        // Reads only the tracker's saved statuses with its flag true, unlike query, which merges
        // database rows with tracker statuses read with the flag false.
        List savedStatuses = this.downloader.getSavedDownloadStatuses(query.mediaIds, query.statuses, true);

        List items = new ArrayList(savedStatuses);

        deliverResult(handler, listener, items);
    }

    /**
     * Delegates to stopDownloads.
     */
    @Deprecated
    public void pauseAllDownloads(String... mediaIds) {
        apiUsage.logCaller();
        stopDownloads(mediaIds);
    }

    /**
     * Results go to the calling thread's Looper, so the caller needs one.
     */
    public void query(Query query,
                      final QueryResultListener listener) {
        apiUsage.logCaller();
        final Handler handler = new Handler();
        this.workerHandler.post(() -> queryInternal(query, handler, listener));
    }

    /**
     * Removal happens on the worker thread; listeners get onDeleted once the ids are marked in the
     * database.
     */
    public void remove(String... mediaIds) {
        apiUsage.logCaller();
        this.workerHandler.post(() -> removeInternal(mediaIds));
    }

    /**
     * Removes provided {@link EventListener} from its list. A null eventListener is ignored.
     *
     * @param eventListener to be removed from its event listener list
     */
    public void removeEventListener(EventListener eventListener) {
        apiUsage.logCaller();
        if (eventListener != null) {
            listeners.remove(eventListener);
        }

        // Once the last listener leaves, the bridge is unregistered and tracker events are dropped
        // until addEventListener runs again.
        if (listeners.isEmpty()) {
            stopListening();
        }

    }

    /**
     * Delegates to resumeDownloads.
     */
    @Deprecated
    public void resumeAllDownloads(String... mediaIds) {
        apiUsage.logCaller();
        resumeDownloads(mediaIds);
    }

    /**
     * Resumes the download for given mediaId
     *
     * @param mediaId provide the mediaId for which the download is to be resumed
     */
    public void resumeDownload(String mediaId) {
        // Calls the tracker directly on the caller's thread and posts no onChanged of its own.
        apiUsage.logCaller();
        downloader.resumeDownload(mediaId);
    }

    /**
     * Resumes the paused download(s) for given mediaId(s)
     *
     * @param mediaIds varargs of mediaIds
     */
    public void resumeDownloads(String... mediaIds) {
        apiUsage.logCaller();

        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to resume");
            return;
        }

        // Nulls are dropped from the target set, but the original array, nulls included, is what
        // the status lookup below receives.
        HashSet hshIds = new HashSet<>(Arrays.asList(mediaIds));
        hshIds.remove(null);

        // The saved-status lookup runs synchronously on the caller's thread; only the resume work
        // is posted.
        List statuses = downloader.getSavedDownloadStatuses(mediaIds, null, true);
        HashSet hshStatusIds = new HashSet();

        for (DownloadStatus status : (List<DownloadStatus>) statuses) {
            hshStatusIds.add(status.mediaInfo.mediaId);
        }

        // For ids {a, b} where only a has a saved status, resumeSelected resumes both and marks
        // only a's synthetic status as having one.
        this.workerHandler.post(() -> resumeSelected(hshIds, hshStatusIds));
    }

    /**
     * Pause the download for given mediaId
     *
     * @param mediaId provide the mediaId for which the download is to be stopped
     */
    public void stopDownload(String mediaId) {
        apiUsage.logCaller();
        downloader.pauseDownload(mediaId);
    }

    /**
     * Stop the download(s) for given mediaId(s)
     *
     * @param mediaIds varargs of mediaIds
     */
    public void stopDownloads(String... mediaIds) {
        // Mirrors resumeDownloads step for step, pausing instead of resuming.
        apiUsage.logCaller();

        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to pause");
            return;
        }

        HashSet hshIds = new HashSet(Arrays.asList(mediaIds));
        hshIds.remove(null);

        List statuses = downloader.getSavedDownloadStatuses(mediaIds, null, true);
        HashSet hshStatusIds = new HashSet();

        for (DownloadStatus status : (List<DownloadStatus>) statuses) {
            hshStatusIds.add(status.mediaInfo.mediaId);
        }

        // The set of ids that have saved statuses is captured now and passed along so the
        // synthetic paused status can record it per id.
        this.workerHandler.post(() -> pauseSelected(hshIds, hshStatusIds));
    }

    /**
     * Helper method that parses all DMS download-ids from a JSON string, converts them to long
     * and returns the non-negative ones in a set
     *
     * @param dlIds String representation of DMS download ids as JSON object with a "dmsIds"
     * object holding "manf" (long) and "pos", "aud", "vid" (arrays of longs)
     * @return HashSet containing DMS download ids as long
     * @throws JSONException if id string format is invalid
     */
    private HashSet parseDmsIds (String dlIds) throws JSONException {

        // For {"dmsIds":{"manf":5,"pos":[7],"aud":[-1,9]}} the result is {5, 7, 9}: the negative
        // entry is dropped and the missing "vid" array is skipped.
        HashSet ids = new HashSet();
        if (VdoUtils.isNullOrEmpty(dlIds)) {
            return ids;
        }

        ArrayList list = new ArrayList();

        // A missing "dmsIds" object throws JSONException; removeDownload catches it and goes on
        // with an empty set.
        JSONObject json = new JSONObject(dlIds).getJSONObject("dmsIds");

        // A missing "manf" becomes -1 and is discarded by the sign check below.
        list.add(json.optLong("manf", -1));

        JSONArray pos = json.optJSONArray("pos");
        if (pos != null) {
            for (int i = 0; i < pos.length(); i++) {
                list.add(pos.getLong(i));
            }
        }

        JSONArray array = json.optJSONArray("aud");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getLong(i));
            }
        }

        JSONArray vidArray = json.optJSONArray("vid");
        if (vidArray != null) {
            for (int i = 0; i < vidArray.length(); i++) {
                list.add(vidArray.getLong(i));
            }
        }

        Iterator it = list.iterator();
        while(it.hasNext()) {
            long id = (long) it.next();
            // Negative values act as placeholders and never reach DownloadManager.remove.
            if (id >= 0) {
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Runs on the worker thread, so query's Handler binds the worker Looper; the posted query runs
     * only after this method returns, that is after every pauseDownload call below.
     */
    private void pauseSelected(HashSet hshIds, HashSet hshStatusIds) {

        // the query callback posts onChanged for the matching media ids
        this.query(new Query(), (results) -> pauseMatching(hshIds, hshStatusIds, results));

        for (String id : (HashSet<String>) hshIds) {
            downloader.pauseDownload(id);
        }

    }

    /**
     * Runs on the worker thread with every stored status, then posts onChanged to the main thread
     * for requested ids.
     */
    private void pauseMatching(HashSet hshIds, HashSet hshStatusIds, List statuses) {
        if (statuses.isEmpty()) {
            Log.w("VdoDownloadManager", "No query results found");
            return;
        }

        Iterator it = statuses.iterator();
        while(it.hasNext()) {
            DownloadStatus s = (DownloadStatus)it.next();

            // Completed and failed items get no paused event even if their ids were requested.
            if (s.status == STATUS_COMPLETED) continue;
            if (s.status == STATUS_FAILED) continue;

            // Only ids that are both requested and present in the query results get an event; a
            // requested id with no stored status is silently skipped.
            Iterator it2 = hshIds.iterator();
            while(it2.hasNext()) {
                String id = (String) it2.next();
                if (s.mediaInfo.mediaId.equals(id)) {
                    // Copies progress fields from the stored status, sets reason PAUSED_EXPLICIT
                    // and passes whether the id had a saved status when the request was made.
                    DownloadStatus status = DownloadStatus.createForPaused(
                            s.mediaInfo,
                            s.localStorageFolder,
                            PAUSED_EXPLICIT,
                            s.lastModifiedTimestamp,
                            s.totalSizeBytes,
                            s.bytesDownloaded,
                            s.downloadPercent,
                            s.poster,
                            hshStatusIds.contains(id)
                    );

                    postChanged(id, status);
                }
            }

        }
    }

    /**
     * Hops to the main thread so onChanged runs there like other listener events.
     */
    private void postChanged(String id, DownloadStatus status) {
        this.mainHandler.post(() -> notifyChanged(id, status));
    }

    private void notifyChanged(String id, DownloadStatus status) {
        Iterator it = this.listeners.iterator();
        while(it.hasNext()) {
            EventListener listener = (EventListener) it.next();
            listener.onChanged(id, status);
        }
    }

    /**
     * Only ids the tracker currently knows are removed; an IOException for one id is logged and
     * the loop goes on with the rest.
     */
    private void cancelMatching(String... mediaIds) {
        List statuses = downloader.getDownloadStatuses(null, null);

        for (DownloadStatus status : (List<DownloadStatus>) statuses) {

            for (String mediaId : mediaIds) {
                if (status.mediaInfo.mediaId.equals(mediaId)) {
                    try {
                        downloader.removeDownload(mediaId);
                    } catch (IOException e) {

                        VdoUtils.logInfo("VdoDownloadManager", Log.getStackTraceString(e));
                    }
                }
            }

        }
    }

    /**
     * Same ordering as pauseSelected: the tracker resumes every id first, then the queued query
     * posts onChanged.
     */
    private void resumeSelected(HashSet hshIds, HashSet hshStatusIds) {

        // the query callback posts onChanged for the matching media ids
        this.query(new Query(), (results) -> resumeMatching(hshIds, hshStatusIds, results));

        for (String id : (HashSet<String>) hshIds) {
            downloader.resumeDownload(id);
        }

    }

    /**
     * Builds running statuses from stored progress, skipping completed and failed items.
     */
    private void resumeMatching(HashSet hshIds, HashSet hshStatusIds, List statuses) {

        if (statuses.isEmpty()) {
            Log.w("VdoDownloadManager", "No query results found");
            return;
        }

        Iterator it = statuses.iterator();
        while(it.hasNext()) {
            DownloadStatus s = (DownloadStatus)it.next();

            if (s.status == STATUS_COMPLETED) continue;
            if (s.status == STATUS_FAILED) continue;

            Iterator it2 = hshIds.iterator();
            while(it2.hasNext()) {
                String id = (String) it2.next();
                if (s.mediaInfo.mediaId.equals(id)) {
                    // Unlike the paused variant, no reason code is given; the last argument again
                    // records whether the id had a saved status at request time.
                    DownloadStatus status = DownloadStatus.createForRunning(
                            s.mediaInfo,
                            s.localStorageFolder,
                            s.lastModifiedTimestamp,
                            s.totalSizeBytes,
                            s.bytesDownloaded,
                            s.downloadPercent,
                            s.poster,
                            hshStatusIds.contains(id)
                    );

                    postChanged(id, status);
                }
            }

        }

    }

    /**
     * Posting to the delete thread serializes passes, so two removals never clear entries at the
     * same time.
     */
    private void postRemoveAll() {
        this.deleteHandler.post(() -> removeAllEntries());
    }

    /**
     * Returns ids whose mark is confirmed by reading it back; an id whose mark fails is left out,
     * and one already marked earlier still counts.
     */
    private HashSet removeFromDatabase(ApiUsageTracker tracker, HashSet hshIds) {
        HashSet removed = new HashSet();

        if (hshIds == null || hshIds.size() == 0 || tracker == null) {
            return removed;
        }

        Iterator it = hshIds.iterator();
        while(it.hasNext()) {
            String mediaId = (String) it.next();

            try {
                // A database failure for one id is logged and the loop moves on to the next id.
                tracker.markForRemoval(mediaId);
            } catch (SQLiteException | IllegalStateException e) {
                VdoUtils.logInfo("VdoDownloadManager", Log.getStackTraceString(e));
            }

            try {
                if (tracker.isMarkedForRemoval(mediaId)) {
                    removed.add(mediaId);
                }
            } catch (SQLiteException | IllegalStateException e) {
                VdoUtils.logInfo("VdoDownloadManager", Log.getStackTraceString(e));
            }

        }

        return removed;
    }

    /**
     * A database failure while fetching the marked ids, or one escaping removeDownload, ends this
     * pass; ids still marked are retried on the next pass.
     */
    private void removeAllEntries() {
        ApiUsageTracker tracker = ApiUsageTracker.getInstance(appContext);

        try {
            HashSet hshIds = tracker.getIdsMarkedForRemoval();

            VdoUtils.logVerbose("VdoDownloadManager", "rem " + hshIds.size());

            for (String mediaId : (HashSet<String>) hshIds) {
                removeDownload(tracker, mediaId);
            }

            VdoUtils.logVerbose("VdoDownloadManager", "rem end");
        } catch (SQLiteException | IllegalStateException e) {
            VdoUtils.logInfo("VdoDownloadManager", Log.getStackTraceString(e));
        }

    }

    /**
     * License data and system-download ids are read up front, before deleteEntry runs, and the
     * license is released last, after files and entry are gone.
     */
    private void removeDownload(ApiUsageTracker dbHelper, String mediaId) {
        // read the stored offline license
        String sLicenseHex = null;
        String sDrmScheme = null;
        byte[] licenseBytes = null;

        try {
            sDrmScheme = dbHelper.getEncodedLicense(mediaId);
            // An empty stored value leaves licenseBytes null, which later skips the release;
            // invalid Base64 throws IllegalArgumentException, caught below.
            if (sDrmScheme != null && !sDrmScheme.isEmpty()) {
                licenseBytes = Base64.decode(sDrmScheme, Base64.DEFAULT);
            }
            sLicenseHex = dbHelper.getLicenseInfo(mediaId);
        } catch (JSONException | SQLiteException | IllegalStateException | IllegalArgumentException e) {

            VdoUtils.logInfo(
                    "VdoDownloadManager",
                    Log.getStackTraceString(e));
        }

        // remove dms downloads
        long[] dmsIds = null;
        String sDmsIds = null;
        HashSet dmsIdSet = new HashSet();

        // This read sits outside any try, so a database exception here propagates to
        // removeAllEntries and ends its pass.
        sDmsIds = dbHelper.getDmsIds(mediaId);

        VdoUtils.logVerbose("VdoDownloadManager", "dlids: " + sDmsIds);

        if (!VdoUtils.isNullOrEmpty(sDmsIds)) {
            try {
                dmsIdSet = parseDmsIds(sDmsIds);
            } catch (JSONException e) {
                VdoUtils.logInfo("VdoDownloadManager", Log.getStackTraceString(e));
            }

            // A parse failure leaves dmsIdSet empty, giving a zero-length array and no
            // DownloadManager call.
            dmsIds = toLongArray(dmsIdSet);

            if (dmsIds != null && dmsIds.length != 0) {
                VdoUtils.logVerbose("VdoDownloadManager", "rm " + dmsIds.length + " from dms");
                DownloadManager dm =
                        (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                // DownloadManager.remove cancels the listed system downloads and deletes their
                // files.
                dm.remove(dmsIds);
            }
        }


        // remove file
        File folder = null;
        String sFolder = null;

        try {
            sFolder = dbHelper.getStorageFolder(mediaId);

            // The folder is deleted only when its path contains the media id, for example
            // "/files/abc" for id "abc", so an unrelated stored path is left alone.
            if (!VdoUtils.isNullOrEmpty(sFolder) && !VdoUtils.isNullOrEmpty(mediaId) && sFolder.contains(mediaId)) {

                VdoUtils.logVerbose("VdoDownloadManager", "rm " + sFolder);

                folder = new File(sFolder);
                deleteRecursively(folder);
            }
        } catch (Exception e) {
            VdoUtils.logInfo("VdoDownloadManager", Log.getStackTraceString(e));
        }

        // remove entry

        try {
            // Deletes the database entry even if file or system-download removal failed earlier.
            dbHelper.deleteEntry(mediaId);
            VdoUtils.logVerbose("VdoDownloadManager", "rm entry");
        } catch (SQLiteException | IllegalStateException e) {

            VdoUtils.logInfo("VdoDownloadManager", Log.getStackTraceString(e));
        }

        // remove lic
        if (licenseBytes != null && licenseBytes.length != 0
                && !VdoUtils.isNullOrEmpty(sLicenseHex)) {
            // Release needs both the decoded license and the license info string; failures are
            // logged and the entry stays deleted.
            try {
                releaseLicense(licenseBytes, sLicenseHex);
                VdoUtils.logVerbose("VdoDownloadManager", "rm lic");
            } catch (Exception e) {
                VdoUtils.logInfo("VdoDownloadManager", Log.getStackTraceString(e));
            }
        }

    }

    /**
     * Entry point for the worker thread, posted by remove.
     */
    private void removeInternal(String[] mediaIds) {
        removeDownloads(mediaIds);
    }

    /**
     * Remove multiple downloads
     * @param mediaIds media-id(s)
     */
    private void removeDownloads(String... mediaIds) {
        // Marks ids in the database, posts onDeleted for confirmed ones, queues a deletion pass,
        // then removes matching downloads from the tracker, in that order.
        VdoUtils.logVerbose("VdoDownloadManager", "rem st");

        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to remove");
            return;
        }

        HashSet hshIds = new HashSet(Arrays.asList(mediaIds));

        hshIds.remove(null); // remove all 'null's, if present

        ApiUsageTracker tracker = ApiUsageTracker.getInstance(appContext);
        // Listeners hear only about ids whose mark was confirmed, not every id passed in.
        HashSet removed = removeFromDatabase(tracker, hshIds);

        for (String id : (HashSet<String>) removed) {
            this.postEvent(false, id, null);
        }

        // The deletion pass runs later on the delete thread, so onDeleted can reach listeners
        // before files are gone.
        postRemoveAll();

        // Gets the original array, nulls included; a null never equals a stored id, so it matches
        // nothing.
        cancelMatching(mediaIds);
    }

    /**
     * The license info string is given to newWidevineInstance as its license URL for the release
     * request.
     */
    private void releaseLicense(byte[] licenseBytes, String sLicenseHex) throws DrmSession.DrmSessionException {

        OfflineLicenseHelper cache = OfflineLicenseHelper.newWidevineInstance(
                sLicenseHex,
                new DefaultHttpDataSource.Factory().setUserAgent("VdoDownloadManager"),
                new DrmSessionEventListener.EventDispatcher());

        try {
            cache.releaseLicense(licenseBytes);
        } finally {
            // The helper is released in finally so its resources are freed even when
            // releaseLicense throws.
            cache.release();
        }
    }

    private void stopListening() {
        // The flag is set after each tracker call, so addEventListener re-registers once listening
        // is false.
        this.downloader.removeListener(this.downloadListener);
        this.listening = false;
    }

    private void startListening() {
        this.downloader.addListener(this.downloadListener);
        this.listening = true;
    }

    /**
     * Runs on the main thread through postEvent; isQueued picks onQueued with the status,
     * otherwise onDeleted with the id only.
     */
    private void notifyQueuedOrDeleted(boolean isQueued, String mediaId, DownloadStatus status) {
        Iterator it = listeners.iterator();

        while(it.hasNext()) {
            EventListener listener = (EventListener) it.next();
            if (isQueued) {
                listener.onQueued(mediaId, status);
            } else {
                listener.onDeleted(mediaId);
            }
        }
    }

    private void postEvent(final boolean isQueued,
                           final String mediaId,
                           final DownloadStatus status) {

        this.mainHandler.post(
                () -> notifyQueuedOrDeleted(isQueued, mediaId, status)
        );
    }

    /**
     * Merges database rows with the tracker's saved statuses; a database failure yields an empty
     * list, so tracker statuses are still delivered.
     */
    private void queryInternal(Query query, Handler handler, QueryResultListener listener) {
        ApiUsageTracker tracker = ApiUsageTracker.getInstance(appContext);

        List statuses = null;

        try {
            statuses = tracker.queryStatuses(query.mediaIds, query.statuses);
        } catch (SQLiteException | IllegalStateException e) {

            VdoUtils.logInfo(
                    "VdoDownloadManager",
                    Log.getStackTraceString(e));
            statuses = new ArrayList();
        }

        // Unlike getSavedMediaItems, this lookup passes false as the tracker flag.
        List current = downloader.getSavedDownloadStatuses(query.mediaIds, query.statuses, false);

        statuses.addAll(current);

        deliverResult(handler, listener, statuses);
    }

    private void deliverResult(Handler handler, QueryResultListener listener, List list) {
        // Posts to the Handler captured on the caller's thread, so onQueryResult runs there, not
        // on the worker.
        handler.post(() -> notifyQueryResult(listener, list));
    }

    private static void notifyQueryResult(QueryResultListener listener, List list) {
        listener.onQueryResult(list);
    }

    /**
     * Accepts one or two track indices with at most one video and one audio track; for example,
     * indices of a video and an audio track pass, two audio tracks throw.
     */
    private static void validateSelections(DownloadRequest request) {

        List<Integer> trackIndices = new ArrayList<>();
        for (int tidx : request.downloadSelections.selectedTrackIndices) {
            trackIndices.add(tidx);
        }

        // More than two indices are rejected before any track types are read.
        if (trackIndices.size() > 2) {
            throw new IllegalArgumentException("Two tracks are allowed at most");
        }

        if (trackIndices.size() == 0) {
            throw new IllegalArgumentException("No tracks found to download");
        }

        // validate combination
        int audioCount = 0;
        int videoCount = 0;
        for (int selectedTidx : trackIndices) {
            // An index beyond availableTracks throws ArrayIndexOutOfBoundsException rather than
            // IllegalArgumentException.
            int type =
                    request.downloadSelections.downloadOptions.availableTracks[selectedTidx].type;
            if (type == Track.TYPE_AUDIO) {
                audioCount++;
            }
            if (type == Track.TYPE_VIDEO) {
                videoCount++;
            }
        }

        // Tracks of any other type are counted in neither total, so two such tracks pass this
        // check.
        if (videoCount > 1) {
            throw new IllegalArgumentException("One video track is allowed at most");
        }
        if (audioCount > 1) {
            throw new IllegalArgumentException("One audio track is allowed at most");
        }
    }

    /**
     * Validation runs first, so an invalid selection throws on the caller's thread before anything
     * is started.
     */
    private void enqueueRequest(DownloadRequest request,
                                boolean playWhenReady) {

        validateSelections(request);

        RenderersFactory factory =
                CaptionUtils.createRenderersFactory(appContext);

        // Download options that are not DashDownloadOptions fail here with ClassCastException.
        DashDownloadOptions option =
                (DashDownloadOptions) request.downloadSelections.downloadOptions;

        // The media item is always set up for Widevine, with the license server taken from
        // drmData.
        MediaItem.DrmConfiguration drmConfiguration =
                new MediaItem.DrmConfiguration
                        .Builder(C.WIDEVINE_UUID)
                        .setLicenseUri(option.drmData)
                        .build();

        // The manifest URL is the fallback; if building a local manifest from manifestData throws,
        // the error is reported and this URI is kept.
        Uri manifestUri = Uri.parse(option.manifestUrl);

        try {
            manifestUri = DashManifest.createManifest(
                    appContext,
                    option.mediaId,
                    option.manifestData);
        } catch (Exception e) {
            ApiUsageTracker.getInstance(appContext).report(e, null, true);
        }

        MediaItem mediaItem =
                new MediaItem
                        .Builder()
                        .setMediaId(option.mediaId)
                        .setUri(manifestUri)
                        .setDrmConfiguration(drmConfiguration)
                        .build();

        // playWhenReady is true for enqueue and enqueueV2 and false for saveOffline.
        this.downloader.startDownload(mediaItem, factory, request, playWhenReady);
    }

    /**
     * Children are deleted before their directory, because File.delete fails on a non-empty
     * directory.
     */
    private void deleteRecursively(File item) {

        if(item.isDirectory()) {
            for (File child : item.listFiles()){
                deleteRecursively(child);
            }
        }

        // A failed delete is only logged, so removal goes on and the database entry is still
        // removed.
        final boolean deleted = item.delete();
        if (!deleted) {
            VdoUtils.logVerbose("VdoDownloadManager", "File not deleted");
        }
    }

    /**
     * An empty or null collection yields a zero-length array, which removeDownload treats as
     * nothing to remove.
     */
    private static long[] toLongArray(Collection<Long> collection) {
        if (collection == null || collection.size() == 0) {
            return new long[0];
        }
        Object[] tmp = collection.toArray();
        long[] ret = new long[tmp.length];
        // Each element is unboxed from Long, so any non-Long element fails the cast.
        for(int i = 0; i < ret.length; i++) ret[i] = (long)tmp[i];
        return ret;
    }
}
