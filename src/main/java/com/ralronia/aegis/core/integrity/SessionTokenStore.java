package com.ralronia.aegis.core.integrity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the session token in memory for the lifetime of the app process.
 */
public class SessionTokenStore {

    private static SessionTokenStore instance;
    /**
     * The token is static, kept only in memory, shared by every instance, and lost when the
     * process ends.
     */
    private static String token;

    /**
     * Clears the stored session token
     */
    public void clearToken() {
        token = null;
    }

    /**
     * Removes the token stored in shared preferences, if any
     */
    public void clearStoredToken(Context context) {
        // This touches only the "sn_rvk" preference. The in-memory token is unaffected, and
        // clearToken never touches preferences.
        final SharedPreferences prefs = context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
        if (prefs.contains("sn_rvk")) {
            prefs.edit().remove("sn_rvk").apply();
        }
    }

    /**
     * Store the token
     *
     * @param token token to store
     */
    public void setToken(String token) {
        SessionTokenStore.token = token;
    }

    /**
     * Returns the stored token
     *
     * @return stored token or null if not set
     */
    public String getToken() {
        return token;
    }

    /**
     * Singleton method
     *
     * @return SessionTokenStore singleton instance
     */
    public static synchronized SessionTokenStore getInstance() {
        if (instance == null) {
            instance = new SessionTokenStore();
        }
        return instance;
    }
}
