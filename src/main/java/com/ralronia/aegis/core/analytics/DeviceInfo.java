/*
 * Gathers device, build and install facts for the analytics payload, putting placeholder strings
 * where a value is missing: sanitize and truncate turn null into "NULLSTR", and several lookups
 * catch their own exceptions and fall back to a placeholder. The Build fields are read once, when
 * the class loads, while the Context-based methods query the system on every call.
 */
package com.ralronia.aegis.core.analytics;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;

import org.json.JSONObject;

@SuppressWarnings({"SameParameterValue", "unused"})
abstract class DeviceInfo {

    public static final String manufacturer = sanitize(Build.MANUFACTURER);
    public static final String brand = sanitize(Build.BRAND);
    public static final String model = sanitize(Build.MODEL);
    public static final String device = sanitize(Build.DEVICE);
    public static final String product = sanitize(Build.PRODUCT);

    // The check is strictly above LOLLIPOP, so API 21 itself still reads CPU_ABI. Any failure
    // yields "NULLSTR", and results are cut to 20 characters.
    static String primaryAbi() {
        String primaryAbi = null;
        try {
            primaryAbi = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        } catch (Exception ignored) {}

        return truncate(primaryAbi, 20);
    }

    // SUPPORTED_ABIS[1] throws on a device that lists only one ABI; the catch leaves the value
    // null, so truncate returns "NULLSTR". An empty CPU_ABI2 passes through truncate unchanged as
    // an empty string.
    static String secondaryAbi() {
        String secondaryAbi = null;
        try {
            secondaryAbi = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[1] : Build.CPU_ABI2;
        } catch (Exception ignored) {}

        return truncate(secondaryAbi, 20);
    }

    private static boolean isTelevision(Context context) {
        return ((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()
            == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static String deviceType(Context context) {
        return isTelevision(context) ? "television" : "mobile";
    }

    // getRealSize reports the full display, system bars included. If any step throws, the empty
    // object comes back with no "screen" key, so callers cannot rely on that key being present.
    static JSONObject screenInfo(Context context) {
        JSONObject output = new JSONObject();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            Point size = new Point();
            d.getRealSize(size);

            JSONObject screenSize = new JSONObject()
                .put("height", size.y)
                .put("width", size.x);

            output.put("screen", screenSize);
        } catch (Exception ignored) {}
        return output;
    }

    // A null installer name becomes "NULLSTR" through sanitize, while any exception from the
    // package manager gives "NA" instead.
    static String installerSource(Context context) {
        try {
            String packageName = context.getPackageName();
            return sanitize(context.getPackageManager().getInstallerPackageName(packageName));
        } catch (Exception e) {
            return "NA";
        }
    }

    // Reads the app's generated BuildConfig.DEBUG by reflection; a null context or any failure to
    // find the class or field reports true.
    static boolean isDebuggable(Context context) {
        try {
            if (context == null) return true;
            String packageName = context.getPackageName();
            Class<?> buildConfigClass = Class.forName(packageName + ".BuildConfig");
            Field debugField = buildConfigClass.getField("DEBUG");
            return debugField.getBoolean(null);
        } catch (Exception e) {
            return true;
        }
    }
    // Uses the manifest's debuggable flag rather than BuildConfig, and unlike isDebuggable it
    // reports false for a null context.
    static boolean isReleaseBuild(Context context) {
        if (context == null) return false;
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    static public void logDebug(String from, String message) {
    }

    public static void logInfo(String from, String message) {
    }

    public static void logError(String from, String message) {
    }

    // null values in json set as string NULLSTR
    private static String sanitize(@Nullable String string) {
        // An empty string is kept apart from null as "EMPTYSTR".
        if (string == null) return "NULLSTR";
        else if (string.isEmpty()) return "EMPTYSTR";
        else return string;
    }

    private static String truncate(@Nullable String string, int length) {
        if (string == null) return "NULLSTR";
        // For example "arm64-v8a" with length 20 comes back whole, while a 25-character value
        // keeps only its first 20 characters.
        if (length <= 0) return "INVALIDINDEX";
        return string.substring(0, Math.min(string.length(), length));
    }

    static String platformName() {
        return "ralronia";
    }

    public static long bootTime() {
        // Wall-clock time minus time since boot gives the boot instant in whole epoch seconds; for
        // example 5,000,000 ms minus 2,000,000 ms gives 3000. A change to the wall clock shifts
        // the result.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }
}
