/*
 * Keeps a process-wide map of sessions keyed by media id and download-only flag: createSession
 * builds them through RequestFactory, getSession looks them up, and removeSession flushes and
 * drops them.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static volatile SessionManager instance = null;

    private SessionManager() {}

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * android.util.Pair compares both elements, so ("m1", true) and ("m1", false) are separate
     * entries.
     */
    ConcurrentHashMap <Pair<String, Boolean>, Session> sessions = new ConcurrentHashMap<>();

    public Session createSession(Context context, String mediaId, String otp,
            String playbackInfo, String playerName, boolean isDownloadOnly) {
        Session sess = null;
        try {
            // The flag is inverted here, so a download-only request passes false. On
            // SessionException nothing is stored and null is returned.
            sess = RequestFactory.createStreamingRequest(
                context,
                mediaId,
                playbackInfo,
                otp,
                !isDownloadOnly,
                RequestFactory.getViewerId(context),
                playerName);

            Pair<String, Boolean> key = new Pair<>(mediaId, isDownloadOnly);
            // A second session under the same key replaces the earlier one without flushing it.
            sessions.put(key, sess);
        } catch (Session.SessionException cse) {
            DeviceInfo.logError("PSManager", Log.getStackTraceString(cse));
        }
        return sess;
    }

    public Session getSession(String mediaId, boolean isDownloadOnly) {
        Pair<String, Boolean> key = new Pair<>(mediaId, isDownloadOnly);
        if (sessions.containsKey(key)) {
            return sessions.get(key);
        } else {
            return null;
        }
    }

    public void removeSession(Session session) {
        String mediaId = session.mediaId;
        session.flush();
        // Removing keys while iterating a ConcurrentHashMap key set is allowed; every key with
        // this media id is dropped, whatever its download-only flag.
        for (Pair<String, Boolean> key : sessions.keySet()) {
            if (java.util.Objects.equals(key.first, mediaId)) {
                sessions.remove(key);
            }
        }
    }
}
