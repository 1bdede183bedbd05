/*
 * Lazily builds, under the class lock, one shared StandaloneDatabaseProvider, a SimpleCache in
 * "exoplayer" under the download directory, a DownloadManager over both, a DownloadTracker on that
 * manager, and a notification helper. Each getter creates its object on the first call and returns
 * the same one afterwards. createDownloadManager instead builds a new manager on every call, for
 * requests whose data names another storage folder. The caption readers parse the UTF-8 JSON in a
 * media3 DownloadRequest's data and return entries only when it holds a "captions" array.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.network.SchemeRouterDataSource;
import com.ralronia.aegis.core.playback.PlaybackSettings;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadNotificationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Holds the process's download machinery: the media3 download manager with its cache and database,
 * the download tracker, and the notification helper; and reads the caption files a download saved.
 */
public final class CaptionUtils {
    private static final String TAG = "CaptionUtils";
    private static final String DEFAULT_CHANNEL_ID = "download_channel";
    /**
     * Reset to the default when given null, so readers never see a null id.
     */
    private static String notificationChannelId = DEFAULT_CHANNEL_ID;
    private static DatabaseProvider databaseProvider;
    private static Cache downloadCache;
    private static DownloadManager downloadManager;
    private static DownloadTracker downloadTracker;
    private static VdoDownloadNotificationHelper notificationHelper;

    private CaptionUtils() {
    }

    public static synchronized void setNotificationChannelId(String channelId) {
        notificationChannelId = channelId != null ? channelId : DEFAULT_CHANNEL_ID;
    }

    static synchronized String getNotificationChannelId() {
        return notificationChannelId;
    }

    /**
     * The download folder: the app's setting (VdoPlayerSetting.setDownloadLocation), else
     * "downloads" in the app's files.
     */
    public static File getDownloadDirectory(Context context) {
        // Read on every call, but getDownloadCache uses it only once, so a later change of this
        // setting does not move the shared cache.
        String location = context.getSharedPreferences(PlaybackSettings.VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                .getString("VDO_DOWNLOAD_LOCATION", null);
        // An empty string counts as unset; for example, "" gives <app files>/downloads.
        return location != null && !location.isEmpty() ? new File(location)
                : new File(context.getApplicationContext().getFilesDir(), "downloads");
    }

    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            // Built on the application context so that the process-wide provider does not keep a
            // shorter-lived context alive.
            databaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());
        }
        return databaseProvider;
    }

    /** The cache the downloads are stored in. */
    public static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            // SimpleCache takes a folder for one instance per process, so this single instance is
            // kept and handed out to every caller.
            File folder = new File(getDownloadDirectory(context), "exoplayer");
            // NoOpCacheEvictor never evicts, so downloaded media stays until it is removed
            // explicitly.
            downloadCache = new SimpleCache(folder, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            // The fixed pool of two threads runs the downloader tasks of the shared manager.
            downloadManager = new DownloadManager(context.getApplicationContext(), getDatabaseProvider(context),
                    getDownloadCache(context), createDataSourceFactory(), Executors.newFixedThreadPool(2));
        }
        return downloadManager;
    }

    /**
     * A manager for a download stored in another folder than the current download directory, on a
     * cache of that folder.
     */
    public static DownloadManager createDownloadManager(Context context, DownloadRequest request) {
        String folder = null;
        try {
            // optString with a null fallback gives null when the key is absent. Unreadable data is
            // logged and also leaves null, which selects the shared cache.
            folder = new JSONObject(new String(request.data, Charsets.UTF_8)).optString("localStorageFolder", null);
        } catch (JSONException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        }
        // With no folder, the request lives in the shared cache, so the shared instance is reused
        // instead of opening a second SimpleCache on its folder.
        Cache cache = folder == null ? getDownloadCache(context)
                : new SimpleCache(new File(folder), new NoOpCacheEvictor(), getDatabaseProvider(context));
        // Unlike getDownloadManager, this returns a new manager on every call with one worker
        // thread; it is not stored here, so the caller keeps it.
        return new DownloadManager(context.getApplicationContext(), getDatabaseProvider(context), cache,
                createDataSourceFactory(), Executors.newSingleThreadExecutor());
    }

    public static synchronized DownloadTracker getDownloadTracker(Context context) {
        if (downloadTracker == null) {
            // The tracker gets its own data source factory with a "VdoDownload" user agent,
            // separate from the factory given to the manager.
            downloadTracker = new DownloadTracker(context,
                    new SchemeRouterDataSource.SchemeRouterDataSourceFactory()
                            .setUserAgent(VdoUtils.buildUserAgent(context, "VdoDownload")),
                    getDownloadManager(context));
        }
        return downloadTracker;
    }

    public static RenderersFactory createRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context.getApplicationContext());
    }

    /** Reads http(s) and local files, since a manifest may be a local file. */
    public static DataSource.Factory createDataSourceFactory() {
        return new SchemeRouterDataSource.SchemeRouterDataSourceFactory();
    }

    /**
     * The app's helper class (VdoDownloadManager.setDownloadNotificationHelper), else the default
     * helper.
     */
    public static synchronized VdoDownloadNotificationHelper getDownloadNotificationHelper(Context context) {
        // Looked up on every call, so registering another class later replaces the cached helper
        // on the next call.
        Class<?> helperClass = getDownloadTracker(context).getServiceClass();
        // Rebuilds when nothing is cached or the cached helper is not an instance of the
        // registered class; with no class registered, a cached helper is kept.
        if (notificationHelper == null || helperClass != null && !helperClass.isInstance(notificationHelper)) {
            // The default is assigned first, so a failed reflective construction still leaves a
            // default helper.
            notificationHelper = new VdoDownloadNotificationHelper();
            if (helperClass != null) {
                try {
                    // Needs a no-argument constructor; getDeclaredConstructor also finds a private
                    // one, but newInstance then fails with IllegalAccessException, which is caught
                    // below.
                    notificationHelper = (VdoDownloadNotificationHelper) helperClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return notificationHelper;
    }

    /** The local paths of the captions saved with a download. */
    public static List<String> getCaptionPaths(DownloadRequest request) {
        List<String> paths = new ArrayList<>();
        // Built from getDownloadedCaptions, so it has the same order and the same partial result
        // on bad data.
        for (Pair<String, Caption> caption : getDownloadedCaptions(request)) {
            paths.add(caption.first);
        }
        return paths;
    }

    /** The captions saved with a download: local path and caption info. */
    public static List<Pair<String, Caption>> getDownloadedCaptions(DownloadRequest request) {
        List<Pair<String, Caption>> captions = new ArrayList<>();
        try {
            // A missing "captions" array gives an empty list, because the null check sits in the
            // loop condition.
            JSONArray array = new JSONObject(new String(request.data, Charsets.UTF_8)).optJSONArray("captions");
            for (int i = 0; array != null && i < array.length(); i++) {
                // An entry without caption_path or caption_info throws JSONException, which ends
                // the loop: the entries before it are kept and the later ones dropped.
                JSONObject caption = array.getJSONObject(i);
                captions.add(Pair.create(caption.getString("caption_path"),
                        Caption.Companion.fromJSON(caption.getJSONObject("caption_info"))));
            }
        } catch (JSONException e) {
            VdoUtils.logInfo(TAG, Log.getStackTraceString(e));
        }
        return captions;
    }
}
