/*
 * Buffers meta-retry events in one process-wide list. reportRetry appends under the instance lock,
 * and drain hands back a copy and empties the list, so each retry is given out once and then
 * forgotten.
 */
package com.ralronia.aegis.core.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the meta retries of download-option fetches until the download's analytics session takes
 * them (see {@link AnalyticsTracker}).
 */
public final class RetryReporter {
    private static final RetryReporter instance = new RetryReporter();
    private final List<JSONObject> retries = new ArrayList<>();

    private RetryReporter() {
    }

    public static RetryReporter getInstance() {
        return instance;
    }

    public synchronized void reportRetry(int statusCode, String metaUrl, boolean cronetEnabled) {
        try {
            retries.add(new JSONObject().put("type", "metaRetry").put("metaUrl", metaUrl)
                    .put("statusCode", statusCode).put("isCronetEnabled", cronetEnabled));
        } catch (JSONException e) {
            DeviceInfo.logError("RR", e.toString());
        }
    }

    /**
     * Copies before clearing, so the caller gets a list that later reports cannot change.
     */
    synchronized List<JSONObject> drain() {
        List<JSONObject> drained = new ArrayList<>(retries);
        retries.clear();
        return drained;
    }
}
