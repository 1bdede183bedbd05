/*
 * Turns a numeric playback error code into a user-facing message. errorCode and errorMsg are Java
 * fields; httpStatusCode appears only in toString.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.telemetry.RetryableErrorCodes

data class ErrorDescription (
    @JvmField val errorCode: Int,
    @JvmField val errorMsg: String,
    val httpStatusCode: Int
) {
    /**
     * A when over fixed code lists picks the first matching branch; for example 5110 gives "Error:
     * 5110. Please check your internet connection and tap to retry". Codes 2013 and 2018 share the
     * same text as 2100, 2102 and 2049.
     */
    fun getDisplayErrorMessage(): String {
        // Prefix reused by every listed branch; the else branch does not use it.
        val your =  "Error: $errorCode. "
        return when (errorCode) {
            in listOf(
                1220, 1250, 1253, 2021, 2022, 6155, 6156, 6157, 6161,
                6166, 6172, 6177, 6178, 6181, 6186, 6190, 6196
            ) -> "${your}Phone is not compatible for secure playback. Kindly update your OS, restart the phone and app. If still not corrected, factory reset can be tried if possible."
            in listOf(1201, 1202) -> "${your}Please make sure USB debugging is disabled. In \"Settings > System > Advanced > Developer options > Turn off USB debugging\""
            in listOf(5154) -> "${your}Please reset your network settings and try again. Unable to establish connection."
            in listOf(4101) -> "${your}Invalid video parameters. For assistance, please contact the app developer."
            in listOf(4102) -> "${your}Offline downloaded video not found. Please make sure the video was downloaded successfully and not deleted."
            in listOf(6102) -> "${your}Offline video download is not yet complete or it has failed. Please retry and make sure it is successfully downloaded."
            in listOf(6187) -> "${your}Downloaded video has expired. Kindly download the video again and check."
            in listOf(6197, 6198) -> "${your}DRM error. Please try the video playback after restarting the phone and app."
            in listOf(6101, 6120, 6122) -> "${your}Please try restarting your phone and the mobile app. Then retry the video playback. Error decoding video file."
            in listOf(5160, 5161) -> "${your}Downloaded media files have been accidentally deleted by some other app in your mobile. Please download the video again and do not use cleaner apps."
            in listOf(2100, 2102, 2049) -> "${your}Please go back and retry the playback Or refresh the app."
            in listOf(2013, 2018) -> "${your}Please go back and retry the playback Or refresh the app."
            in listOf(5110, 5114, 5124, 5130) -> "${your}Please check your internet connection and tap to retry"
            in listOf(5113, 5123, 5152) -> "${your}Temporary service error. This should automatically resolve quickly. Please try playback again."
            // Unknown codes get a retry hint only when the code is known to be retryable
            else -> " An error occurred: $errorCode" + if (RetryableErrorCodes.INSTANCE.codes.contains(errorCode)) " Tap to retry" else ""
        }
    }

    /**
     * Compact bracketed form of all three fields, e.g. "[5110, timeout, 0]".
     */
    override fun toString(): String {
        return "[$errorCode, $errorMsg, $httpStatusCode]"
    }
}
