/*
 * Reads and writes string and boolean values in the private "com_ralronia_aegis" preferences file.
 * Writes use apply, so they reach disk asynchronously, while later reads in the same process see
 * them at once.
 */
package com.ralronia.aegis.core.dash;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private static PrefsStore instance;
    private SharedPreferences prefs;

    /**
     * Lazily creates the shared instance from the first context given; any context passed on later
     * calls is ignored.
     */
    public static PrefsStore getInstance(Context context) {
        if(instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public PrefsStore(Context context) {
        this.prefs = context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
    }
}
