/*
 * Fetches a metadata document by HTTP GET on its own worker thread, retries failed attempts, and
 * reports each outcome on the thread that called start. start stores the URL, tag and callback,
 * builds a Handler on the caller's Looper, and posts fetchSafely to the worker. fetch opens a
 * Cronet or plain HttpURLConnection and, on status 200, posts onSuccess, then passes the body to
 * applyConfig, which loads or clears the texts kept by ErrorMessageProvider. Other statuses and
 * exceptions re-enter fetch recursively, and each retry posts onRetry and may turn off useCronet
 * and turn on useMetaHost. Every dispatch reads callback under the instance lock, so shutdown,
 * which clears it, silences later results.
 */
package com.ralronia.aegis.core.meta;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.core.network.CronetEngineHolder;
import com.ralronia.aegis.core.network.ErrorMessageProvider;
import com.ralronia.aegis.core.network.VendorServer;
import com.ralronia.aegis.core.dash.VdoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class MetaFetcher {

  private Context context;
  private final HandlerThread workerThread;
  private final Handler workerHandler;
  private Handler callbackHandler;

  private MetaCallback callback = null;
  private Object clientTag;

  private String url;
  /**
   * Number of retries taken so far. Both retry paths stop once it reaches 5, and it returns to 0
   * only when a failure is delivered.
   */
  private int retryCount = 0;
  /**
   * Sum of measured request durations. Sleeps between attempts are not counted, since each
   * attempt's time is taken before its sleep, and exception paths add nothing.
   */
  private long elapsedMs = 0;
  private boolean useMetaHost = false;
  private boolean useCronet = true;

  /**
   * readLine drops line terminators, so the lines are joined without newlines. The reader uses the
   * platform default charset. A response without a body (null stream) reads as "".
   */
  private String readStream(InputStream inputStream) throws IOException {
    if (inputStream == null) return "";
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    StringBuilder builder = new StringBuilder();

    String line;
    while ((line = reader.readLine()) != null) {
      builder.append(line);
    }

    reader.close();
    return builder.toString();
  }

  private void fetchSafely() {
    try {
      fetch();
    } catch (RuntimeException e) {
      VdoUtils.logInfo("MF", Log.getStackTraceString(e));
      // Catches only a RuntimeException that escapes fetch's own handler, such as one thrown
      // inside handleError. It is reported once, with status -1 and a null body, and is not
      // retried.
      postFailure(-1, null, e);
    }
  }

  synchronized public void shutdown() {
    callback = null;
    // quit stops the worker's Looper and drops fetches not yet started. A fetch already running
    // carries on, but its results are discarded because callback is now null.
    workerThread.quit();
  }

  private void fetch() {
    int respCode = -1;
    try {
      long now0 = System.currentTimeMillis();
      // Serves both as the connect timeout and as the pacing target for status retries. An attempt
      // that fails after 2,000 ms sleeps 10,000 ms more, so status retries start about 12 s apart.
      int timeoutMs = 12000;

      if (useMetaHost) {
        // The rewrite is stored back into url, so later attempts, and the url passed to onSuccess
        // and onError, use the replaced prefix.
        url = url.replace(
            "https://dev.example/api/meta/", "https://meta.example/api/meta/"
        );
      }

      URL builtUrl = new URL(VendorServer.url(url));
      HttpURLConnection conn;
      VdoUtils.setCronetSupport(context, useCronet);

      if (useCronet) {
        conn = (HttpURLConnection) CronetEngineHolder.Companion.getOrCreate(context).getEngine().openConnection(builtUrl);
      } else {
        conn = (HttpURLConnection) builtUrl.openConnection();
      }

      conn.setRequestProperty("vdo-sdk", "Aegis/1.26.8-bg-zen-1");
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(timeoutMs);
      respCode = conn.getResponseCode();

      VdoUtils.logVerbose("MF", "resp code " + respCode);

      if (respCode == HttpURLConnection.HTTP_OK) {
        String responseString = readStream(conn.getInputStream());

        try {
          // The body is pretty-printed with an indent of 2 for the log only. A body that is not a
          // JSON object is logged as received and is still reported as success.
          String jsonString = new JSONObject(responseString).toString(2);
          VdoUtils.logVerbose("MF", "resp: \n" + jsonString);
        } catch (JSONException | NullPointerException e) {
          VdoUtils.logVerbose("MF", "resp " + responseString);
        }

        long consumed = System.currentTimeMillis() - now0;
        elapsedMs += consumed;

        // The running total is reported. For example, two failed statuses taking 3,000 and 1,000
        // ms followed by a 500 ms success report 4,500 ms.
        postSuccess(respCode, responseString, elapsedMs);
        applyConfig(context, responseString);
      } else {
        VdoUtils.logInfo("MF", "meta failed: " + respCode);

        // fail fast for known error codes
        if (HttpURLConnection.HTTP_BAD_REQUEST <= respCode && respCode <= HttpURLConnection.HTTP_NOT_FOUND) {
          // Forcing the counter to the limit makes the check below fail, so a status from 400 to
          // 404 is delivered at once as a failure with the error body.
          this.retryCount = 5;
        }

        long consumed = System.currentTimeMillis() - now0;
        elapsedMs += consumed;
        long delay = Math.max(0, timeoutMs - consumed);

        if (this.retryCount < 5 && elapsedMs < 60 * 1000) {
          // A status outside 400–599 first drops Cronet for a direct connection. A later such
          // failure, with Cronet already off, also switches the host. Statuses 405–599 retry
          // with the same transport.
          if (400 > respCode || respCode >= 600) {
            if (!useCronet) {
              useMetaHost = true;
            }
            useCronet = false;
          }
          postRetry(respCode, url, useCronet);
          retryCount++;
          Thread.sleep(delay);
          fetch();
        } else {
          // getErrorStream can return null, and readStream turns that into an empty body.
          postFailure(respCode, readStream(conn.getErrorStream()), null);
          retryCount = 0;
        }
      }
    } catch (Exception e) {
      handleError(respCode, e);
    }
  }

  private void postSuccess(int statusCode, String responseBody, long metaRespTime) {
    callbackHandler.post(
        () -> dispatchSuccess(statusCode, responseBody, metaRespTime)
    );
  }

  /**
   * On exceptions the retry is immediate, with no delay and no elapsed-time limit, and uses the
   * same Cronet-then-host fallback. The log line runs only after the nested fetch returns, so later
   * attempts log first.
   */
  private void handleError(int statusCode, Exception ex) {
    if (retryCount < 5) {
      postRetry(statusCode, url, useCronet);
      retryCount++;

      if (!useCronet) {
        useMetaHost = true;
      }
      useCronet = false;
      fetch();

      VdoUtils.logInfo("MF", "error: " + ex + "\n" + Log.getStackTraceString(ex));
    } else {
      VdoUtils.logInfo("MF", "error: " + ex + "\n" + Log.getStackTraceString(ex));
      postFailure(statusCode, null, ex);
      retryCount = 0;
    }
  }

  private void postFailure(int statusCode, String respBody, Throwable ex) {
    callbackHandler.post(
        () -> dispatchFailure(statusCode, respBody, ex)
    );
  }

  private void dispatchSuccess(int statusCode, String responseBody, long metaRespTime) {
    synchronized (this) {
      if (callback != null) {
        callback.onSuccess(clientTag, statusCode, responseBody, metaRespTime, url);
      }
    }
  }

  private void postRetry(int statusCode, String url, boolean cronetEnabled) {
    callbackHandler.post(
        () -> dispatchRetry(statusCode, url, cronetEnabled)
    );
  }

  private void dispatchFailure(int statusCode, String respBody, Throwable ex) {
    synchronized (this) {
      if (callback != null) {
        callback.onError(clientTag, statusCode, respBody, ex, url);
      }
    }
  }

  private void dispatchRetry(int statusCode, String url, boolean cronetEnabled) {
    synchronized (this) {
      if (callback != null) {
        callback.onRetry(clientTag, statusCode, url, cronetEnabled);
      }
    }
  }

  /**
   * A missing key clears the stored value instead of keeping the previous one. If errorMsgs is
   * present but not an array, getJSONArray throws and the language step is skipped.
   */
  public void applyConfig(Context context, String responseString) {
    try {
      JSONObject resp = new JSONObject(responseString);
      ErrorMessageProvider errorMessageProvider = ErrorMessageProvider.getOrCreate(context);

      if (resp.has("errorMsgs")) {
        JSONArray errorMessages = resp.getJSONArray("errorMsgs");
        errorMessageProvider.loadMessages(
            context, errorMessages.toString()
        );
      } else {
        errorMessageProvider.clearMessages(context);
      }

      if (resp.has("language")) {
        JSONObject language = resp.getJSONObject("language");
        errorMessageProvider.loadLanguage(
            context, language.toString()
        );
      } else {
        errorMessageProvider.clearLanguage(context);
      }
    } catch (JSONException e) {
      VdoUtils.logInfo("MF", Log.getStackTraceString(e));
    }
  }

  synchronized public void start(String url, Object clientTag, MetaCallback callback) {
    // Looper.myLooper() is the caller's Looper, so start must run on a thread that has one, and
    // all callbacks later arrive on that thread.
    this.callbackHandler = new Handler(Looper.myLooper());
    this.url = url;
    this.clientTag = clientTag;
    this.callback = callback;
    this.workerHandler.post(() -> fetchSafely());
  }

  public interface MetaCallback {
    void onSuccess(Object clientTag, int respCode, String responseBody, long metaRespTime, String metaUrlFinal);

    void onError(Object clientTag, int respCode, String respBody, Throwable exception, String metaUrl);

    void onRetry(Object clientTag, int respCode, String metaUrl, boolean cronetEnabled);
  }

  public MetaFetcher(Context context) {
    this.context = context;
    workerThread = new HandlerThread("MF");
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
  }
}
