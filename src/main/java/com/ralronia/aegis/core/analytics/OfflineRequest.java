/*
 * Extends the streaming analytics session with a "download" object holding the data key, the
 * quality and, when a request is given, its storage folder.
 */
package com.ralronia.aegis.core.analytics;

import android.content.Context;
import android.util.Log;

import com.ralronia.aegis.offline.DownloadRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics session of a download: a streaming session whose document also describes the
 * download (its data key, storage folder and quality).
 */
class OfflineRequest extends StreamingRequest {

    OfflineRequest(Context context, JSONObject embedInfo, String mediaId, JSONObject dimensions, String refUrl,
                   String refVersion, String dataKey, DownloadRequest downloadRequest, String quality)
            throws SessionException {
        // The superclass constructor has already sent the opening request with the document as it
        // was then, so the download object added below travels only with later sends of the whole
        // document.
        super(context, embedInfo, mediaId, dimensions, refUrl, refVersion, RequestFactory.getViewerId(context));
        try {
            JSONObject download = new JSONObject().put("dataKey", dataKey).put("quality", quality);
            if (downloadRequest != null) {
                download.put("folder", downloadRequest.localStorageFolder);
            }
            // Written under the instance lock, like every write to sessionJson in
            // StreamingRequest, since that class's readers and writers lock on the same object.
            synchronized (this) {
                sessionJson.put("download", download);
            }
        } catch (JSONException e) {
            DeviceInfo.logError("COR", Log.getStackTraceString(e));
        }
    }
}
