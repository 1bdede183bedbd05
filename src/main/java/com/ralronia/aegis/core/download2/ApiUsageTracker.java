/*
 * Wraps one database file at schema version 1 as a process-wide singleton on the application
 * context. onCreate makes every table at once and onUpgrade does nothing; existing databases never
 * run onCreate again, so any schema change needs a higher version and upgrade code. Usage counting
 * works as an upsert: rows start at zero and are incremented, and clearUsageReport subtracts what
 * an uploaded report held, so calls made during the upload survive. Most other methods are single
 * statements keyed by media id, and the legacy download rows are read one column at a time through
 * queryString.
 */
package com.ralronia.aegis.core.download2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.core.metastore.MetaEntry;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The SDK's local store (SQLite): counts of the SDK calls the app makes and the errors the SDK
 * caught (both uploaded by the usage syncer), playback positions, the meta of videos played, the
 * release state of offline keys, and the rows of downloads made by the legacy download service.
 */
public final class ApiUsageTracker extends SQLiteOpenHelper {
    /**
     * Guarded by the class lock in getInstance; built on the application context so the singleton
     * does not keep a shorter-lived context alive.
     */
    private static ApiUsageTracker instance;

    public static synchronized ApiUsageTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ApiUsageTracker(context.getApplicationContext());
        }
        return instance;
    }

    private ApiUsageTracker(Context context) {
        // Raising the version makes SQLiteOpenHelper call onUpgrade, which is empty, on databases
        // that already exist.
        super(context, "com_ralronia_aegis.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key makes each (method, class) pair a single counter row, which the INSERT
        // OR IGNORE in trackApiCall relies on.
        db.execSQL("CREATE TABLE api_calls (method TEXT, class TEXT, count INTEGER, PRIMARY KEY (method, class))");
        // AUTOINCREMENT keeps ids rising and never reused, so the ids listed in a report can be
        // deleted without touching errors stored afterwards.
        db.execSQL("CREATE TABLE errors (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, type TEXT,"
                + " trace TEXT, extra TEXT, handled INTEGER)");
        // New rows default to synced and not finished. updatePosition and initPosition never set
        // these columns, so an update keeps their earlier values.
        db.execSQL("CREATE TABLE positions (media_id TEXT PRIMARY KEY, position TEXT, updated INTEGER,"
                + " synced INTEGER DEFAULT 1, finished INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE deleted_media (media_id TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE meta (media_id TEXT PRIMARY KEY, session_id TEXT, meta TEXT, annotation_code TEXT)");
        db.execSQL("CREATE TABLE offline_keys (key_id TEXT PRIMARY KEY, released INTEGER)");
        // Every column except media_id and removal may be NULL, since markForRemoval inserts rows
        // holding only the id.
        db.execSQL("CREATE TABLE downloads (media_id TEXT PRIMARY KEY, storage_folder TEXT, status INTEGER,"
                + " encoded_license TEXT, license_info TEXT, dms_ids TEXT, meta TEXT, annotation_code TEXT,"
                + " ext_key TEXT, ext_manf TEXT, removal INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String queryString(String sql, String... args) {
        // Takes the first column of the first row; no row, or a NULL value, gives null.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    // SDK calls and errors, for the usage syncer

    public synchronized void trackApiCall(String methodName, String callerClassName) {
        SQLiteDatabase db = getWritableDatabase();
        // The two statements together form an upsert: the first creates the row at zero only if it
        // is missing, and the second adds one. For example, a first call leaves count 1 and a
        // second call leaves 2.
        db.execSQL("INSERT OR IGNORE INTO api_calls (method, class, count) VALUES (?, ?, 0)",
                new Object[]{methodName, callerClassName});
        db.execSQL("UPDATE api_calls SET count = count + 1 WHERE method = ? AND class = ?",
                new Object[]{methodName, callerClassName});
    }

    /** Stores an error the SDK caught; never throws. */
    public void report(Throwable error, String extra, boolean handled) {
        // Not synchronized, unlike the usage methods. Any RuntimeException, including one from a
        // null error, is logged and dropped, so reporting an error never raises another.
        try {
            ContentValues values = new ContentValues();
            values.put("time", System.currentTimeMillis());
            values.put("type", error.getClass().getName());
            values.put("trace", Log.getStackTraceString(error));
            values.put("extra", extra);
            // Stored as 0 or 1 because SQLite has no boolean type; getUsageReport turns it back
            // into a boolean.
            values.put("handled", handled ? 1 : 0);
            getWritableDatabase().insert("errors", null, values);
        } catch (RuntimeException e) {
            Log.w("ApiUsageTracker", e);
        }
    }

    /**
     * The calls and errors stored so far, as the usage syncer uploads them:
     * {"calls": [{"method", "class", "count"}], "errors": [{"id", "time", "type", "trace", "extra", "handled"}]}.
     */
    public synchronized JSONObject getUsageReport() throws JSONException {
        JSONArray calls = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT method, class, count FROM api_calls", null)) {
            // Rows come in whatever order SQLite returns them; the report does not rely on any
            // order of calls.
            while (cursor.moveToNext()) {
                calls.put(new JSONObject().put("method", cursor.getString(0)).put("class", cursor.getString(1))
                        .put("count", cursor.getInt(2)));
            }
        }
        JSONArray errors = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, time, type, trace, extra, handled FROM errors ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                errors.put(new JSONObject().put("id", cursor.getLong(0)).put("time", cursor.getLong(1))
                        .put("type", cursor.getString(2)).put("trace", cursor.getString(3))
                        .put("extra", cursor.getString(4)).put("handled", cursor.getInt(5) != 0));
            }
        }
        return new JSONObject().put("calls", calls).put("errors", errors);
    }

    /** Drops what a usage report held once the server has taken it. */
    public synchronized void clearUsageReport(JSONObject report) throws JSONException {
        // Subtracts instead of deleting, so calls counted after the report was built stay. For
        // example, a report with count 5 on a row now at 7 leaves 2.
        SQLiteDatabase db = getWritableDatabase();
        JSONArray calls = report.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            db.execSQL("UPDATE api_calls SET count = count - ? WHERE method = ? AND class = ?",
                    new Object[]{call.getInt("count"), call.getString("method"), call.getString("class")});
        }
        // Rows that reach zero or below are removed, so the next report lists only pairs with
        // calls not yet uploaded.
        db.execSQL("DELETE FROM api_calls WHERE count <= 0");
        // The statements run without a transaction, so a report lacking "errors" throws after the
        // counts have already been reduced.
        JSONArray errors = report.getJSONArray("errors");
        for (int i = 0; i < errors.length(); i++) {
            // Deletes only the ids the report lists, so errors stored after the report was built
            // stay for the next one.
            db.execSQL("DELETE FROM errors WHERE id = ?", new Object[]{errors.getJSONObject(i).getLong("id")});
        }
    }

    // playback positions

    public void updatePosition(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("position", position);
        values.put("updated", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        // Updates first and inserts only when no row matched, so an existing row keeps its synced
        // and finished flags.
        if (db.update("positions", values, "media_id = ?", new String[]{mediaId}) == 0) {
            db.insert("positions", null, values);
        }
    }

    /** Records the first position of a video; an existing entry is kept. */
    public void initPosition(String mediaId, String position) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("position", position);
        values.put("updated", System.currentTimeMillis());
        // CONFLICT_IGNORE keeps the stored position when the media id already has a row.
        getWritableDatabase().insertWithOnConflict("positions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void setSynced(String mediaId, boolean synced) {
        // Changes only an existing row; with no row for the id, nothing is stored. The same holds
        // for markFinished.
        getWritableDatabase().execSQL("UPDATE positions SET synced = ? WHERE media_id = ?",
                new Object[]{synced ? 1 : 0, mediaId});
    }

    public void markFinished(String mediaId) {
        getWritableDatabase().execSQL("UPDATE positions SET finished = 1 WHERE media_id = ?", new Object[]{mediaId});
    }

    /** The stored position of a video and when it was stored, or null. */
    public Pair<String, Date> getPosition(String mediaId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT position, updated FROM positions WHERE media_id = ?", new String[]{mediaId})) {
            // updated holds epoch milliseconds from System.currentTimeMillis, which are turned
            // back into a Date here.
            return cursor.moveToFirst() ? Pair.create(cursor.getString(0), new Date(cursor.getLong(1))) : null;
        }
    }

    /**
     * Runs one query per id. Ids without a stored position are absent from the map rather than
     * mapped to null.
     */
    public Map<String, Date> getLastPlayedTimes(String[] mediaIds) {
        Map<String, Date> times = new HashMap<>();
        for (String mediaId : mediaIds) {
            Pair<String, Date> position = getPosition(mediaId);
            if (position != null) {
                times.put(mediaId, position.second);
            }
        }
        return times;
    }

    /** Saved videos marked for deletion by a later job (see markDeleted). */
    public List<String> getSavedMediaIds() {
        List<String> ids = new ArrayList<>();
        // Returns every id in deleted_media, in no particular order.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT media_id FROM deleted_media", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    public void markDeleted(String mediaId, boolean deleted) {
        // INSERT OR IGNORE makes marking the same id twice harmless; unmarking an id that is not
        // there deletes nothing.
        getWritableDatabase().execSQL(deleted ? "INSERT OR IGNORE INTO deleted_media (media_id) VALUES (?)"
                : "DELETE FROM deleted_media WHERE media_id = ?", new Object[]{mediaId});
    }

    // meta of videos played

    public void saveMeta(String mediaId, String sessionId, String meta, String annotationCode) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("session_id", sessionId);
        values.put("meta", meta);
        values.put("annotation_code", annotationCode);
        // CONFLICT_REPLACE replaces the whole row, so a null annotation code here clears one set
        // earlier by recordAnnotationCode.
        getWritableDatabase().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public MetaEntry getMetaEntry(String mediaId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT meta, annotation_code FROM meta WHERE media_id = ?", new String[]{mediaId})) {
            // Gives null when no meta was saved for the id.
            return cursor.moveToFirst() ? new MetaEntry(cursor.getString(0), cursor.getString(1)) : null;
        }
    }

    public void recordAnnotationCode(String mediaId, String annotationCode) {
        // Updates only an existing meta row; with no saved meta for the id, the code is not
        // stored.
        getWritableDatabase().execSQL("UPDATE meta SET annotation_code = ? WHERE media_id = ?",
                new Object[]{annotationCode, mediaId});
    }

    public void updateOfflineKey(String keyId, boolean released) {
        ContentValues values = new ContentValues();
        values.put("key_id", keyId);
        values.put("released", released ? 1 : 0);
        // Replaces any earlier released state for the same key id.
        getWritableDatabase().insertWithOnConflict("offline_keys", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // rows of the legacy download service

    public String getOfflineMeta(String mediaId) {
        // This reader and the ones below each return one column of the media's downloads row, or
        // null when there is no row or the value is NULL.
        return queryString("SELECT meta FROM downloads WHERE media_id = ?", mediaId);
    }

    public String getOfflineAnnotationCode(String mediaId) {
        return queryString("SELECT annotation_code FROM downloads WHERE media_id = ?", mediaId);
    }

    public String getExtKey(String mediaId) {
        return queryString("SELECT ext_key FROM downloads WHERE media_id = ?", mediaId);
    }

    public String getExtManf(String mediaId) {
        return queryString("SELECT ext_manf FROM downloads WHERE media_id = ?", mediaId);
    }

    public String getEncodedLicense(String mediaId) {
        return queryString("SELECT encoded_license FROM downloads WHERE media_id = ?", mediaId);
    }

    public String getLicenseInfo(String mediaId) throws JSONException {
        return queryString("SELECT license_info FROM downloads WHERE media_id = ?", mediaId);
    }

    public String getDmsIds(String mediaId) {
        return queryString("SELECT dms_ids FROM downloads WHERE media_id = ?", mediaId);
    }

    public String getStorageFolder(String mediaId) {
        return queryString("SELECT storage_folder FROM downloads WHERE media_id = ?", mediaId);
    }

    public void deleteEntry(String mediaId) {
        // Removes the whole row, including its removal mark.
        getWritableDatabase().delete("downloads", "media_id = ?", new String[]{mediaId});
    }

    public void markForRemoval(String mediaId) {
        SQLiteDatabase db = getWritableDatabase();
        // Creates a bare row when the media has none, so a removal mark can exist for an id that
        // has no status or folder.
        db.execSQL("INSERT OR IGNORE INTO downloads (media_id) VALUES (?)", new Object[]{mediaId});
        db.execSQL("UPDATE downloads SET removal = 1 WHERE media_id = ?", new Object[]{mediaId});
    }

    public boolean isMarkedForRemoval(String mediaId) {
        // queryString reads the INTEGER through getString, so a set flag comes back as the text
        // "1" and a missing row as null.
        return "1".equals(queryString("SELECT removal FROM downloads WHERE media_id = ?", mediaId));
    }

    public HashSet<String> getIdsMarkedForRemoval() {
        // media_id is the primary key, so each marked id appears once.
        HashSet<String> ids = new HashSet<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT media_id FROM downloads WHERE removal = 1", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /** Statuses of the legacy downloads; null arrays filter nothing. */
    public List<DownloadStatus> queryStatuses(String[] mediaIds, int[] statuses) {
        List<DownloadStatus> result = new ArrayList<>();
        // Filtering happens in Java after every live row is read. For example, ids {"a"} with
        // statuses {2} keeps only the row for "a" if its status is 2.
        List<String> ids = mediaIds != null ? Arrays.asList(mediaIds) : null;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT media_id, storage_folder, status FROM downloads WHERE status IS NOT NULL AND removal = 0", null)) {
            while (cursor.moveToNext()) {
                String mediaId = cursor.getString(0);
                int status = cursor.getInt(2);
                // A null filter lets every row through, while an empty array lets none through.
                if ((ids == null || ids.contains(mediaId)) && (statuses == null || contains(statuses, status))) {
                    // Only the id, folder and status come from the row; every other DownloadStatus
                    // argument is a fixed value.
                    result.add(new DownloadStatus(new MediaInfo(2, mediaId, null, null, 0), cursor.getString(1),
                            status, 1001, null, 0, 0, 0, DownloadStatus.PERCENTAGE_UNSET, null, false, null, null));
                }
            }
        }
        return result;
    }

    /**
     * Linear scan of the array; it returns false for an empty array.
     */
    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
