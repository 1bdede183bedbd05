/*
 * Keeps one process-wide copy of the Widevine property JSON: getInstance creates the single
 * instance with double-checked locking on the volatile field, and getDrmInfo reads the properties
 * through VdoUtils on first use and returns that same object afterwards. If the read throws,
 * nothing is stored, so the next call tries again.
 */
package com.ralronia.aegis.core.dash;

import android.media.UnsupportedSchemeException;

import org.json.JSONObject;

public class DrmInfoCache {
  private static volatile DrmInfoCache instance;

  private JSONObject drmInfo;

  private DrmInfoCache() {}

  public static DrmInfoCache getInstance() {
    if (instance == null) {
      synchronized (DrmInfoCache.class) {
        if (instance == null) {
          instance = new DrmInfoCache();
        }
      }
    }
    return instance;
  }

  public JSONObject getDrmInfo() throws UnsupportedSchemeException {
    if (drmInfo != null) {
      return drmInfo;
    }

    drmInfo = VdoUtils.getDrmProperties();
    return drmInfo;
  }
}
