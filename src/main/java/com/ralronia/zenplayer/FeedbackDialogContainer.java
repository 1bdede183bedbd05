/*
 * Hosts a multi-page feedback dialog. Its pages are FeedbackDialogPage fragments, placed in
 * feedback_container through this dialog's child fragment manager, and each is built with this
 * fragment as its listener. The pages drive the flow by calling back: onSatisfied and
 * onNotSatisfied swap in the rate-app or report-problem page, while onRateOnStore and
 * onSubmitProblem end it. Both ending paths build a FeedbackReport, post it through
 * FeedbackPoster, dismiss the dialog and mark feedback as provided through FeedbackUtils. Rating
 * on the store also marks the store rating and opens the store listing.
 */
package com.ralronia.zenplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import reporting.FeedbackPoster;

public class FeedbackDialogContainer extends DialogFragment
        implements FeedbackDialogLauncher.FeedbackDialogListener {

    /**
     * PAGE_RATE_EITHER is the first page, PAGE_RATE_APP follows onSatisfied, and
     * PAGE_REPORT_PROBLEM follows onNotSatisfied. The value is passed to each new page.
     */
    private int currentStep;

    public static FeedbackDialogContainer newInstance() {
        return new FeedbackDialogContainer();
    }

    /**
     * Tries the Play Store app explicitly with the https listing URI first. If no such app exists,
     * a market: URI is offered to any handler, and if that also fails, the error is only printed.
     */
    private void openPlayStore() {
        // possibly redirect to Google Play Store sheet
        final String androidPackageName = "com.android.vending"; // gp package id
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ralronia.zenplayer"));
        i.setPackage(androidPackageName);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Intent i2 = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.ralronia.zenplayer"));
            try {
                startActivity(i2);
            } catch (ActivityNotFoundException anfe) {
                e.printStackTrace();
            }
        }
    }

    private void postFeedback(JSONObject feedback) {
        // A null report, as left by a failed toJson in onSubmitProblem, or a fragment with no
        // context posts nothing; a JSONException from posting is only printed.
        if (feedback != null) {
            Context appContext = getContext();
            if (appContext != null) {
                try {
                    FeedbackPoster.post(appContext, feedback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showInitialStep() {
        // show first feedback step
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        currentStep = FeedbackDialogPage.PAGE_RATE_EITHER;
        FeedbackDialogPage page1 = FeedbackDialogPage.newInstance(this, currentStep);
        transaction.replace(R.id.feedback_container, page1);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onDismiss() {
        // Called by a page; it closes the whole dialog, not just the current page.
        dismiss();
    }

    @Override
    public void onNotSatisfied() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        currentStep = FeedbackDialogPage.PAGE_REPORT_PROBLEM;
        FeedbackDialogPage page = FeedbackDialogPage.newInstance(this, currentStep);
        transaction.replace(R.id.feedback_container, page);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onSatisfied() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        currentStep = FeedbackDialogPage.PAGE_RATE_APP;
        FeedbackDialogPage page = FeedbackDialogPage.newInstance(this, currentStep);
        transaction.replace(R.id.feedback_container, page);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onRateOnStore() {
        Log.d("FeedbackDialogContainer", "To play store!");

        // Posting happens before dismiss and before the flags are set; a JSONException skips only
        // the post, while the dialog still closes and the store still opens.
        FeedbackUtils.FeedbackReport feedbackReport = new FeedbackUtils.FeedbackReport();
        feedbackReport.setRating("good");
        feedbackReport.setStoreRated(true);
        try {
            JSONObject jsonPayload = feedbackReport.toJson();
            postFeedback(jsonPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dismiss();
        // getContext is read after dismiss and null-checked, so the flags are skipped if the
        // fragment has no context by then.
        Context ctx = getContext();
        if (ctx != null) {
            FeedbackUtils.markFeedbackProvided(ctx);
            FeedbackUtils.markRatedOnStore(ctx);
        }

        openPlayStore();
    }

    @Override
    public void onSubmitProblem(String origin, String issue, String details) {
        // An empty or null details text is logged as no message, but the report below still gets
        // the details as passed.
        Log.i("FeedbackDialogContainer", "["
                + origin + ": " + issue + "] : " + (TextUtils.isEmpty(details) ? "no message" : details));

        // The toast is shown before the report is built or posted, so it appears even if building
        // or posting fails.
        Toast.makeText(getActivity(), R.string.feedback_submitted, Toast.LENGTH_SHORT).show();

        FeedbackUtils.FeedbackReport feedbackReport = new FeedbackUtils.FeedbackReport();
        feedbackReport.setRating("bad");

        JSONObject payload = null;
        try {
            // Origins "playback" and "ui" have their own setters; any other origin is filed
            // through setOtherProblem.
            switch (origin) {
                case "playback":
                    feedbackReport.setPlaybackProblem(issue, details);
                    break;
                case "ui":
                    feedbackReport.setUiProblem(issue, details);
                    break;
                default:
                    feedbackReport.setOtherProblem(issue, details);
                    break;
            }

            payload = feedbackReport.toJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dismiss();

        Context ctx = getContext();
        if (ctx != null) {
            FeedbackUtils.markFeedbackProvided(ctx);
        }

        // payload stays null if toJson threw, and postFeedback then sends nothing.
        postFeedback(payload);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("FeedbackDialogContainer", "onCreateView");
        View root = inflater.inflate(R.layout.fragment_feedback_dialog, container, false);
        // Each creation of the view starts over at the first page.
        showInitialStep();
        return root;
    }
}
