/*
 * Exposes a fixed, ordered array of string resource ids for the reasons a playback problem can be
 * reported, through a single holder instance reachable as REASONS.
 */
package com.ralronia.aegis.core.playback2;

import com.ralronia.aegis.R;

public interface ReportReasons {

    ReportReasons.ReasonHolder REASONS = ReportReasons.ReasonHolder.INSTANCE;

    final class ReasonHolder {
        static final ReportReasons.ReasonHolder INSTANCE = new ReportReasons.ReasonHolder();
        private static final Integer[] reasonIds;

        public final Integer[] getReasonIds() {
            return reasonIds;
        }

        private ReasonHolder() {
        }

        static {
            // Filled once when the holder class initializes; getReasonIds returns this same array,
            // so all callers share it and its order.
            reasonIds = new Integer[]{
                    R.string.vdo_report_does_not_start_playing,
                    R.string.vdo_report_got_an_error_message,
                    R.string.vdo_report_video_frame_dropping,
                    R.string.vdo_report_audio_quality_poor,
                    R.string.vdo_report_audio_video_out_of_sync,
                    R.string.vdo_report_other};
        }
    }
}
