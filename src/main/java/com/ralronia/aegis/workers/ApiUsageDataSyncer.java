/*
 * Runs as a WorkManager job that reads the shared usage report, skips the upload when both its
 * call and error arrays are empty, and posts the rest as JSON. It clears that same report object
 * from the tracker only after a 2xx reply. A non-2xx status or any exception returns retry, so the
 * stored data is left for a later run.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.network.VendorServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The periodic job that uploads the SDK calls the app made and the errors the SDK caught, as JSON
 * {"package", "sdkVersion", "calls", "errors"}, and drops them from the store once the server took
 * them.
 */
public class ApiUsageDataSyncer extends Worker {
    static final String USAGE_URL = "https://www.video-vendor.example/api/usage";

    public ApiUsageDataSyncer(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ApiUsageTracker tracker = ApiUsageTracker.getInstance(getApplicationContext());
        try {
            JSONObject report = tracker.getUsageReport();
            // An empty report ends as success with no request. If either array is missing,
            // getJSONArray throws JSONException, which is caught below and turned into a retry.
            if (report.getJSONArray("calls").length() == 0 && report.getJSONArray("errors").length() == 0) {
                return Result.success();
            }
            // The package name and SDK version are added only after the emptiness check, so they
            // never cause an upload by themselves.
            report.put("package", getApplicationContext().getPackageName()).put("sdkVersion", "1.26.8-bg-zen-1");
            HttpURLConnection connection = (HttpURLConnection) new URL(VendorServer.url(USAGE_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps only the hundreds digit: 204 / 100 = 2 passes, while 302 /
            // 100 = 3 and 500 / 100 = 5 both return retry.
            if (status / 100 != 2) {
                return Result.retry();
            }
            tracker.clearUsageReport(report);
            return Result.success();
        } catch (Exception e) {
            Log.w("ApiUsageDataSyncer", e);
            return Result.retry();
        }
    }
}
