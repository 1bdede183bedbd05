/*
 * Keeps one process-wide scheduler that records which host-app methods call into the SDK and
 * arranges for that data to be uploaded periodically. The first getInstance call with a non-null
 * context creates the instance, stores the package name and enqueues a unique periodic
 * ApiUsageDataSyncer job. Later calls return the same instance, and a call with a null context
 * made before that returns null. logCaller reads the current stack and passes qualifying callers
 * to ApiUsageTracker.
 */
package com.ralronia.aegis.core.usage;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.workers.ApiUsageDataSyncer;

import java.util.concurrent.TimeUnit;

public final class ApiUsageSyncScheduler {
    private static ApiUsageSyncScheduler instance;
    private static String packageName;
    private ApiUsageTracker tracker;
    private ApiUsageSyncScheduler(Context context){
        // Rejects a second construction; getInstance creates the instance and checks the instance
        // field first.
        if(null!=instance)
            throw new RuntimeException("Singleton class Logger can only be accessed by " +
                    "`getInstance()` method");
        tracker = ApiUsageTracker.getInstance(context);
    }
    public static ApiUsageSyncScheduler getInstance(Context context){
        if(null == instance && context !=null){
            instance = new ApiUsageSyncScheduler(context);
            packageName = context.getPackageName();
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            final PeriodicWorkRequest dataSync;
            // Runs every 120 minutes with a 15-minute flex window, only on a connected network,
            // first after a 15-minute delay, and retries with linear backoff based on 120 minutes.
            dataSync = new PeriodicWorkRequest.Builder(ApiUsageDataSyncer.class,
                    120,
                    TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
                    .setConstraints(constraints).setInitialDelay(15, TimeUnit.MINUTES).setBackoffCriteria(BackoffPolicy.LINEAR, 120, TimeUnit.MINUTES).build();
            // KEEP leaves an already enqueued job with this name untouched, so a new process does
            // not restart its schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("ApiUsageDataSyncer", ExistingPeriodicWorkPolicy.KEEP, dataSync);
        }
        return instance;
    }

    public void logCaller() {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Frame 3 is taken as the method being tracked and frame 4 as its caller, so a stack of
        // five frames or fewer records nothing.
        if (stackTrace.length <= 4) return;
        final StackTraceElement invoker = stackTrace[3];
        final StackTraceElement avoidThis = stackTrace[4];
        // only calls made from the host app's own classes are tracked
        if (!avoidThis.getClassName().contains(packageName))
            return;
        // The caller must be in a class whose name contains the stored package name; for package
        // x.y, a call from x.y.MainActivity is tracked.
        String method = invoker.getMethodName();
        String callerClassName = invoker.getClassName();
        tracker.trackApiCall(method, callerClassName);
    }
}
