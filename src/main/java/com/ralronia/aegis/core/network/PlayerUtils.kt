/*
 * Collects helpers for a video player: number and time formatting, resource lookup for settings
 * entries, feedback and about dialogs, and device capability checks for casting and decoding.
 * Feedback flows from showFeedbackDialog through buildFeedbackReport to reportInBackground, which
 * runs sendPlaybackReport on a short-lived HandlerThread. sendPlaybackReport then reads the body
 * with readResponse. getToolkitInfoJson uses findToolkitInfo and loadToolkitInfo to read version
 * fields by reflection from an optional React Native or Flutter BuildConfig class. It returns null
 * when neither class is present. The object holds no shared state apart from what each call
 * creates.
 */
package com.ralronia.aegis.core.network

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AlertDialog
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.widget.AppCompatTextView
import androidx.media3.common.Format
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralronia.aegis.R
import com.ralronia.aegis.core.playback2.ReportReasons
import com.ralronia.aegis.core.telemetry.ProblemReport
import com.ralronia.aegis.core.telemetry.ReportPayload
import com.ralronia.aegis.core.telemetry.TrackingInfo
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

object PlayerUtils {
    enum class SecurityLevel { L1, L3, NOT_SET }

    fun roundToTwoDecimals(value: Double): Double {
        // BigDecimal(Double) takes the exact binary value, so an input like 2.675, stored slightly
        // below, rounds to 2.67, while 1.005001 rounds to 1.01.
        val bigDecimal = BigDecimal(value).setScale(2, RoundingMode.HALF_UP)
        return bigDecimal.toDouble()
    }

    @JvmStatic
    fun findNearestIndex(refArray: FloatArray, value: Float): Int {
        // Seeding with element 0 requires a non-empty array; a strict less-than keeps the first
        // index on ties. Example: [0.5, 1.0, 1.5] with 1.2 gives diffs 0.7, 0.2, 0.3, so index 1.
        var minimumDiff =
            abs(refArray[0] - value)
        var finalIdx = 0
        for (i in refArray.indices) {
            val absoluteDiff =
                abs(refArray[i] - value)
            if (absoluteDiff < minimumDiff) {
                minimumDiff = absoluteDiff
                finalIdx = i
            }
        }
        return finalIdx
    }
    private fun reportInBackground(details: String) {
        // A new thread is started per report and stopped by quitSafely once the posted task ends,
        // so repeated feedback does not leave idle threads.
        val background = HandlerThread("DefaultRH:NetworkThread")

        background.start()

        Handler(background.looper).post {
            try {
                sendPlaybackReport(details)
            } catch (e: IOException) {
                // Only IOException is caught here; the send is fire-and-forget and the caller gets
                // no result.
                Log.e("Utils", "Report not sent $e")
            }
            background.quitSafely()
        }
    }

    private fun sendPlaybackReport(details: String): Boolean {

        val url = URL(VendorServer.url("https://www.video-vendor.example/api/playback/report"))

        val hc = url.openConnection() as HttpURLConnection

        hc.doOutput = true

        hc.requestMethod = "POST"

        hc.setRequestProperty("Content-Type", "application/json")

        // Writing to outputStream already opens the connection, so the later connect() has no
        // further effect.
        val out = OutputStreamWriter(hc.outputStream)

        out.write(details)

        out.flush()

        out.close()

        hc.connect()


        // Reading responseCode waits for the server reply before the body is read.
        val code = hc.responseCode

        val responseMessage = hc.responseMessage

        try {

            // readResponse picks the normal or error stream by status, so non-2xx bodies are
            // logged too.
            val response = readResponse(hc)

            Log.e("Utils", "Response $response")


        } catch (e: IOException) {

            Log.e("Utils", "Response $e")

        }

        return true
    }

    fun formatMinutesSeconds(str: String?): String {
        try {
            // A null or non-numeric input throws and falls through to "00:00".
            var intVal = str!!.toInt()
            // Minutes wrap at 60 and hours are dropped: 3725 seconds gives 62 % 60 = 2 minutes and
            // 5 seconds, so "02:05".
            val mins = intVal / 60 % 60
            val sec = intVal % 60
            return String.format("%02d:%02d", mins, sec)
        } catch (exception: Exception) {
            return "00:00"
        }

    }

    fun getSettingIcon(settingName: String): Int {
        // Each branch tests whether settingName is a substring of the key, not the reverse, so
        // "spe" also maps to speed. Keys are tried in order and the first match wins; "Offline"
        // matches clearOfflineVideos before saveOffline. Unknown names give 0.
        when {
            "captions".contains(settingName) -> {
                return R.drawable.vdo_ic_outline_closed_caption_off_24
            }
            "aboutPlayer".contains(settingName) -> {
                return R.drawable.vdo_ic_about
            }
            "speed".contains(settingName) -> {
                return R.drawable.vdo_ic_video_speed
            }
            "quality".contains(settingName) -> {
                return R.drawable.vdo_ic_outline_high_quality_24
            }
            "chapters".contains(settingName) -> {
                return R.drawable.vdo_ic_chapters
            }
            "clearOfflineVideos".contains(settingName) -> {
                return R.drawable.vdo_ic_outline_delete_forever_24
            }
            "feedback".contains(settingName) -> {
                return R.drawable.vdo_ic_feedabck
            }
            "captionSearch".contains(settingName) -> {
                return R.drawable.vdo_ic_baseline_manage_search_24
            }
            "saveOffline".contains(settingName) -> {
                return R.drawable.vdo_ic_outline_save_offline_24
            }
            else -> return 0
        }

    }

    fun getSettingTitle(settingName: String): Int {
        // Uses the same substring-of-key matching and order as getSettingIcon; unknown names fall
        // back to vdo_nothing.
        when {
            "captions".contains(settingName) -> {
                return R.string.vdo_captions
            }
            "aboutPlayer".contains(settingName) -> {
                return R.string.vdo_about_player
            }
            "speed".contains(settingName) -> {
                return R.string.vdo_video_speed
            }
            "quality".contains(settingName) -> {
                return R.string.vdo_video_quality
            }
            "chapters".contains(settingName) -> {
                return R.string.vdo_chapters
            }
            "clearOfflineVideos".contains(settingName) -> {
                return R.string.vdo_clear_offline_videos
            }
            "feedback".contains(settingName) -> {
                return R.string.vdo_feedback
            }
            "captionSearch".contains(settingName) -> {
                return R.string.vdo_caption_search
            }
            "saveOffline".contains(settingName) -> {
                return R.string.vdo_save_offline
            }
            else -> return R.string.vdo_nothing
        }

    }

    fun showFeedbackDialog(context: Context, mOtp: String, mPlaybackInfo: String): Dialog {
        val linearLayout =
            LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL

        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Margins and the 400 picker height are raw pixels, so their visual size varies with
        // screen density.
        lp.setMargins(50, 0, 50, 0)

        val np = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400)
        np.setMargins(50, 0, 50, 0)

        val picker = NumberPicker(context)
        picker.layoutParams = np
        // Picker values are indices 0..size-1 into reasonIds, and displayedValues shows the
        // resolved string for each index.
        picker.maxValue = ReportReasons.REASONS.reasonIds.size - 1
        picker.minValue = 0
        picker.displayedValues = ReportReasons.REASONS.reasonIds.map { context.getString(it) }.toTypedArray()
        picker.wrapSelectorWheel = true

        // Starts at 0 to match minValue, so submitting without touching the picker reports the
        // first reason.
        var pos = 0
        picker.setOnValueChangedListener { picker, oldVal, newVal -> pos = newVal }

        val input = EditText(context)
        input.layoutParams = lp
        input.setBackgroundResource(R.drawable.vdo_input_box_bg)
        input.textSize = 16f
        input.hint = context.resources.getString(R.string.vdo_enter_your_feedback)
        input.maxLines = 2

        linearLayout.addView(picker)
        linearLayout.addView(input)

        val builder =
            AlertDialog.Builder(context)

        val dialog = builder.setPositiveButton(R.string.vdo_submit) { dialog, _ ->
            val phrase = context.getString(ReportReasons.REASONS.reasonIds[pos])

            val fb = buildFeedbackReport(phrase, input.text.toString(), mOtp, mPlaybackInfo)

            reportInBackground(fb)

            dialog.dismiss()
        }
            .setNegativeButton(R.string.vdo_discard) { dialog, _ ->
                dialog.dismiss()
            }
            .setView(linearLayout)
            .setTitle(R.string.vdo_feedback_about_player)
            .setIcon(R.drawable.vdo_logo_thumb)
            .show()

        return dialog


    }

    val isAppForeground: Boolean
        get() {
            val appProcessInfo =
                RunningAppProcessInfo()
            // getMyMemoryState fills the importance of this process, so the check is true only
            // while it is rated foreground.
            ActivityManager.getMyMemoryState(appProcessInfo)
            return appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

    fun showAboutDialog(context: Context): Dialog {
        val bottomSheetDialog =
            BottomSheetDialog(context, R.style.NoBackgroundDialogTheme)
        bottomSheetDialog.setContentView(R.layout.vdo_about_player_dialog_view)

        val ivClose = bottomSheetDialog.findViewById<ImageView>(R.id.iv_close)
        val version = bottomSheetDialog.findViewById<AppCompatTextView>(R.id.tvVersion)
        ivClose?.setOnClickListener {
            bottomSheetDialog.dismiss()
        }
        version?.text = "1.26.8-bg-zen-1"
        // The sheet container exists only once the dialog is shown, so it is forced to expanded
        // here so the full content appears instead of the peek height.
        bottomSheetDialog.setOnShowListener {
            val bottomSheet =
                bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!
            val behaviour = BottomSheetBehavior.from(bottomSheet)
            behaviour.setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        bottomSheetDialog.show()
        return bottomSheetDialog
    }

    /*
     *  Loads react-native or flutter package if available
     */
    private fun findToolkitInfo(): ToolkitInfo? {
        // React Native is tried first; any failure, such as the class not being present, moves on
        // to Flutter, and null means neither was found.
        return try {
            loadToolkitInfo(ToolkitInfo.Toolkit.REACT_NATIVE)
        } catch (ignored: Exception) {
            try {
                loadToolkitInfo(ToolkitInfo.Toolkit.FLUTTER)

            } catch (ignored2: Exception) {
                null
            }
        }
    }

    private fun isNotTv(context: Context): Boolean {
        val uiModeManager =
            context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val mode = uiModeManager.currentModeType
        return mode != Configuration.UI_MODE_TYPE_TELEVISION
    }

    /*
     * Reflection is used here.
     */
    @Throws(JSONException::class)
    fun getToolkitInfoJson(): JSONObject? {
        // With no toolkit found, null is returned instead of an empty object; otherwise the result
        // has keys name, version and versionCode.
        val toolkitInfo = findToolkitInfo() ?: return null

        return JSONObject()
            .put("name", toolkitInfo.toolkit.key)
            .put("version", toolkitInfo.versionName)
            .put("versionCode", toolkitInfo.versionCode)
    }

    private fun loadToolkitInfo(toolkit: ToolkitInfo.Toolkit): ToolkitInfo {
        // Reads public static fields, hence the null receiver below; a missing class or field, or
        // a wrong type, throws and is handled by findToolkitInfo.
        val buildConfigClass = Class.forName(toolkit.buildConfigClassName)
        val versionNameField = buildConfigClass.getField("VDO_VERSION_NAME")
        val versionCodeField = buildConfigClass.getField("VDO_VERSION_CODE")
        return ToolkitInfo(
            toolkit,
            versionNameField[null] as String,
            versionCodeField[null] as Int
        )
    }

    fun formatTimeMillis(timeMillis: Int): String {
        var str = ""
        // Sub-second parts are truncated. Example: 3725000 ms gives 1 h, 2 min, 5 s, so
        // "01:02:05"; 65000 ms gives "01:05".
        val timeSeconds = timeMillis / 1000
        val hours = timeSeconds / 3600
        val minutes = (timeSeconds - hours * 3600) / 60
        val seconds = (timeSeconds - hours * 3600 - minutes * 60)

        // Hours appear only when non-zero, while minutes always print, as "00:" when zero.
        if (hours > 0) {
            str += "${if (hours.toInt() < 10) "0" else ""}$hours:"
        }
        str += if (minutes > 0) {
            "${if (minutes.toInt() < 10) "0" else ""}$minutes:"
        } else {
            "00:"
        }
        str += "${if (seconds < 10) "0" else ""}$seconds"
        return str

    }

    fun isCastSupported(context: Context): Boolean {
        // Requires a non-TV device and Google Play services reporting SUCCESS.
        val result = isNotTv(context) &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS

        return try {
            // If the shared CastContext cannot be obtained the exception forces false, even when
            // the checks above passed.
            CastContext.getSharedInstance(context)
            result
        } catch (e: Exception) {
            false
        }
    }

    private fun isScreenSizeAtLeast(context: Context, width: Int, height: Int): Boolean {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        // Compares raw pixels of the default display in its current orientation.
        return dm.widthPixels >= width && dm.heightPixels >= height
    }

    fun formatDownloadSize(bitrate: Int, durationMs: Long): String {
        // Bitrate is treated as bits per second, and the duration is truncated to whole seconds,
        // so under one second gives 0 and "-". Example: 800000 × 60 / 8 = 6000000 bytes ≈ 5.72
        // MiB, shown as "6 MB".
        val bytesTotal = (bitrate * (durationMs / 1000) / 8)
        var sizeStr: String
        if (bytesTotal == 0L) {
            sizeStr = "-"
        } else {
            val sizeMb = (bytesTotal / 1048576f)
            // Anything under one MiB shows as "1 MB"; 1000 MiB and above switch to GB with one
            // decimal, e.g. 1200 MiB → "1.2 GB".
            sizeStr = if (sizeMb < 1) {
                String.format("%1\$d MB", 1)
            } else if (sizeMb < 1000) {
                String.format("%1\$.0f MB", sizeMb)
            } else {
                val sizeGb = (sizeMb / 1024)
                String.format("%1\$.1f GB", sizeGb)
            }
        }
        return sizeStr
    }


    fun isFormatSupported(context: Context, format: Format): Boolean {
        // true when no decoder is listed, on any error, or when a decoder can play the format at its size
        return try {
            val mimeType = format.sampleMimeType!!
            // The arguments ask for decoders that are secure and not tunneling, for the format's
            // sample MIME type.
            val decoderInfoList = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, true, false)
            if (decoderInfoList.isEmpty())   return true
            for (decoderInfo in decoderInfoList) {
                if (decoderInfo.isFormatSupported(format)) {
                    val w = format.width
                    val h = format.height
                    val f = format.frameRate
                    // && binds tighter than ||, so landscape or square formats are checked against
                    // the decoder's size and frame-rate limits. Portrait ones are only compared
                    // with the screen size: 1080×1920 needs a display at least 1080 wide and 1920
                    // tall.
                    if (w >= h && decoderInfo.isVideoSizeAndRateSupportedV21(w, h, f.toDouble()) || h > w && isScreenSizeAtLeast(context, w, h))    return true
                }
            }
            false
        } catch (e: Exception) {
            true
        }

    }

    private fun buildFeedbackReport(
        phrase: String,
        message: String,
        otp: String?,
        playbackInfo: String?
    ): String {
        val trackingInfo =
            TrackingInfo(otp, playbackInfo)
        val problemReport =
            ProblemReport(phrase, message)
        val reportHolder = ReportPayload(playbackInfo, trackingInfo, problemReport)
        // The string form of ReportPayload is what sendPlaybackReport posts as the request body.
        return reportHolder.toString()
    }

    fun isMethodOnStack(methodName: String): Boolean {
        val stackTraceElements = Thread.currentThread().stackTrace
        // Looks only at the first 15 frames and skips index 0, the frame of the stack-trace call
        // on common runtimes; a substring match on the method name counts as found.
        val size = stackTraceElements.size.coerceAtMost(15)
        for (i in 1 until size) {
            val frameMethodName = stackTraceElements[i].methodName
            if (frameMethodName.contains(methodName)) {
                return true
            }
        }
        return false
    }

    @Throws(IOException::class)
    private fun readResponse(hc: HttpURLConnection): String {

        val sb = StringBuilder()

        // Any status from 200 to 299 reads the normal stream; other codes read the error stream.
        val ins: InputStream = if (hc.responseCode.toString().startsWith("2"))

            BufferedInputStream(hc.inputStream)
        else
            BufferedInputStream(hc.errorStream)

        // Lines are concatenated without separators, so line breaks in the body are lost.
        BufferedReader(InputStreamReader(ins)).use { br -> var line: String? = br.readLine()
            while (line != null) {
                sb.append(line)
                line = br.readLine()
            }
        }

        ins.close()

        return sb.toString()

    }

    // toolkit version information
    private class ToolkitInfo(val toolkit: Toolkit, val versionName: String, val versionCode: Int) {

        /**
         * key is the value reported as name in getToolkitInfoJson; buildConfigClassName is the
         * class loaded by reflection to read the version fields.
         */
        enum class Toolkit constructor(val key: String, val buildConfigClassName: String) {

            REACT_NATIVE(
                "react-native",
                "com.ralronia.rnbridge.BuildConfig"
            ),

            FLUTTER(
                "flutter",
                "com.ralronia.flutter.vdoplayer.BuildConfig"
            )
        }
    }
}
