/*
 * Shows subtitle search outcomes in one text view. An error makes the view visible with a
 * localized message chosen by error kind, using the control view's context for strings. A result
 * hides the view and hands the cues to the result adapter, so whichever call arrives last decides
 * visibility.
 */
package com.ralronia.aegis.ui.view.internal

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener

class SubtitleSearchCallback(
    private val view: AppCompatTextView,
    private val adapter: SubtitleResultAdapter,
    private val controlView: VdoControlViewBase
) : SubtitleSearchListener {

    override fun onError(e: SubtitleSearchListener.Error?) {
        view.visibility = View.VISIBLE
        // A null or unlisted error still leaves the view visible, but with empty text.
        view.text = when(e) {
            SubtitleSearchListener.Error.CAPTION_NOT_SELECTED ->
                controlView.context.getString(R.string.vdo_caption_not_selected)
            SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE ->
                controlView.context.getString(R.string.vdo_unable_to_parse_caption_file)
            SubtitleSearchListener.Error.INVALID_FILE_URL ->
                controlView.context.getString(R.string.vdo_invalid_file_url)
            SubtitleSearchListener.Error.NETWORK_ERROR ->
                controlView.context.getString(R.string.vdo_network_error)
            else -> ""
        }
    }

    override fun onResult(list: List<SubtitleCue>) {
        view.visibility = View.GONE
        adapter.setResults(list)
    }
}
