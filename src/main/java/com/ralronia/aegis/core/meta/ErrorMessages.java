/*
 * Maps integer error codes to short English messages, with texts held at run time able to replace
 * the built-in ones. A static table is filled once when the class loads, and getErrorMessage tries
 * three sources in turn. Any code from 2000 through 2999 yields "permission denied" outright.
 * Otherwise a message held by the ErrorMessageProvider instance, when one exists and contains the
 * code, is returned. Failing that, the table's entry or the fallback "error" is returned. The
 * class is abstract and has only static members, so callers use it without an instance.
 */
package com.ralronia.aegis.core.meta;

import android.util.SparseArray;

import com.ralronia.aegis.core.network.ErrorMessageProvider;

import java.util.Map;

/**
 * map of error codes to error messages
 */
public abstract class ErrorMessages {

  /**
   * Built-in table, filled only by the static block below and read only by getErrorMessage.
   * SparseArray keeps its int keys sorted and finds them by binary search, so lookups need no
   * boxed keys. Several codes share one text, as 1220 and 1222 or 3100 through 3108 do, so a
   * message alone does not identify its code.
   */
  private static final SparseArray errorMessages = new SparseArray();

  static {
    // Code 0 reports success. The entries below are grouped by leading digits: 12xx and 13xx setup
    // and device checks, 3xxx malformed metadata, 4xxx bad input, 5xxx network and source
    // failures, 6xxx playback and secure-session failures.
    errorMessages.put(0, "success");

    errorMessages.put(1201, "internal system error");
    errorMessages.put(1202, "adb debugging enabled");
    errorMessages.put(1203, "media3 not found or version mismatch");

    errorMessages.put(1220, "no supported media delivery format available");
    errorMessages.put(1221, "sdk version incompatible, upgrade required");
    errorMessages.put(1222, "no supported media delivery format available");
    errorMessages.put(1250, "unknown drm error");

    errorMessages.put(1251, "secure playback not supported");
    errorMessages.put(1252, "security level insufficient");

    errorMessages.put(1253, "device not provisioned");
    errorMessages.put(1260, "provision request denied");
    errorMessages.put(1265, "error generating key request, device not provisioned");

    errorMessages.put(1270, "play integrity verification failed");
    errorMessages.put(1271, "play integrity verification failed, play services not available");

    // This block has gaps at 1305, 1311 and 1314; those codes fall through to "error" unless the
    // provider supplies a text.
    errorMessages.put(1301, "play integrity no error");
    errorMessages.put(1302, "play integrity api not available");
    errorMessages.put(1303, "play integrity play store not found");
    errorMessages.put(1304, "play integrity network error");
    errorMessages.put(1306, "play integrity app not installed");
    errorMessages.put(1307, "play integrity play services not found");
    errorMessages.put(1308, "play integrity app uid mismatch");
    errorMessages.put(1309, "play integrity too many requests");
    errorMessages.put(1310, "play integrity cannot bind to service");
    errorMessages.put(1312, "play integrity request hash too long");
    errorMessages.put(1313, "play integrity google server unavailable");
    errorMessages.put(1315, "play integrity play store version outdated");
    errorMessages.put(1316, "play integrity play services version outdated");
    errorMessages.put(1317, "play integrity internal error");
    errorMessages.put(1318, "play integrity client transient error");
    errorMessages.put(1319, "play integrity cloud project number is invalid");

    errorMessages.put(2005, "key request failed, illegal request");

    errorMessages.put(3100, "meta data in bad format");
    errorMessages.put(3101, "meta data in bad format");
    errorMessages.put(3102, "meta data in bad format");
    errorMessages.put(3103, "meta data in bad format");
    errorMessages.put(3104, "meta data in bad format");
    errorMessages.put(3105, "meta data in bad format");
    errorMessages.put(3106, "meta data in bad format");
    errorMessages.put(3107, "meta data in bad format");
    errorMessages.put(3108, "meta data in bad format");

    errorMessages.put(4010, "token or otp null");
    errorMessages.put(4011, "invalid  token or otp");

    errorMessages.put(4015, "playback info null");
    errorMessages.put(4016, "playback info in bad format");
    errorMessages.put(4017, "playback info invalid");

    errorMessages.put(4100, "init params null");
    errorMessages.put(4101, "init params invalid");
    errorMessages.put(4102, "offline media not found");

    errorMessages.put(5110, "network error");
    errorMessages.put(5111, "network unreachable");
    errorMessages.put(5112, "network error, invalid request");
    errorMessages.put(5113, "network error, server error");
    errorMessages.put(5114, "http datasource network error");

    // The meta-fetch codes come in two parallel blocks, 5120–5124 and 5125–5129, with the same
    // failure kinds in the same order. The one exception is 5126, which carries the generic text
    // where 5121 names the unreachable network.
    errorMessages.put(5120, "error getting meta data");
    errorMessages.put(5121, "error getting meta, network unreachable");
    errorMessages.put(5122, "error getting meta, invalid request");
    errorMessages.put(5123, "error getting meta, server error");
    errorMessages.put(5124, "error getting meta, network io error");

    errorMessages.put(5125, "error getting meta data");
    errorMessages.put(5126, "error getting meta data");
    errorMessages.put(5127, "error getting meta, invalid request");
    errorMessages.put(5128, "error getting meta, server error");
    errorMessages.put(5129, "error getting meta, network io error");

    errorMessages.put(5130, "error getting manifest");
    errorMessages.put(5131, "error getting manifest, network unreachable");
    errorMessages.put(5132, "error getting manifest, invalid request");
    errorMessages.put(5133, "error getting manifest, server error");
    errorMessages.put(5134, "error getting manifest, network io error");

    errorMessages.put(5150, "key request failed");
    errorMessages.put(5151, "key request failed, network io error");
    errorMessages.put(5152, "key request failed, server error");
    errorMessages.put(5153, "key request failed");
    errorMessages.put(5154, "key request failed, unable to establish a secure connection.");

    errorMessages.put(5160, "offline source error");
    errorMessages.put(5161, "offline source error, file not found");

    errorMessages.put(6101, "internal error");

    errorMessages.put(6110, "player host not ready");

    // renderer error codes
    errorMessages.put(6120, "renderer error");
    errorMessages.put(6121, "error setting output surface");
    errorMessages.put(6122, "decoder initialization failed");

    // media Parsing
    errorMessages.put(6130, "parser error");

    // open and close session
    errorMessages.put(6151, "error initiating secure playback");
    errorMessages.put(6152, "error initiating secure playback, illegal state error");
    errorMessages.put(6155, "illegal drm state");
    errorMessages.put(6156, "illegal media drm state");
    errorMessages.put(6157, "drm state reset error");
    errorMessages.put(6160, "error opening secure playback session");
    errorMessages.put(6161, "error opening secure playback session, resource busy");
    errorMessages.put(6162, "error opening secure playback session, illegal state");

    // media crypto errors
    errorMessages.put(6163, "media decryption error");

    // key request/response errors
    errorMessages.put(6164, "secure playback denied by server");
    errorMessages.put(6165, "error creating key request for secure playback");
    errorMessages.put(6166, "error creating key request for secure playback, illegal state");

    errorMessages.put(6170, "key response rejected for secure playback");
    errorMessages.put(6171, "key response rejected for secure playback, denied by server");
    errorMessages.put(6172, "key response rejected for secure playback, illegal state");

    //provisioning errors
    errorMessages.put(6175, "error creating provision request");
    errorMessages.put(6176, "error creating provision request, illegal state");
    errorMessages.put(6177, "provision request failed");
    errorMessages.put(6178, "provision request failed, invalid request");
    errorMessages.put(6179, "provision request failed, server error");
    errorMessages.put(6180, "provision response rejected");
    errorMessages.put(6181, "provision response rejected, illegal state error");

    // key restore errors
    errorMessages.put(6185, "error restoring keys");
    errorMessages.put(6186, "error restoring keys, illegal state");

    // offline key expiry
    errorMessages.put(6187, "keys expired");

    // media-drm specific crypto errors
    errorMessages.put(6190, "media crypto error, no key found");
    errorMessages.put(6191, "media crypto error, key expired");
    errorMessages.put(6192, "media crypto error, resource busy");
    errorMessages.put(6193, "media crypto error, insufficient protection");
    errorMessages.put(6194, "media crypto error, session not opened");
    errorMessages.put(6195, "media crypto error, unsupported operation");
    errorMessages.put(6196, "media crypto error, reason unknown");

    // Provisioning failures appear in two blocks, 6177–6181 and 6197–6198, and 6177 and 6197 share
    // one text.
    errorMessages.put(6197, "provision request failed");
    errorMessages.put(6198, "provision request failed, network error");
  }

  /**
   * Worked cases: 2404 returns "permission denied" with no lookup. 5131 returns the provider's
   * text if its map has 5131, else "error getting manifest, network unreachable". 1204 returns
   * "error" unless the provider knows it.
   */
  public static String getErrorMessage(int errorCode) {
    // This range is answered first, so neither the provider nor the table can change the text for
    // a code from 2000 to 2999.
    if (2000 <= errorCode && errorCode < 3000) {
      return "permission denied";
    }

    // messages delivered with the meta response take precedence over the built-in ones
    Map dynamicErrorMessages;
    String errorMsg;
    // A null provider skips straight to the built-in table. errorCode is autoboxed to an Integer
    // for the map, so only Integer keys can match. Because containsKey decides, a provider entry
    // whose value is null is returned as null rather than falling back.
    if (ErrorMessageProvider.getInstance() != null && (dynamicErrorMessages = ErrorMessageProvider.getInstance().getMessages()).containsKey(errorCode)) {
      errorMsg = (String) dynamicErrorMessages.get(errorCode);
    } else {
      // The second argument is what SparseArray returns when the code has no entry in the table.
      errorMsg = (String) errorMessages.get(errorCode, "error");
    }

    return errorMsg;
  }
}
