/*
 * Runs the player screen end to end under Robolectric against the local vendor stub server. Each
 * test gets otp and playback-info pairs from the server, hands them to the activity in one of the
 * intent forms it accepts, and drives the main looper until PlayerHarness has recorded the
 * player's events. It then checks dialogs, toasts, started activities and finishing. The server
 * lives for the whole class, while each test installs providers and the video decoder before it
 * and releases the process-wide engine after it, so that tests do not share playback state.
 */
package com.ralronia.zenplayer;

import static com.ralronia.testing.PlayerHarness.idle;
import static com.ralronia.testing.PlayerHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralronia.testing.PlayerHarness;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vendorstub.VendorStubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Shared by all tests of the class; it is started once in startServer, which also points the
     * SDK's server setting at it, and stopped once in stopServer.
     */
    private static VendorStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = VendorStubServer.startForSdk();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void host() throws Exception {
        // Repeated before every test because Robolectric gives each test a fresh application.
        HostSetup.installProviders();
        HostSetup.registerVideoDecoder();
    }

    @After
    public void releaseEngine() {
        // the process-wide engine would otherwise outlive this test's clock
        com.ralronia.aegis.core.playback.VdoSdkCore.release(RuntimeEnvironment.getApplication());
    }

    /** Starts the player screen as Android does, with its video surface. */
    private static PlayerActivity start(Intent intent) {
        // setClass makes an implicit view intent explicit so that Robolectric builds this activity
        // from it, while the action, data and extras stay as given.
        intent.setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // The surfaces are created only after setup() has taken the activity through create, start
        // and resume and its window's views have been built.
        HostSetup.createSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    private static AlertDialog dialog() {
        // Returns the dialog shown last by any code, so each check reads whichever dialog appeared
        // most recently; the unchecked cast throws ClassCastException if that dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void dataUriPlaysToTheEndThenFeedbackLeadsToAbout() throws Exception {
        // first played three weeks ago: the feedback prompt is due
        RuntimeEnvironment.getApplication().getSharedPreferences("zenplayer_feedback", Context.MODE_PRIVATE).edit()
                .putLong("feedback_first_play", System.currentTimeMillis() - 21L * 24 * 3600 * 1000).commit();
        // issueOtp returns {otp, playbackInfo}; the view URI below carries both as path segments,
        // with the otp first.
        String[] issued = server.issueOtp("sample-clip");
        PlayerActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.example/" + issued[0] + "/" + issued[1])));
        PlayerHarness app = new PlayerHarness(activity).listenToPlayerView();
        // Play is clicked only after the loaded event has been recorded, and the test then waits
        // again until the clip ends.
        idleUntil(() -> app.has("loaded"));
        activity.findViewById(com.ralronia.aegis.R.id.vdo_play_pause).performClick();
        idleUntil(() -> app.has("ended"));
        // If the clip did not end, the failure message prints every recorded event to show how far
        // playback got.
        assertTrue(app.events.toString(), app.has("ended"));

        AlertDialog prompt = dialog();
        assertEquals("Submit feedback", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the work the click posted has run before the next started activity is read
        // and the finishing flag is checked.
        idle(100);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getBooleanExtra("request_feedback", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pipButtonPutsThePlayerInPictureInPicture() throws Exception {
        // Runs before start so that the activity's manifest entry already allows
        // picture-in-picture when the activity is created; the assertion below checks that this
        // took effect.
        HostSetup.declarePictureInPicture();
        String[] issued = server.issueOtp("sample-clip");
        PlayerActivity activity = start(new Intent().putExtra("otp", issued[0]).putExtra("pi", issued[1]));
        // Android refuses the mode to an activity whose manifest entry does not allow it
        assertTrue(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).supportsPictureInPicture());
        PlayerHarness app = new PlayerHarness(activity).listenToPlayerView();
        idleUntil(() -> app.has("loaded"));
        activity.findViewById(com.ralronia.aegis.R.id.vdo_pip).performClick();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void everyWayOfGivingTheParametersLoadsTheVideo() throws Exception {
        // Each pass issues a fresh otp and builds a new activity, so the four intent forms are
        // checked independently, and each failure message names its form.
        for (String way : new String[]{"referrer", "extras", "sdkExtras", "otpOnly"}) {
            String[] issued = server.issueOtp("sample-clip");
            Intent intent = new Intent();
            switch (way) {
                case "referrer":
                    // The referrer is comma separated and puts the playback info before the otp,
                    // the reverse of the order used by the extras forms.
                    intent.putExtra("market_referrer", "site.example," + issued[1] + "," + issued[0]);
                    break;
                case "extras":
                    intent.putExtra("otp", issued[0]).putExtra("pi", issued[1]);
                    break;
                case "sdkExtras":
                    intent.putExtra("com.ralronia.aegis.otp", issued[0]).putExtra("com.ralronia.aegis.pi", issued[1]);
                    break;
                default:
                    // the video id is looked up on the server for the otp
                    intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://player.example/" + issued[0]));
            }
            PlayerHarness app = new PlayerHarness(start(intent)).listenToPlayerView();
            // Waiting for either outcome lets a failed load end the wait at once, after which the
            // assertion reports the recorded events.
            idleUntil(() -> app.has("loaded") || app.has("loadError"));
            assertTrue(way + " " + app.events, app.has("loaded"));
            // Every form names the same clip, so the title taken from the server's meta must be
            // the same each time.
            assertEquals(way, "Sample clip", app.player.getCurrentMedia().title);
            // Finishing the activity and releasing the engine close each pass the way
            // releaseEngine closes a test, so the next pass starts without the previous player.
            app.activity.finish();
            com.ralronia.aegis.core.playback.VdoSdkCore.release(app.activity);
        }
    }

    @Test
    public void errorsShowTheirDialogAndOkClosesTheApp() throws Exception {
        // An intent with no parameters produces the no-parameters dialog straight after setup,
        // with no idling.
        PlayerActivity activity = start(new Intent());
        AlertDialog dialog = dialog();
        assertEquals("No valid parameters received for starting playback. Please check the referral link or try again.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());

        // a token (two dotted parts) builds token init params; HLS is not offered for tokens and
        // DASH needs Widevine, so the load ends with the app's text for 1220
        activity = start(new Intent().putExtra("otp", "header.payload").putExtra("pi", "sample-clip"));
        // message() reads the newest dialog, so while the earlier no-parameters dialog is still
        // the latest, the wait keeps going until the new one with 1220 appears.
        idleUntil(() -> message(dialog()).contains("1220"));
        assertEquals("Video not prepared for mobile. Please contact your content provider.\n\nError code: 1220", message(dialog()));

        // an unknown video: the stock text of the meta error
        String[] issued = server.issueOtp("no-such-video");
        activity = start(new Intent().putExtra("otp", issued[0]).putExtra("pi", issued[1]));
        // The latest dialog is tested for null before its message is read; only the ending with
        // the code is checked, because the text before it is the meta error's stock text.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && message(dialog()).contains("5135"));
        assertTrue(message(dialog()), message(dialog()).endsWith("Error code: 5135"));
    }

    @Test
    public void failedSecurityProviderUpdateFallsBackToPlaying() throws Exception {
        String[] issued = server.issueOtp("sample-clip");
        // The controller is kept, unlike in start(), so that the test can pause and resume the
        // activity afterwards.
        org.robolectric.android.controller.ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("otp", issued[0]).putExtra("pi", issued[1])).setup();
        // back from the Play services settings: the provider install is tried again and fails here
        shadowOf(controller.get()).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        // The result is delivered before this pause and resume round, giving the activity's
        // resume-time work the chance to act on it.
        controller.pause().resume();
        idleUntil(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != null);
        // Either a toast came at once, or a Play services dialog came first; in that case
        // cancelling it must still lead to the same toast.
        if (ShadowToast.getLatestToast() == null) {
            // Play services offered to fix it; the user declines
            ShadowDialog.getLatestDialog().cancel();
            idleUntil(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals("Network security provider not updated. Playback may fail.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutRedirectOpensThePlayer() throws Exception {
        // The activity is created with no extras, and the redirect arrives afterwards through
        // onNewIntent, the route an intent takes to an activity that is already running.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.onNewIntent(new Intent().putExtra("refsource", 1).putExtra("refurl", "000000")
                .putExtra("refotp", "the-otp").putExtra("refpi", "the-pi"));
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        AlertDialog redirect = (AlertDialog) shown;
        assertEquals("You were redirected to this app. Click Play to continue to the video.", message(redirect));
        redirect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent player = shadowOf(about).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The ref values reach the player under the SDK-prefixed extra names, the same names the
        // sdkExtras form of the test above uses.
        assertEquals("the-otp", player.getStringExtra("com.ralronia.aegis.otp"));
        assertEquals("the-pi", player.getStringExtra("com.ralronia.aegis.pi"));
    }
}
