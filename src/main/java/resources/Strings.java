package resources;

import com.ralronia.zenplayer.R;

/** The sample app's string resources. */
public final class Strings {
    public static final int feedbackSubmitted = R.string.feedback_submitted;

    private Strings() {
    }
}
