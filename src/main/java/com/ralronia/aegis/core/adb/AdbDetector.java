package com.ralronia.aegis.core.adb;

import android.content.Context;
import android.provider.Settings;

/**
 * Tells whether USB debugging (ADB) is switched on in the device settings.
 */
public final class AdbDetector {
    private AdbDetector() {
    }

    public static boolean isAdbEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }
}
