/*
 * Takes the media id from the job's input data, removes that download through the download
 * manager, and then records the deletion, with false, in the usage tracker.
 */
package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.download2.ApiUsageTracker;
import com.ralronia.aegis.offline.VdoDownloadManager;

/**
 * Removes a saved video that was playing when the user cleared storage (input "media_id").
 */
public class DeleteOfflineMediaWorker extends Worker {

    public DeleteOfflineMediaWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String mediaId = getInputData().getString("media_id");
        // A missing id ends in failure rather than retry, since a rerun would get the same input
        // and still find no id.
        if (mediaId == null) {
            return Result.failure();
        }
        VdoDownloadManager.getInstance(getApplicationContext()).remove(mediaId);
        ApiUsageTracker.getInstance(getApplicationContext()).markDeleted(mediaId, false);
        return Result.success();
    }
}
