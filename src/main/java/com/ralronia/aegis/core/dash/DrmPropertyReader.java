/*
 * Collects Widevine properties from a MediaDrm into a JSONObject for VdoUtils.getDrmProperties.
 * readDrmProperties opens a MediaDrm for the Widevine UUID, copies each listed string property
 * under its own name, adds a hex string of a digest of the device unique ID bytes, and releases
 * the MediaDrm in the finally block on every exit. A property that can't be read goes to
 * VdoUtils.logInfo, whose body is empty, and is left out, so callers must expect missing keys.
 */
package com.ralronia.aegis.core.dash;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Log;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.C;

abstract class DrmPropertyReader {
  public static String readSecurityLevel(MediaDrm mediaDrm) {
    return mediaDrm.getPropertyString("securityLevel");
  }

  public static JSONObject readDrmProperties() throws UnsupportedSchemeException {
    final MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
    try {
      String[] drmIds = new String[]{
          "description",
          "vendor",
          "version",
          "algorithms",
          "systemId",
          "securityLevel",
          "appId",
          "maxHdcpLevel",
          "",
          "maxNumberOfSessions",
          "numberOfOpenSessions",
          "oemCryptoApiVersion"
      };

      JSONObject drmProperties = new JSONObject();
      for (String id : drmIds) {
        try {
          drmProperties.put(id, mediaDrm.getPropertyString(id));
        } catch (JSONException | IllegalArgumentException | IllegalStateException e) {
          VdoUtils.logInfo("", Log.getStackTraceString(e));
        }
      }

      try {
        // The raw ID bytes are digested before being hex-encoded, and any failure here only drops
        // the deviceUniqueId key.
        String didHex = VdoUtils.toHexString(VdoUtils.computeDigest(mediaDrm.getPropertyByteArray("deviceUniqueId")));
        drmProperties.put("deviceUniqueId", didHex);
      } catch (JSONException | IllegalArgumentException | IllegalStateException | NoSuchAlgorithmException e) {
        VdoUtils.logInfo("", Log.getStackTraceString(e));
      }

      return drmProperties;
    } finally {
      mediaDrm.release();
    }
  }
}
