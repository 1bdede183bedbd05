/*
 * Checks the SDK's usage tracking end to end. A call into the SDK from an app method is counted,
 * and the scheduler has enqueued a unique periodic work item. Running that worker by hand posts
 * the report to the stub server, and the local store is emptied afterwards.
 */
package com.ralronia.zenplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.aegis.workers.ApiUsageDataSyncer;
import com.ralronia.aegis.player.VdoInitParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import vendorstub.VendorStubServer;

@RunWith(RobolectricTestRunner.class)
public class UsageSyncTest {

    /** An app method that calls the SDK, as the app's code does. */
    private static void buildParams() {
        // The calls on this line are what the tracker records under this method and class; the
        // test expects them counted as 2.
        new VdoInitParams.Builder().setOtp("otp").setPlaybackInfo("eyJ2aWRlb0lkIjoic2FtcGxlLWNsaXAifQ==");
    }

    @Test
    public void sdkCallsAreRecordedAndUploadedByThePeriodicWorker() throws Exception {
        HostSetup.installProviders();
        VendorStubServer server = VendorStubServer.startForSdk();
        Context context = RuntimeEnvironment.getApplication();
        // Creating the scheduler enqueues the unique work that is read below; get(0) takes the
        // first entry under that name.
        ApiUsageSyncScheduler.getInstance(context);
        buildParams();
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ApiUsageDataSyncer").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertTrue(work.getTags().contains(ApiUsageDataSyncer.class.getName()));
        // the periodic run, as WorkManager starts it once its 15 minutes and the network allow
        WorkerParameters parameters = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        // The worker is built and run directly, with parameters copied from the enqueued item and
        // a direct executor, instead of waiting for WorkManager's schedule.
        assertEquals(ListenableWorker.Result.success(), new ApiUsageDataSyncer(context, parameters).doWork());
        // Stopping the server first means no further upload can arrive while the received bodies
        // are being read.
        server.stop();
        JSONObject upload = new JSONObject(server.received("/api/usage").get(0));
        assertEquals("com.ralronia.zenplayer", upload.getString("package"));
        JSONArray calls = upload.getJSONArray("calls");
        assertEquals("buildParams", calls.getJSONObject(0).getString("method"));
        assertEquals(UsageSyncTest.class.getName(), calls.getJSONObject(0).getString("class"));
        assertEquals(2, calls.getJSONObject(0).getInt("count"));
        // what the server took is dropped from the store
        assertEquals(0, ApiUsageTracker.getInstance(context).getUsageReport().getJSONArray("calls").length());
    }
}
