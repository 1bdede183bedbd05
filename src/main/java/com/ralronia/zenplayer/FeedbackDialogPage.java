/*
 * Builds one page of the feedback dialog, choosing a layout and wiring its buttons by page type,
 * and sends each button press to the listener given to newInstance. The rate-app page also posts a
 * small JSON report itself through FeedbackPoster when the user picks later. The problem page
 * fills two radio groups at run time from static key-to-label maps. Choosing a category rebuilds
 * the reason list, choosing a reason enables submit, and submit hands the chosen keys and the
 * typed text to the listener. listener and pageType must be set by newInstance before the view is
 * created.
 */
package com.ralronia.zenplayer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import reporting.FeedbackPoster;

public class FeedbackDialogPage extends Fragment {
    /**
     * Page type codes passed to newInstance. createPageView inflates the report-problem layout for
     * any value other than the first two, but binds its form only for PAGE_REPORT_PROBLEM.
     */
    static final int PAGE_RATE_EITHER = 1;
    static final int PAGE_RATE_APP = 2;
    static final int PAGE_REPORT_PROBLEM = 3;

    /**
     * LinkedHashMap keeps insertion order, so buttons appear in the order the static block puts
     * them in; keys become button tags and labels become button text.
     */
    private static final HashMap<String, String> categoryLabels = new LinkedHashMap<>();
    private static final HashMap<String, String> uiReasonLabels = new LinkedHashMap<>();
    private static final HashMap<String, String> playbackReasonLabels = new LinkedHashMap<>();
    private static final HashMap<String, String> otherReasonLabels = new LinkedHashMap<>();
    private int pageType;
    private FeedbackDialogLauncher.FeedbackDialogListener listener;

    static {
        categoryLabels.put("ui", "User interface");
        categoryLabels.put("playback", "Playback");
        categoryLabels.put("other", "Other");

        uiReasonLabels.put("design", "Design");
        uiReasonLabels.put("unresponsive", "Unresponsive");
        uiReasonLabels.put("other", "Other");

        playbackReasonLabels.put("buffering", "Buffering");
        playbackReasonLabels.put("videofreeze", "Video freezes");
        playbackReasonLabels.put("errors", "Frequent playback failures");
        playbackReasonLabels.put("other", "Other");

        otherReasonLabels.put("redirection", "App fails to redirect from browser");
        otherReasonLabels.put("crash", "App crashes");
        otherReasonLabels.put("other", "Other");
    }

    private View createPageView(LayoutInflater inflater, ViewGroup container, int pageType) {
        int layoutId;
        if (pageType == PAGE_RATE_EITHER) {
            layoutId = R.layout.feedback_page_rate_either;
        } else if (pageType == PAGE_RATE_APP) {
            layoutId = R.layout.feedback_page_rate_app;
        } else {
            layoutId = R.layout.feedback_page_report_problem;
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(layoutId, container, false);
        if (pageType == PAGE_RATE_EITHER) {
            bindStoreButtons(v);
        } else if (pageType == PAGE_RATE_APP) {
            bindRatingButtons(v);
        } else if (pageType == PAGE_REPORT_PROBLEM) {
            bindProblemForm(v);
        }
        return v;
    }

    /**
     * Maps a category key to its reason labels; any key other than ui or playback, including
     * other, gets the other-reasons map.
     */
    private HashMap<String, String> reasonsFor(String category) {
        switch (category) {
            case "ui":
                return uiReasonLabels;
            case "playback":
                return playbackReasonLabels;
            default:
                return otherReasonLabels;
        }
    }

    /**
     * Fields are set directly rather than through an arguments Bundle, so they exist only on the
     * instance built here.
     */
    public static FeedbackDialogPage newInstance(FeedbackDialogLauncher.FeedbackDialogListener listener, int pageType) {
        FeedbackDialogPage fragment = new FeedbackDialogPage();
        fragment.listener = listener;
        fragment.pageType = pageType;
        return fragment;
    }

    private void bindRatingButtons(View v) {
        View rateLaterButton = v.findViewById(R.id.rate_later_button);
        View rateNowButton = v.findViewById(R.id.skip_button);

        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("FeedbackDialogPage", "rate later");
                // Picking later records a good rating with storeRated false and posts it.
                // onDismiss still runs if building the JSON fails, because the exception is caught
                // first.
                FeedbackUtils.FeedbackReport report = new FeedbackUtils.FeedbackReport();
                report.setRating("good");
                report.setStoreRated(false);
                try {
                    JSONObject jsonReport = report.toJson();
                    submitReport(jsonReport);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onDismiss();
            }
        });
        // Rating now is left to the listener; this page submits no report.
        rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRateOnStore();
            }
        });
    }

    // view is the page view
    private void bindProblemForm(final View v) {
        final LinearLayout detailsLayout = v.findViewById(R.id.details_layout);
        final RadioGroup categoryGroup = v.findViewById(R.id.category_group);
        final RadioGroup reasonGroup = v.findViewById(R.id.reason_group);
        final EditText description = v.findViewById(R.id.description_input);
        final View submitButton = v.findViewById(R.id.submit_button);

        // This runs before the change listener is attached, so it triggers no reason rebuild.
        categoryGroup.clearCheck();

        // Category IDs start at 100 and reason IDs at 200, keeping the two ranges apart: the three
        // categories get 100 to 102, and each rebuilt reason list starts again at 200.
        int categoryId = 100;

        for(String category : categoryLabels.keySet()) {
            RadioButton categoryButton = new RadioButton(v.getContext());
            categoryButton.setText(categoryLabels.get(category));
            categoryButton.setId(categoryId++);
            categoryButton.setTag(category);
            categoryGroup.addView(categoryButton);
        }

        categoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any category change first disables submit and clears the reason, since the old
                // reason belongs to the previous list; -1 means no category is checked.
                submitButton.setEnabled(false);
                reasonGroup.clearCheck();
                if (checkedId == -1) {
                    detailsLayout.setVisibility(View.GONE);
                    return;
                }
                detailsLayout.setVisibility(View.VISIBLE);
                // The checked button's tag holds the category key. For example, playback yields
                // four reasons: buffering, videofreeze, errors and other.
                View checkedButton = categoryGroup.findViewById(checkedId);
                HashMap<String, String> reasons = reasonsFor((String)checkedButton.getTag());
                // Old reason buttons are removed before new ones are added, so the reused IDs from
                // 200 up don't clash.
                reasonGroup.removeAllViews();

                int reasonId = 200;
                for(String reason : reasons.keySet()) {
                    RadioButton reasonButton = new RadioButton(group.getContext());
                    reasonButton.setText(reasons.get(reason));
                    reasonButton.setId(reasonId++);
                    reasonButton.setTag(reason);
                    reasonGroup.addView(reasonButton);
                }
            }
        });

        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Submit is enabled only while a reason is checked; the category handler's
                // clearCheck reports -1 here and so disables it.
                submitButton.setEnabled(checkedId != -1);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String category, reason;

                {
                    // Both lookups assume a checked button. Submit is enabled only once a reason
                    // is checked, and reason buttons exist only after a category is chosen.
                    View categoryButton = categoryGroup.findViewById(categoryGroup.getCheckedRadioButtonId());
                    category = (String)categoryButton.getTag();
                }

                {
                    View reasonButton = reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId());
                    reason = (String)reasonButton.getTag();
                }
                Editable descriptionText = description.getText();
                // Passes keys, not labels (for example playback and buffering), plus the typed
                // text, or null if the field has none.
                listener.onSubmitProblem(category, reason, descriptionText != null ?
                        descriptionText.toString() : null);
            }
        });
    }

    private void bindStoreButtons(View v) {
        final View notSatisfiedButton = v.findViewById(R.id.store_rated_button);
        final View satisfiedButton = v.findViewById(R.id.open_store_button);
        final View closeButton = v.findViewById(R.id.dismiss_button);

        // Each store button only forwards to the listener; this page keeps no state and posts
        // nothing here.
        notSatisfiedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNotSatisfied();
            }
        });

        satisfiedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSatisfied();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismiss();
            }
        });
    }

    /**
     * Posting is skipped when the report is null or the fragment has no context, as happens once
     * it is detached; a JSONException from posting is printed and dropped.
     */
    private void submitReport(JSONObject report) {
        if (report != null) {
            Context c = getContext();
            if (c != null) {
                try {
                    FeedbackPoster.post(c, report);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("FeedbackDialogPage", "onCreateView");
        // pageType picks both the layout and the bindings every time the view is created.
        return createPageView(inflater, container, pageType);
    }
}
