package com.ralronia.aegis;

import android.content.Context;

import com.ralronia.aegis.core.download2.ApiUsageTracker;

/**
 * The SDK's crash reporting: an uncaught exception thrown from SDK code is stored with the SDK's
 * error reports (uploaded by the usage syncer), then handed on to the handler that was there before.
 */
public final class VdoCrashlytics {
    private static boolean initialized;

    private VdoCrashlytics() {
    }

    public static synchronized void initialize(Context appContext) {
        if (initialized) {
            return;
        }
        initialized = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            for (StackTraceElement element : error.getStackTrace()) {
                if (element.getClassName().startsWith("com.ralronia.aegis.")) {
                    ApiUsageTracker.getInstance(appContext).report(error, thread.getName(), false);
                    break;
                }
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
