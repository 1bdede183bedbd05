package resources;

import com.ralronia.zenplayer.R;

/** The sample app's layouts. */
public final class Layouts {
    public static final int activityAbout = R.layout.activity_about;
    public static final int activityPlayer = R.layout.activity_player;
    public static final int feedbackDialogContainer = R.layout.fragment_feedback_dialog;
    public static final int pageRateEither = R.layout.feedback_page_rate_either;
    public static final int pageRateApp = R.layout.feedback_page_rate_app;
    public static final int pageReportProblem = R.layout.feedback_page_report_problem;

    private Layouts() {
    }
}
