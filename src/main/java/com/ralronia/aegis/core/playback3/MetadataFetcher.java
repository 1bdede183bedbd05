/*
 * Performs one GET per fetch call on a private HandlerThread and reports the outcome to a listener
 * on the looper of the thread that called fetch. fetch stores the url, tag and listener in shared
 * fields and posts fetchMetadata. The worker reads those fields, then posts notifySuccess or
 * notifyError through callbackHandler. release clears the listener under the same lock the
 * callbacks take, so a result that arrives after release is dropped.
 */
package com.ralronia.aegis.core.playback3;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.ralronia.aegis.core.network.VendorServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches metadata from a URL on a background thread
 */
public final class MetadataFetcher {
    private static final String TAG = "MF";

    private String url;
    private Object requestTag;
    private MetadataListener listener = null;
    private Handler callbackHandler;

    private final HandlerThread workerThread;
    private final Handler workerHandler;

    private String readStream(InputStream is) throws IOException {
        // a response without a body (null stream) reads as ""
        if (is == null) return "";
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buf = new StringBuffer();
        String line;
        // Lines are joined with their line breaks removed.
        while ((line = in.readLine()) != null) {
            buf.append(line);
        }
        in.close();
        return buf.toString();
    }

    @WorkerThread
    private void fetchMetadata() {
        // Stays -1 when the failure comes before a status is known, such as a bad URL or a refused
        // connection.
        int status = -1;
        try {
            URL url = new URL(VendorServer.url(this.url));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("vdo-sdk", "Aegis/1.26.8-bg-zen-1");
            connection.setRequestMethod("GET");
            status = connection.getResponseCode();
            // Only 200 counts as success; any other code, 204 or a redirect included, goes to
            // onError along with the error body.
            if (status == HttpURLConnection.HTTP_OK) {
                String response = readStream(connection.getInputStream());
                notifySuccess(status, response);
            } else {
                Log.e(TAG, "meta failed: " + status);
                String errorResponse = readStream(connection.getErrorStream());
                notifyError(status, errorResponse, null);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "error: " + e.toString() + "\n" + Log.getStackTraceString(e));
            notifyError(status, null, e);
        }
    }

    /**
     * quit discards queued work, so a fetch that was posted but has not started never runs.
     */
    public synchronized void release() {
        listener = null;
        workerThread.quit();
    }

    private void notifySuccess(final int status, final String response) {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checking listener under the fetcher's lock lets the synchronized release stop
                // any callback that has not yet started.
                synchronized (MetadataFetcher.this) {
                    if (listener != null) {
                        listener.onResponse(requestTag, status, response);
                    }
                }
            }
        });
    }

    private void notifyError(final int status, final String errorResponse, final Throwable error) {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MetadataFetcher.this) {
                    if (listener != null) {
                        listener.onError(requestTag, status, errorResponse, error);
                    }
                }
            }
        });
    }

    public synchronized void fetch(String url, Object requestTag, MetadataListener listener) {
        // Callbacks go to the caller's looper, so fetch must be called from a thread that has a
        // Looper.
        this.callbackHandler = new Handler(Looper.myLooper());

        this.url = url;
        this.requestTag = requestTag;
        this.listener = listener;

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchMetadata();
                } catch (RuntimeException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    // Any other RuntimeException is reported with status -1, so the listener still
                    // gets onError.
                    notifyError(-1, null, e);
                }
            }
        });
    }

    public MetadataFetcher() {
        this.workerThread = new HandlerThread("MF");
        this.workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper());
    }

    public interface MetadataListener {
        void onResponse(Object requestTag, int status, String response);
        void onError(Object requestTag, int status, String errorResponse, Throwable error);
    }
}
