package com.ralronia.aegis.core.startup;

import com.ralronia.aegis.core.analytics.SdkSessionId;

/**
 * One-time work when the SDK starts: fixes the process's SDK session id, which every analytics
 * session then carries.
 */
public final class StartupTasks {
    private StartupTasks() {
    }

    public static void run() {
        SdkSessionId.getInstance();
    }
}
