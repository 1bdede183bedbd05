/*
 * Keeps the playback speed, quality and caption language in the private
 * "com_ralronia_aegis_session" preferences file. Each method opens the file by name from the
 * context it is given, so the singleton stores no context. Writes use apply. When nothing has been
 * saved, the reads return speed 1f, quality 0 and caption null.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;

/**
 * Playback choices are persisted in their own preferences file, separate from
 * "com_ralronia_aegis", so they survive app restarts.
 */
public class SessionPrefs {

    private static SessionPrefs instance;

    /**
     * @return Store singleton instance
     */
    public static synchronized SessionPrefs getInstance() {
        // Lazy creation runs under the class lock because the method is static synchronized, so
        // concurrent first calls share one instance.
        if (instance == null) {
            instance = new SessionPrefs();
        }
        return instance;
    }

    public String getCaption(Context context) {
        return context.getSharedPreferences("com_ralronia_aegis_session", Context.MODE_PRIVATE).getString("caption", null);
    }

    public void saveSpeed(Context context, float speed) {
        context.getSharedPreferences("com_ralronia_aegis_session", Context.MODE_PRIVATE).edit().putFloat("speed", speed).apply();
    }

    public void saveQuality(Context context, int quality) {
        context.getSharedPreferences("com_ralronia_aegis_session", Context.MODE_PRIVATE).edit().putInt("quality", quality).apply();
    }

    public void saveCaption(Context context, String lang) {
        context.getSharedPreferences("com_ralronia_aegis_session", Context.MODE_PRIVATE).edit().putString("caption", lang).apply();
    }

    public float getSpeed(Context context) {
        return context.getSharedPreferences("com_ralronia_aegis_session", Context.MODE_PRIVATE).getFloat("speed", 1f);
    }

    public int getQuality(Context context) {
        return context.getSharedPreferences("com_ralronia_aegis_session", Context.MODE_PRIVATE).getInt("quality", 0);
    }
}
