package resources;

import com.ralronia.zenplayer.R;

/** The sample app's view ids, as its activities and feedback pages look them up. */
public final class Ids {
    public static final int playerFragment = R.id.player_fragment;
    public static final int versionText = R.id.version_text;
    public static final int feedbackButton = R.id.feedback_button;
    public static final int feedbackContainer = R.id.feedback_container;
    public static final int storeRatedButton = R.id.store_rated_button;
    public static final int openStoreButton = R.id.open_store_button;
    public static final int dismissButton = R.id.dismiss_button;
    public static final int rateLaterButton = R.id.rate_later_button;
    public static final int skipButton = R.id.skip_button;
    public static final int categoryGroup = R.id.category_group;
    public static final int detailsLayout = R.id.details_layout;
    public static final int reasonGroup = R.id.reason_group;
    public static final int descriptionInput = R.id.description_input;
    public static final int submitButton = R.id.submit_button;

    private Ids() {
    }
}
