/*
 * Queues JSON uploads onto one dedicated HandlerThread, so callers on any thread never wait on the
 * network. sendEvent and sendEventWithCallback parse the URL on the caller's thread and wrap it
 * with the payload and an optional callback in a PendingRequest. They post it as message 2 or 1,
 * and handleMessage then runs postJson or putJson one request at a time on the network thread. A
 * PUT with a callback reads the response body, takes its "session" string and hands it to the
 * callback, or hands it null when sending, reading or parsing fails. close ends the thread's
 * looper.
 */
package com.ralronia.aegis.core.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends http requests on a handler thread.
 */
class AsyncHttpHandler implements Transport, Handler.Callback {

    /**
     * Bound to networkThread's looper with this object as its callback, so queued requests are
     * handled one at a time in the order they were posted.
     */
    private final Handler handler;
    private final HandlerThread networkThread;

    /**
     * Carries one request as Message.obj from the posting thread to the network thread; callback
     * stays null for plain POST events.
     */
    private static class PendingRequest {
        URL url;
        String payload;
        RequestFactory.StringCallback callback;

        PendingRequest(URL url, String payload, RequestFactory.StringCallback callback) {
            this.url = url;
            this.payload = payload;
            this.callback = callback;
        }
    }

    /**
     * The thread is started before getLooper is called because a HandlerThread has no looper until
     * it runs; each instance owns one such thread until close.
     */
    AsyncHttpHandler() {
        networkThread = new HandlerThread("DefaultRH:NetworkThread");
        networkThread.start();
        handler = new Handler(networkThread.getLooper(), this);
    }

    /**
     * Runs on every connection after the method and content type are set and before the body is
     * written, so an override can add headers or timeouts; it does nothing here.
     */
    protected void configureConnection(HttpURLConnection connection) {
    }

    private String extractSession(String response) throws JSONException {
        JSONObject responseJson = new JSONObject(response);
        return responseJson.getString("session");
    }

    /**
     * Picks the body stream by status class: a code whose decimal text starts with 2 (200 to 299)
     * reads getInputStream, and every other code reads getErrorStream. Lines are joined with their
     * line breaks dropped, so a body of "a\nb" comes back as "ab".
     */
    private String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedInputStream in;
        int responseCode = connection.getResponseCode();
        String responseStatus = "" + responseCode;
        if (responseStatus.startsWith("2")) {
            in = new BufferedInputStream(connection.getInputStream());
        } else {
            in = new BufferedInputStream(connection.getErrorStream());
        }
        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    /**
     * Keeps callback failures off the network thread: any exception from onResult is logged and
     * swallowed, so later queued requests still run.
     */
    @WorkerThread
    private void invokeCallback(String session, RequestFactory.StringCallback callback) {
        try {
            callback.onResult(session);
        } catch (Exception e) {
            DeviceInfo.logError("DefaultRH", "init callback failure " + Log.getStackTraceString(e));
        }
    }

    // threading: this method can be called on any thread
    @Override
    public void sendEvent(String baseUrlPlus, String payload) throws MalformedURLException {
        // Parsing here makes a malformed URL throw to the caller at once instead of failing later
        // on the network thread.
        URL url = new URL(baseUrlPlus);
        PendingRequest pendingRequest = new PendingRequest(url, payload, null);
        // Message code 2 routes the request to postJson in handleMessage, with no callback
        // attached.
        handler.obtainMessage(2, pendingRequest).sendToTarget();
    }

    @Override
    public void sendEventWithCallback(String baseUrlPlus, String payload, RequestFactory.StringCallback callback) throws MalformedURLException {
        URL url = new URL(baseUrlPlus);
        PendingRequest pendingRequest = new PendingRequest(url, payload, callback);
        // Message code 1 routes the request to putJson, which reports the session to the callback.
        handler.obtainMessage(1, pendingRequest).sendToTarget();
    }

    @Override
    public void close() {
        // quitSafely lets messages that are already due finish but drops later ones; after this,
        // posting to the handler no longer delivers anything.
        networkThread.quitSafely();
    }

    @WorkerThread
    private void postJson(URL url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        this.configureConnection(connection);

        // Writing through getOutputStream opens the connection and sends the body; getResponseCode
        // below then waits for the server's reply.
        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
        wr.write(json);
        wr.flush();
        wr.close();

        connection.connect();

        int responseCode = connection.getResponseCode();
        DeviceInfo.logDebug("DefaultRH", "post response code = " + responseCode);
        DeviceInfo.logDebug("DefaultRH", "response msg = " + responseCode + " " + connection.getResponseMessage());
        DeviceInfo.logDebug("DefaultRH", "response content type = " + connection.getContentType());

        // A read failure here is only logged, because no caller is waiting for a POST's body.
        try {
            String result = readResponse(connection);
            DeviceInfo.logDebug("DefaultRH", "response = " + result);
        } catch (IOException e) {
            DeviceInfo.logError("DefaultRH", Log.getStackTraceString(e));
        }
    }

    @WorkerThread
    private void putJson(URL url, String json, RequestFactory.StringCallback callback) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-Type", "application/json");
        this.configureConnection(connection);

        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
        wr.write(json);
        wr.flush();
        wr.close();

        connection.connect();

        int responseCode = connection.getResponseCode();
        DeviceInfo.logDebug("DefaultRH", "put response code = " + responseCode);

        // The body is read only when a callback wants the session; without one, only the status
        // code is fetched.
        if (callback != null) {
            DeviceInfo.logDebug("DefaultRH", "response msg = " + responseCode + " " + connection.getResponseMessage());
            DeviceInfo.logDebug("DefaultRH", "response content type = " + connection.getContentType());
            String result;
            try {
                result = readResponse(connection);
                DeviceInfo.logDebug("DefaultRH", "response = " + result);
                // extractSession throws JSONException when the body is not a JSON object or has no
                // "session" string, as with an HTML error page, and the catch below then reports
                // null.
                String session = extractSession(result);
                invokeCallback(session, callback);
            } catch (IOException | JSONException e) {
                // report a null session when the response can't be read
                DeviceInfo.logError("DefaultRH", Log.getStackTraceString(e));
                invokeCallback(null, callback);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // An IOException while sending is logged, and a PUT's callback then gets a null session.
        switch (msg.what) {
            case 1:
                // An IOException from opening or writing the connection escapes putJson, so this
                // catch is where the callback still gets its null result in that case.
                PendingRequest putRequest = (PendingRequest) msg.obj;
                try {
                    putJson(putRequest.url, putRequest.payload, putRequest.callback);
                } catch (IOException e) {
                    DeviceInfo.logError("DefaultRH", "put err: " + Log.getStackTraceString(e));
                    if (putRequest.callback != null) {
                        invokeCallback(null, putRequest.callback);
                    }
                }
                return true;
            case 2:
                // POST failures are only logged; nothing is reported back to the sender.
                PendingRequest postRequest = (PendingRequest) msg.obj;
                try {
                    postJson(postRequest.url, postRequest.payload);
                } catch (IOException e) {
                    DeviceInfo.logError("DefaultRH", "patch err: " + Log.getStackTraceString(e));
                }
                return true;
            // Returning false for any other what value lets the Handler fall back to its own
            // handleMessage.
            default:
                return false;
        }
    }
}
