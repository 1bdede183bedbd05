/*
 * Gathers the feedback feature's helpers: flags and times kept in one private SharedPreferences
 * file, a lasting random user ID, a JSON report builder with device details, a network lookup that
 * reads a Base64 JSON reply, and string helpers for player state and referral text. All preference
 * helpers use the file zenplayer_feedback, so prompt time, store and feedback flags, first play
 * time and user ID live together. FeedbackReport is filled through its setters and turned into
 * JSON by toJson, which FeedbackDialogPage posts.
 */
package com.ralronia.zenplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.media3.common.Player;

import com.ralronia.aegis.core.network.VendorServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedbackUtils {
    /**
     * The flag key includes the app version string, so feedback given under one key reads as not
     * given once that string changes; markFeedbackProvided writes the same key.
     */
    public static boolean hasProvidedFeedback(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zenplayer_feedback", Context.MODE_PRIVATE);
        return prefs.getBoolean("feedback_provided_" + "1.3.13", false);
    }

    /**
     * Sends a GET to the address returned by VendorServer.url. Any status other than 200 becomes
     * an IOException carrying the code; otherwise the body is Base64-decoded and its id field
     * returned, and getString throws JSONException if id is missing.
     */
    static String fetchMetaId(String objectId) throws IOException, JSONException {
        final String src = "https://meta.example/getData/meta/?p=m&o=" + objectId;

        HttpURLConnection connection = (HttpURLConnection) (new URL(VendorServer.url(src)).openConnection());

        connection.setRequestMethod("GET");
        int responseCode = connection.getResponseCode();
        Log.i("Utils", "resp code " + responseCode);
        if (responseCode != 200) {
            Log.e("Utils", "error status: " + responseCode);
            throw new IOException(String.valueOf(responseCode));
        }

        String response = readStream(connection.getInputStream());
        String decodedResponse = new String(Base64.decode(response, Base64.DEFAULT));

        JSONObject jsonResponse = new JSONObject(decodedResponse);

        return jsonResponse.getString("id");
    }

    /**
     * On the first call this stores the current time and returns it; every later call returns that
     * stored first value.
     */
    public static long getFirstPlayTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zenplayer_feedback", Context.MODE_PRIVATE);
        long firstPlayTime;
        if(prefs.contains("feedback_first_play")) {
            firstPlayTime = prefs.getLong("feedback_first_play", 0L);
        } else {
            firstPlayTime = System.currentTimeMillis();
            prefs.edit()
                .putLong("feedback_first_play", firstPlayTime)
                .apply();
        }
        return firstPlayTime;
    }

    /**
     * A random UUID without its four hyphens has 32 hex digits, the length getUserId checks for.
     */
    private static String randomHexId() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().replace("-", "");
    }

    /**
     * Takes the first supported ABI on newer API levels and the older single-ABI field otherwise.
     * An exception or a null result gives NULLSTR, so the device info always holds a string.
     */
    private static String getCpuAbi() {
        String abi = null;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                abi = Build.SUPPORTED_ABIS[0];
            } else {
                abi = Build.CPU_ABI;
            }
        } catch (Exception e) {
            // fall through to the "NULLSTR" placeholder
        }
        if (abi == null) abi = "NULLSTR";
        return abi;
    }

    /**
     * A missing stored ID, or one of any length other than 32, is replaced with a new one and
     * saved, so callers see the same ID across runs. A null context throws at once.
     */
    public static String getUserId(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        SharedPreferences prefs = context.getSharedPreferences("zenplayer_feedback", Context.MODE_PRIVATE);
        String existingId = prefs.getString("feedback_userid", null);
        if(existingId == null || existingId.length() != 32) {
            existingId = randomHexId();
            prefs.edit()
                .putString("feedback_userid", existingId)
                .apply();
        }
        return existingId;
    }

    /**
     * For example, a.b gives true and a.b.c gives false. Since split drops trailing empty strings,
     * a. gives one token and returns false, while .b gives two and returns true.
     */
    public static boolean isDottedPair(String s) {
        if (s == null) return false;
        String[] tokens = s.split("\\.");
        return (tokens.length == 2);
    }
    /**
     * 0 means no prompt time has been saved yet.
     */
    public static long getLastPromptTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zenplayer_feedback", Context.MODE_PRIVATE);
        return prefs.getLong("feedback_last_prompt", 0L);
    }

    /**
     * Holds a rating, a store flag and at most one problem; each problem setter replaces any
     * earlier problem.
     */
    static class FeedbackReport {
        private String rating;
        private boolean storeRated = false;

        private JSONObject problem;

        private static JSONObject buildDeviceInfo() throws JSONException {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("apilevel", Build.VERSION.SDK_INT);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("abi", getCpuAbi());
            return deviceInfo;
        }

        /**
         * Adds the version strings and freshly read device info on each call. JSONObject.put with
         * a null value removes the key, so an unset rating or problem is left out.
         */
        JSONObject toJson() throws JSONException {
            JSONObject attrmap = new JSONObject();
            attrmap.put("zenver", "1.3.13");
            attrmap.put("aegisver", "1.26.8-bg-zen-1");
            attrmap.put("devinfo", buildDeviceInfo());
            attrmap.put("rating", rating);
            attrmap.put("store", storeRated);
            attrmap.put("problem", problem);
            return attrmap;
        }

        void setRating(String rating) {
            this.rating = rating;
        }

        void setOtherProblem(String subcategory, String desc) throws JSONException {
            this.problem = new JSONObject()
                .put("category", "other")
                .put("subcategory", subcategory)
                .put("description", desc);
        }

        void setPlaybackProblem(String subcategory, String desc) throws JSONException {
            this.problem = new JSONObject()
                .put("category", "playback")
                .put("subcategory", subcategory)
                .put("description", desc);
        }

        void setUiProblem(String subcategory, String desc) throws JSONException {
            this.problem = new JSONObject()
                .put("category", "ui")
                .put("subcategory", subcategory)
                .put("description", desc);
        }


        void setStoreRated(boolean storeRated) {
            this.storeRated = storeRated;
        }
    }

    /**
     * readLine strips line breaks, so a Base64 body split over several lines comes back as one
     * string.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuffer response = new StringBuffer();
        while ((line = in.readLine()) != null) {
            response.append(line);
        }
        in.close();
        return response.toString();
    }

    /**
     * Stores the current time, which getLastPromptTime then returns.
     */
    public static void saveLastPromptTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zenplayer_feedback", Context.MODE_PRIVATE);
        prefs.edit()
            .putLong("feedback_last_prompt", System.currentTimeMillis())
            .apply();
    }

    public static void markFeedbackProvided(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zenplayer_feedback", Context.MODE_PRIVATE);
        prefs.edit()
            .putBoolean("feedback_provided_" + "1.3.13", true)
            .apply();
    }

    public static boolean hasRatedOnStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zenplayer_feedback", Context.MODE_PRIVATE);
        return prefs.getBoolean("feedback_positive_store", false);
    }

    public static void markRatedOnStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zenplayer_feedback", Context.MODE_PRIVATE);
        prefs.edit()
            .putBoolean("feedback_positive_store", true)
            .apply();
    }

    /**
     * Produces, for example, playWhenReady true, BUFFERING; any unknown state code prints
     * STATE_UNKNOWN.
     */
    public static String describePlayerState(boolean playWhenReady, int playbackState) {
        String playbackStateStr;
        switch (playbackState) {
            case Player.STATE_IDLE: {
                playbackStateStr = "IDLE";
                break;
            }
            case Player.STATE_BUFFERING: {
                playbackStateStr = "BUFFERING";
                break;
            }
            case Player.STATE_READY: {
                playbackStateStr = "READY";
                break;
            }
            case Player.STATE_ENDED: {
                playbackStateStr = "ENDED";
                break;
            }
            default: {
                playbackStateStr = "STATE_UNKNOWN";
                break;
            }
        }
        return "playWhenReady " + (playWhenReady ? "true": "false") + ", " + playbackStateStr;
    }

    /**
     * Decodes the whole string, then splits on commas, so an encoded comma inside a token also
     * splits it. Fewer than three tokens gives an empty array, and tokens after the third are
     * ignored. For example, a,b,c returns a, c, b.
     */
    public static String[] parseReferral(String encodedQueryStr) {
        String queryStr = Uri.decode(encodedQueryStr);
        String[] tokens = queryStr.split(",");
        final int expected = 3;
        if (tokens.length < expected) {
            Log.d("Utils", "invalid referral");
            return new String[] {};
        }

        // The whole string was decoded once above. The source is decoded a second time, and the
        // other two tokens only once.
        String source = tokens[0], playbackInfo = tokens[1], otp = tokens[2];

        // return [source, otp, playbackInfo]
        return new String[] {Uri.decode(source), otp, playbackInfo};

    }
}
