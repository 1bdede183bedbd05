/*
 * Adds the user id to the caller's feedback object and serializes it on the calling thread. It
 * then hands the string to a new thread named after the tag, which posts it as JSON. post returns
 * at once; the outcome is only logged, and a failed send is neither retried nor passed back to the
 * caller.
 */
package reporting;

import android.content.Context;
import android.util.Log;

import com.ralronia.aegis.core.network.VendorServer;
import com.ralronia.zenplayer.FeedbackUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends the sample app's feedback JSON, with the user's id, to the feedback server off the UI thread. */
public final class FeedbackPoster {
    private static final String TAG = "FeedbackPoster";
    static final String FEEDBACK_URL = "https://meta.example/api/feedback";

    private FeedbackPoster() {
    }

    public static void post(Context context, JSONObject feedback) throws JSONException {
        // put changes the caller's JSONObject in place. The body string is built before the thread
        // starts, so edits made to the object afterwards are not sent.
        final String body = feedback.put("userid", FeedbackUtils.getUserId(context)).toString();
        new Thread(() -> send(body), TAG).start();
    }

    private static void send(String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(VendorServer.url(FEEDBACK_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "feedback sent: " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "feedback not sent", e);
        }
    }
}
