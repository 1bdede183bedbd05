/*
 * Holds the SDK's error codes: the retryable list, copied once at class load from
 * RetryableErrorCodes into an Integer array, and a switch that maps Play Integrity status codes
 * onto the SDK's own numbers.
 */
package com.ralronia.aegis.media;

import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;
import com.ralronia.aegis.core.telemetry.RetryableErrorCodes;

/**
 * SDK error codes shared by the player: the retryable ones, and those of Play Integrity failures.
 */
public final class ErrorCodes {
    /**
     * The copy is taken once at class initialization. It contains 1304 and 1318, the codes that
     * the switch below gives for NETWORK_ERROR and CLIENT_TRANSIENT_ERROR.
     */
    public static final Integer[] RETRYABLE_ERROR_CODES =
            (Integer[]) RetryableErrorCodes.INSTANCE.getCodes().toArray(new Integer[0]);

    private ErrorCodes() {
    }

    /**
     * Maps a Play Integrity status code to the SDK's 13xx code; unknown codes give 1270.
     */
    public static int getPlayIntegrityErrorCode(int apiStatusCode) {
        // Each listed status has its own code, and NO_ERROR also maps to one (1301), so a code
        // comes back even for a successful status.
        switch (apiStatusCode) {
            case StandardIntegrityErrorCode.NO_ERROR: return 1301;
            case StandardIntegrityErrorCode.API_NOT_AVAILABLE: return 1302;
            case StandardIntegrityErrorCode.PLAY_STORE_NOT_FOUND: return 1303;
            case StandardIntegrityErrorCode.NETWORK_ERROR: return 1304;
            case StandardIntegrityErrorCode.APP_NOT_INSTALLED: return 1306;
            case StandardIntegrityErrorCode.PLAY_SERVICES_NOT_FOUND: return 1307;
            case StandardIntegrityErrorCode.APP_UID_MISMATCH: return 1308;
            case StandardIntegrityErrorCode.TOO_MANY_REQUESTS: return 1309;
            case StandardIntegrityErrorCode.CANNOT_BIND_TO_SERVICE: return 1310;
            case StandardIntegrityErrorCode.REQUEST_HASH_TOO_LONG: return 1312;
            case StandardIntegrityErrorCode.GOOGLE_SERVER_UNAVAILABLE: return 1313;
            case StandardIntegrityErrorCode.PLAY_STORE_VERSION_OUTDATED: return 1315;
            case StandardIntegrityErrorCode.PLAY_SERVICES_VERSION_OUTDATED: return 1316;
            case StandardIntegrityErrorCode.INTERNAL_ERROR: return 1317;
            case StandardIntegrityErrorCode.CLIENT_TRANSIENT_ERROR: return 1318;
            case StandardIntegrityErrorCode.CLOUD_PROJECT_NUMBER_IS_INVALID: return 1319;
            default: return 1270;
        }
    }
}
