/*
 * Shows the about screen and turns referral data into a prompt that starts PlayerActivity.
 * onCreate opens an Install Referrer connection. On an OK setup response, its callback reads the
 * referrer through checkInstallReferrer. A new intent with refsource 1 reaches the same dialog
 * through handleReferrerIntent, at most once per instance. Choosing Play in that dialog starts
 * PlayerActivity in a cleared task, with the otp, optional pi and source as extras. The connection
 * is ended in onDestroy, and a request_feedback extra opens the feedback dialog as soon as the
 * screen is created.
 */
package com.ralronia.zenplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {
    private static final String TAG = "AboutActivity";
    /**
     * Set on the first new intent with refsource 1, so later new intents to this instance never
     * reach the redirect dialog again.
     */
    private boolean referrerHandled = false;
    /**
     * Built in startReferrerClient from onCreate and ended in onDestroy; checkInstallReferrer
     * reads through it, so it must be connected first.
     */
    private InstallReferrerClient referrerClient;

    private void startReferrerClient() {
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // The connection is asynchronous; the referrer is read only inside the setup callback,
        // never straight after this call.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String message = null;
                // Only OK goes on to read the referrer. The other two codes are only logged, and
                // any other code logs nothing.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        message = "Feature Not supported";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // checkInstallReferrer catches its own exceptions, so the OK message below
                        // is still logged even if reading or parsing fails.
                        checkInstallReferrer();
                        message = "Response Ok";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        message = "Service Unavailable";
                        break;
                }
                if (message != null) Log.i(TAG, message);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // No reconnect is attempted, so a referrer missed here is not read again while
                // this activity lives.
                Log.i(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }

    /**
     * PlayerActivity.onCreate reads these keys when market_referrer does not parse into three
     * parts and no "otp" extra is present; with pi left out, it fetches the playback info itself.
     */
    private void openPlayer(String otp, String pi, String referrerUrl, DialogInterface dialog, int which) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("com.ralronia.aegis.otp", otp);
        if (pi != null) {
            i.putExtra("com.ralronia.aegis.pi", pi);
        }
        if (referrerUrl != null) {
            i.putExtra("market_referrer", referrerUrl);
        }
        // With both flags, the task that would hold PlayerActivity is cleared, so the player
        // starts as the root of a fresh task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void handleReferrerIntent(Intent intent) {
        // Both refurl and refotp must be present; a missing refpi is passed on as null.
        String referrerSource = intent.getStringExtra("refurl");
        String otp = intent.getStringExtra("refotp");
        String pi = intent.getStringExtra("refpi");
        if (referrerSource != null && otp != null) {
            showRedirectDialog(referrerSource, otp, pi);
        }
    }

    private void showFeedbackDialog() {
        new FeedbackDialogLauncher(getSupportFragmentManager()).showFeedbackDialog();
    }

    private void showRedirectDialog(final String referrerUrl, final String otp, final String pi) {
        // A source equal to "000000" gets the message that names no source; any other value is put
        // into the text.
        final String referMessage = "000000".equals(referrerUrl) ?
                "You were redirected to this app. Click Play to continue to the video." : String.format(Locale.US, "You were redirected to this app from %s. Click Play to continue to the video.", referrerUrl);
        DialogInterface.OnClickListener onClickPlay = (dialog, which) -> openPlayer(otp, pi, referrerUrl, dialog, which);
        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Continue to video?")
                .setMessage(referMessage)
                .setCancelable(false);
        builder.setPositiveButton("PLAY VIDEO", onClickPlay);
        builder.setNegativeButton("CANCEL", onCancel);
        builder.show();
    }

    void checkInstallReferrer() {
        try {
            // Any failure here, from reading the referrer or from parsing it, ends in the catch
            // below and is only logged.
            String referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();
            Log.i(TAG, "referrerUrl received");
            final String[] params = FeedbackUtils.parseReferral(referrerUrl);
            // Parts are used as source, otp and pi, in that order; fewer than three parts means
            // the referrer is ignored.
            if (params.length >= 3) {
                String otp = params[1];
                String pi = params[2];
                showRedirectDialog(params[0], otp, pi);
            } else {
                // invalid referrer url, ignore
                Log.i(TAG, "invalid referrerUrl");
            }
        } catch (Exception e) {
            Log.i(TAG, "exception - " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        startReferrerClient();
        TextView versionText = findViewById(R.id.version_text);
        versionText.setText("v1.3.13");
        findViewById(R.id.feedback_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackDialog();
            }
        });
        // Set by PlayerActivity.openAboutScreen after the user chooses to submit feedback.
        boolean isRequestFeedback = getIntent().getBooleanExtra("request_feedback", false);
        if (isRequestFeedback) {
            showFeedbackDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the connection opened in onCreate, so the referrer service is not held after the
        // activity is gone.
        referrerClient.endConnection();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent leaves the source at 0, which the check below skips.
        int referrerSource = 0;
        if (intent != null) {
            referrerSource = intent.getIntExtra("refsource", 0);
        }
        // referrerHandled is set before handling, so even an intent lacking refurl or refotp uses
        // up the single chance.
        if (!referrerHandled && referrerSource == 1) {
            referrerHandled = true;
            Log.i(TAG, "ref processed in new intent");
            handleReferrerIntent(intent);
        }
    }

    public void privacyPolicy(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.app.example/page/privacy-policy"));
        startActivity(intent);
    }

}
