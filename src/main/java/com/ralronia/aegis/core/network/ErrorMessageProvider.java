/*
 * Holds error messages keyed by integer code and a layout direction, both parsed from JSON strings
 * that are also saved in PrefsStore. getOrCreate makes one shared instance and fills both from the
 * saved values; later loadMessages or loadLanguage calls with fresh JSON save it and replace the
 * in-memory state, and the clear methods wipe both the saved and in-memory copies. getInstance
 * returns null until getOrCreate has run.
 */
package com.ralronia.aegis.core.network;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ralronia.aegis.core.dash.PrefsStore;
import com.ralronia.aegis.core.dash.VdoUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessageProvider {
    /**
     * Raw map from Integer code to message string; getMessages hands out this live map itself.
     */
    private final Map messages = new HashMap();
    private int layoutDirection = View.LAYOUT_DIRECTION_LTR;
    private static volatile ErrorMessageProvider instance;

    public synchronized static ErrorMessageProvider getInstance(){
        return instance;
    }

    public synchronized static ErrorMessageProvider getOrCreate(Context context){
        if(instance == null){
            instance = new ErrorMessageProvider();
            instance.loadMessages(context, null);
            instance.loadLanguage(context, null);
        }
        return instance;
    }
    public Map getMessages(){
        return messages;
    }

    public int getLayoutDirection(){
        return layoutDirection;
    }

    public void clearMessages(Context context){
        PrefsStore prefs = PrefsStore.getInstance(context);
        prefs.putString("errors_message", "");
        messages.clear();
    }

    public void clearLanguage(Context context){
        PrefsStore prefs = PrefsStore.getInstance(context);
        prefs.putString("language", "");
        layoutDirection = View.LAYOUT_DIRECTION_LTR;
    }
    /**
     * A non-null language is saved even when empty. Null or empty falls back to the saved value.
     * The value is parsed as JSON, and only a "direction" of "rtl" gives RTL. Unparseable JSON
     * gives LTR. If nothing is saved, the current direction is kept.
     */
    public void loadLanguage(Context context, String language){
        PrefsStore prefs = PrefsStore.getInstance(context);
        if(language != null){
            prefs.putString("language", language);
        }
        if(language == null || language.isEmpty()){
            language = prefs.getString("language");
        }
        if(language != null && !language.isEmpty()) {
            String direction = "ltr";
            try {
                JSONObject object = new JSONObject(language);
                direction = object.optString("direction", "ltr");
            }
            catch (JSONException e) {
                VdoUtils.logInfo("ErrorMdgProvider", Log.getStackTraceString(e));
            }
            layoutDirection = "rtl".equals(direction) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        }
    }

    /**
     * Expects a JSON array such as [{"codes":[1,2],"msgDefault":"x"}], which yields {1:"x",
     * 2:"x"}; a code listed twice keeps the message of its last entry, and a missing msgDefault
     * maps to an empty string.
     */
    public void loadMessages(Context context, String messages){
        Map parsed = new HashMap();
        PrefsStore prefs = PrefsStore.getInstance(context);
        if(messages != null){
            prefs.putString("errors_message", messages);
        }
        // A non-null argument is saved even when empty; null or empty then falls back to the saved
        // value, and if that is also empty the current map is left untouched.
        if(messages == null || messages.isEmpty()){
            messages = prefs.getString("errors_message");
        }
        if(messages != null && !messages.isEmpty()){
            try {
                JSONArray entries = new JSONArray(messages);
                for(int i = 0; i < entries.length(); ++i) {
                    JSONObject entry = entries.getJSONObject(i);
                    JSONArray codes = entry.getJSONArray("codes");
                    String message = entry.optString("msgDefault");
                    for(int j = 0; j < codes.length(); ++j) {
                        parsed.put(codes.getInt(j), message);
                    }
                }
            } catch (JSONException e) {
                // A missing codes array or a malformed entry stops parsing, but entries parsed
                // before the failure still replace the map below.
                VdoUtils.logInfo("ErrorMdgProvider", Log.getStackTraceString(e));
            }
            this.messages.clear();
            this.messages.putAll(parsed);
        }
    }

    private ErrorMessageProvider() {
    }
}
