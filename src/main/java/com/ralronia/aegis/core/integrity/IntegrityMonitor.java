package com.ralronia.aegis.core.integrity;

import android.content.Context;

/**
 * Once per process, drops a re-verification token that an earlier version kept in preferences; the
 * token now lives in memory only (SessionTokenStore).
 */
public final class IntegrityMonitor {
    private static final IntegrityMonitor instance = new IntegrityMonitor();
    private boolean attached;

    private IntegrityMonitor() {
    }

    public static IntegrityMonitor getInstance() {
        return instance;
    }

    public synchronized void attach(Context appContext) {
        if (!attached) {
            attached = true;
            SessionTokenStore.getInstance().clearStoredToken(appContext);
        }
    }
}
