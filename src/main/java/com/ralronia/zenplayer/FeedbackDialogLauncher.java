/*
 * Shows the feedback dialog through the given fragment manager and declares the callbacks its
 * pages use to report the user's choice. Any dialog already showing under the same tag is removed
 * in the same transaction.
 */
package com.ralronia.zenplayer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FeedbackDialogLauncher {
    private final FragmentManager fragmentManager;

    /**
     * Callbacks for each choice a feedback page offers; FeedbackDialogPage calls these straight
     * from its click handlers.
     */
    public interface FeedbackDialogListener {
        void onNotSatisfied();
        void onSatisfied();
        void onRateOnStore();
        void onSubmitProblem(String category, String subcategory, String description);
        void onDismiss();
    }

    public FeedbackDialogLauncher(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void showFeedbackDialog() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Removing a dialog already found under this tag keeps two feedback dialogs from stacking
        // when this is called twice.
        Fragment previous = fragmentManager.findFragmentByTag("feedback_dialog");
        if (previous != null) {
            transaction.remove(previous);
        }

        transaction.addToBackStack(null);
        FeedbackDialogContainer feedbackDialog = FeedbackDialogContainer.newInstance();
        feedbackDialog.show(transaction, "feedback_dialog");
    }
}
