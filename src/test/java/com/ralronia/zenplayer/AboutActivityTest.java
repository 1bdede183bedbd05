/*
 * Drives the about screen under Robolectric: after creation it checks the shown version text, then
 * opens the feedback dialog and steps through its inner pages, which live in the dialog's child
 * fragment manager.
 */
package com.ralronia.zenplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndWalksTheFeedbackPages() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("v1.3.13", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());

        activity.findViewById(R.id.feedback_button).performClick();
        // Idling the main looper runs the work the click posted, such as pending fragment
        // transactions, before the dialog is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        FeedbackDialogContainer dialog = (FeedbackDialogContainer) activity.getSupportFragmentManager()
                .findFragmentByTag("feedback_dialog");
        assertNotNull(dialog);
        // page 1 asks whether the user is satisfied; "No" moves to the problem form (page 3)
        page(dialog).requireView().findViewById(R.id.store_rated_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup categories = page(dialog).requireView().findViewById(R.id.category_group);
        assertEquals(3, categories.getChildCount());
    }

    /**
     * Looks up whichever page is in the dialog's container at the time of the call, so after a
     * page change it returns the new page rather than the one seen earlier.
     */
    private static Fragment page(FeedbackDialogContainer dialog) {
        return dialog.getChildFragmentManager().findFragmentById(R.id.feedback_container);
    }
}
