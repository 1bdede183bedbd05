/*
 * Starts protected video playback from credentials gathered in onCreate: an otp and its playback
 * info, taken from a referral string, the data URI path or intent extras. When only the otp is
 * known, fetchPlaybackInfo builds the playback info on a short-lived background thread and hands
 * control back to the UI thread. There buildInitParams picks a token or otp builder, and
 * initializePlayer starts the UI fragment's player, whose listener loads the params and attaches
 * the playback listener. Errors at each stage end in a blocking dialog that closes the app, and
 * the end of a video may prompt for feedback, gated by stored flags and timestamps. Security
 * provider callbacks rerun the fetch or build step.
 */
package com.ralronia.zenplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity
        implements ProviderInstaller.ProviderInstallListener {
    private static final String TAG = "PlayerActivity";

    private VdoPlayerUIFragment playerFragment;
    private VdoInitParams initParams;

    /**
     * Written in onCreate and, for playbackInfo, on the background thread in encodePlaybackInfo,
     * then read in buildInitParams; volatile makes the background write visible to the UI thread.
     */
    private volatile String otp, playbackInfo;

    /**
     * True while only the otp is known; the provider callbacks use it to choose between fetching
     * and building, and fetchPlaybackInfo clears it.
     */
    private boolean needsPlaybackInfo;

    /**
     * Set in onActivityResult for request code 1 and consumed by the next onPostResume.
     */
    private boolean returnedFromSettings;

    private boolean initialLaunch = true;

    /**
     * Runs after initializePlayer. It loads initParams and registers playbackEventListener only
     * when params were built, and it ignores failure and de-initialization.
     */
    PlayerHost.InitializationListener initializationListener = new PlayerHost.InitializationListener() {
        @Override
        public void onInitializationSuccess(PlayerHost host, final VdoPlayer player, boolean wasRestored) {
            if (initParams != null) {
                player.load(initParams);
                player.addPlaybackEventListener(playbackEventListener);
            }
        }

        @Override
        public void onInitializationFailure(PlayerHost host, ErrorDescription errorDescription) {
        }

        @Override
        public void onDeInitializationSuccess() {
        }
    };

    /**
     * Registered in onInitializationSuccess. Both error callbacks turn the ErrorDescription into a
     * blocking dialog, and only the ended state can lead to a feedback prompt.
     */
    private final VdoPlayer.PlaybackEventListener playbackEventListener = new VdoPlayer.PlaybackEventListener() {

        @Override
        public void onLoading(VdoInitParams inits) {
            Log.i(TAG, "onLoading");
        }

        @Override
        public void onLoaded(VdoInitParams inits) {
            Log.i(TAG, "onLoaded");
        }

        @Override
        public void onError(VdoInitParams inits, ErrorDescription errorDescription) {
            Log.e(TAG, "onError code: " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
            showErrorDialog(getErrorMessage(errorDescription));
        }

        @Override
        public void onLoadError(VdoInitParams inits, ErrorDescription errorDescription) {
            Log.e(TAG, "onLoadError code: " + errorDescription.errorCode);
            showErrorDialog(getErrorMessage(errorDescription));
        }

        @Override
        public void onBufferUpdate(long bufferTimeMs) {
        }

        @Override
        public void onProgress(long progressTimeMs) {
        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {
            Log.i(TAG, "onPlaybackSpeedChanged " + speed);
        }

        @Override
        public void onSeekTo(long millis) {
            Log.v(TAG, "onSeekTo " + millis);
        }

        @Override
        public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.v(TAG, FeedbackUtils.describePlayerState(playWhenReady, playbackState));
            switch (playbackState) {
                // Only the ended state leads to the feedback check.
                case Player.STATE_ENDED:
                    maybePromptFeedback();
                    break;
            }
        }

        @Override
        public void onMediaEnded(VdoInitParams videoDetails) {
            Log.i(TAG, "onMediaEnded");
        }

        @Override
        public void onMetaDataLoaded(PlayerOption playerOption) {
        }
    };

    /**
     * Maps known codes to fixed texts and always appends the code after a blank line. For example,
     * 2018 and 2023 both give the token message, and 5120 through 5124 share one metadata message.
     */
    private static String getErrorMessage(ErrorDescription errorDescription) {
        String message;
        switch (errorDescription.errorCode) {
            case 2018:
            case 2023: {
                message = "Token expired or invalid. Try refreshing the webpage from which you were redirected to obtain a new token.";
                break;
            }
            case 1221: {
                message = "App version incompatible. Please upgrade.";
                break;
            }
            case 1220: {
                message = "Video not prepared for mobile. Please contact your content provider.";
                break;
            }
            case 3100:
                message = "Error parsing video metadata. Please try again.";
                break;
            case 5120:
            case 5121:
            case 5122:
            case 5123:
            case 5124:
                message = "Error getting video meta data. Please try again.";
                break;
            default:
                // An unlisted code from 2000 to 2999 gives 2 by integer division and shows
                // errorMsg as is, e.g. 2050 / 1000 = 2; any other code, say 4010, gives 4 and uses
                // getDisplayErrorMessage.
                if (errorDescription.errorCode / 1000 == 2) {
                    message = errorDescription.errorMsg;
                } else {
                    message = errorDescription.getDisplayErrorMessage();
                }
                break;
        }

        // add error code
        message += "\n\n" + "Error code: " + errorDescription.errorCode;
        return message;
    }

    private String getReferrerUrl(Intent intent) {
        String referrer = null;
        if (intent != null && intent.getExtras() != null) {
            referrer = intent.getExtras().getString("market_referrer");
            if (referrer != null && !referrer.isEmpty()) {
                if (!referrer.contains("https://")) {
                    referrer = String.format("https://%s", referrer);
                }
            }
        }
        return referrer;
    }

    private void openAboutScreen() {
        Intent i = new Intent(this, AboutActivity.class);
        i.putExtra("request_feedback", true);
        startActivity(i);
        finish();
    }

    /**
     * Called from onCreate, the provider callbacks and the runnable that encodePlaybackInfo posts
     * to the UI thread. Any exception from building shows the invalid-details dialog, and
     * initializePlayer is then skipped.
     */
    private void buildInitParams() {
        if (initialLaunch) {
            if (clearInitialLaunch()) return;
        }

        HashMap<String, Object> optMap = new HashMap<String, Object>();
        optMap.put("showFullScreen", false);
        optMap.put("enableSaveOffline", false);

        // isDottedPair decides the form. True uses otp as a token and playbackInfo as the video
        // id; false uses them as otp and playback info, with ADB debugging disallowed. Both forms
        // disable full screen and offline saving and skip the Media3 version check.
        boolean isTokenBased = FeedbackUtils.isDottedPair(otp);
        try {
            initParams = (isTokenBased ?
                    new VdoInitParams.Builder().setToken(otp).setVideoId(playbackInfo).updateConfig(optMap).skipMedia3VersionCheck() :
                    new VdoInitParams.Builder().setOtp(otp).setPlaybackInfo(playbackInfo).setAllowAdbDebugging(false).updateConfig(optMap).skipMedia3VersionCheck()).build();
            initializePlayer();
        } catch (Exception e) {
            showErrorDialog("Invalid video details. Please try again.");
        }
    }

    private void initializePlayer() {
        // Does nothing if the layout has no player_fragment, so no player is started.
        if (playerFragment != null) {
            playerFragment.initialize(initializationListener);
        }
    }

    private void onProviderDialogCancelled(final DialogInterface dialogInterface) {
        onProviderUnavailable();
    }

    /**
     * Runs on the NT thread. It wraps the id from fetchMetaId in a JSON object under key videoId
     * and Base64-encodes its UTF-8 text as playbackInfo, then builds the params on the UI thread.
     * Any exception from fetching or encoding shows an error dialog instead.
     */
    private void encodePlaybackInfo(final String tokenOtp) {
        try {
            String mid = FeedbackUtils.fetchMetaId(tokenOtp);
            Log.i(TAG, "mid: " + mid);
            final JSONObject jsonPlayerParams = new JSONObject().put("videoId", mid);
            playbackInfo = Base64.encodeToString(jsonPlayerParams.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildInitParams();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showErrorOnUiThread("Error getting video parameters. Please try again.");
        }
    }

    private void openAboutFromFeedback(DialogInterface dialog, int which) {
        openAboutScreen();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * finishAffinity closes this activity together with those below it in the task that share its
     * affinity.
     */
    private void exitApp(DialogInterface dialog, int which) {
        finishAffinity();
    }

    private void showErrorMessage(String reason) {
        showErrorDialog(reason);
    }

    private void maybePromptFeedback() {
        if (shouldShowFeedback()) {
            showFeedbackDialog();
        } else {
            Log.d(TAG, "skip prompt");
        }
    }

    /**
     * Always returns false, so the early returns guarded by it never happen; its only effect is
     * clearing initialLaunch.
     */
    private boolean clearInitialLaunch() {
        initialLaunch = false;
        return false;
    }

    /**
     * Shared by a cancelled resolution dialog and an unresolvable install failure: it warns with a
     * toast, then continues with the same fetch-or-build choice.
     */
    private void onProviderUnavailable() {
        initialLaunch = false;
        Toast.makeText(this, "Network security provider not updated. Playback may fail.", Toast.LENGTH_LONG).show();
        if (needsPlaybackInfo) {
            fetchPlaybackInfo(otp);
        } else {
            buildInitParams();
        }
    }

    private void fetchPlaybackInfo(final String otp) {
        if (initialLaunch) {
            if (clearInitialLaunch()) return;
        }

        Log.i(TAG, "prep pi");
        // Cleared before the fetch so that a later onProviderInstalled or onProviderUnavailable
        // builds the params directly instead of fetching again.
        needsPlaybackInfo = false;
        // A new thread is made for each call, and its Looper runs the posted fetch off the UI
        // thread.
        HandlerThread thread = new HandlerThread("NT");
        thread.start();
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                encodePlaybackInfo(otp);
            }
        });
        // the fetch already queued still runs before the thread ends
        thread.quitSafely();
    }

    /**
     * Submit feedback opens AboutActivity with request_feedback set and finishes this activity;
     * Maybe Later only closes the dialog.
     */
    private void showFeedbackDialog() {
        DialogInterface.OnClickListener onSubmitFeedback = (dialog, which) -> openAboutFromFeedback(dialog, which);
        DialogInterface.OnClickListener onClickLater = (dialog, which) -> dismissDialog(dialog, which);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you satisfied with the video experience?")
                .setPositiveButton("Submit feedback", onSubmitFeedback)
                .setNegativeButton("Maybe Later", onClickLater)
                .show();
        // Saved when the dialog is shown, whatever the choice, so the 28-day gap in
        // shouldShowFeedback counts from here.
        FeedbackUtils.saveLastPromptTime(this);
    }

    private void saveReferrerHref(String href) {
        // A null or empty href is stored as "zenplayer.vdo"; onCreate passes the parsed source
        // when parsing worked, otherwise the raw market_referrer value.
        if (href == null || href.isEmpty()) {
            href = "zenplayer.vdo";
        }
        getSharedPreferences("VdoZenPlayerSharedPreference", MODE_PRIVATE).edit().putString("href", href).apply();
    }

    private void setRefRedirectFlag(boolean value) {
        try {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("com.ralronia.zenplayer.ref_redirect", value).apply();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Returns false once feedback was provided or the app was rated on the store, within 14 days
     * of the first play, or within 28 days of the last prompt; a stored time of 0 or less skips
     * its check.
     */
    private boolean shouldShowFeedback() {
        if (FeedbackUtils.hasProvidedFeedback(this)) {
            return false;
        }
        if (FeedbackUtils.hasRatedOnStore(this)) {
            return false;
        }
        long firstPlay = FeedbackUtils.getFirstPlayTime(this);
        if (firstPlay > 0) {
            Date firstPlayDate = new Date(firstPlay);
            Date date = new Date(System.currentTimeMillis());
            // for first prompt, at least 2 weeks must pass after first playback
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DATE, -14);
            Date startDate = c.getTime();
            // Example: now is day 30, so startDate is day 16; a first play on day 20 is not before
            // it and blocks the prompt, while one on day 10 passes.
            if (!firstPlayDate.before(startDate)) {
                return false;
            }
        }

        long lastPrompt = FeedbackUtils.getLastPromptTime(this);
        if (lastPrompt > 0) {
            Date lastPromptDate = new Date(lastPrompt);
            Date date = new Date(System.currentTimeMillis());
            // for consecutive prompt, at least 4 weeks must elapse post last prompt
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DATE, -28);
            Date startDate = c.getTime();
            // Example: now is day 30, so startDate is day 2; a prompt on day 10 is after it and
            // blocks, while one on day 1 passes.
            if (lastPromptDate.after(startDate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Not cancelable, so OK, which calls finishAffinity, is the only way out.
     */
    private void showErrorDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error!")
                .setCancelable(false)
                .setMessage(errorMessage)
                .setPositiveButton("OK", (dialog, which) -> exitApp(dialog, which));
        // show can throw BadTokenException when the activity's window is gone; it is reported to
        // Crashlytics and logged instead of crashing.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Lets the background thread in encodePlaybackInfo show the dialog on the UI thread.
     */
    private void showErrorOnUiThread(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorMessage(reason);
            }
        });
    }

    @Override
    public void onProviderInstalled() {
        Log.d(TAG, "provider installed");
        initialLaunch = false;
        // Same choice as onProviderUnavailable, without the warning toast.
        if (needsPlaybackInfo) {
            fetchPlaybackInfo(otp);
        } else {
            buildInitParams();
        }
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent errorIntent) {
        Log.e(TAG, "provider install failed");
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        // A resolvable error shows the Google Play services dialog with request code 1, and its
        // result returns in onActivityResult; cancelling it falls back to onProviderUnavailable.
        if (googleApi.isUserResolvableError(errorCode)) {
            googleApi.showErrorDialogFragment(PlayerActivity.this, errorCode, 1,
                    dialogInterface -> onProviderDialogCancelled(dialogInterface));
        } else {
            onProviderUnavailable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one passed at the error dialog in onProviderInstallFailed. The flag
        // makes onPostResume call ProviderInstaller.installIfNeededAsync again.
        if (requestCode == 1) {
            returnedFromSettings = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; the window is
        // also made full screen and, below, kept awake.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        // Stored as false in the default preferences on every creation.
        setRefRedirectFlag(false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        playerFragment = (VdoPlayerUIFragment) getSupportFragmentManager()
                .findFragmentById(R.id.player_fragment);
        FeedbackUtils.getFirstPlayTime(this);
        boolean fromReferral = false;

        // check for referrer info
        String href = getReferrerUrl(getIntent());

        // A market_referrer that parses into at least three parts supplies source, otp and
        // playback info and skips the URI and extras sources below; a parse exception is only
        // logged.
        try {
            final String[] params = FeedbackUtils.parseReferral(href);
            if (params.length >= 3) {
                href = params[0];
                otp = params[1];
                playbackInfo = params[2];
                fromReferral = true;
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        // Without a market_referrer, href is null here and the default value is stored.
        saveReferrerHref(href);

        Uri data = getIntent().getData();

        boolean paramsFromData = false;

        // Sources are tried in order: referral, then data URI path segments, then the "otp"/"pi"
        // extras, then the com.ralronia.aegis.* extras. For example, the path /ABC/DEF gives otp
        // ABC and playbackInfo DEF.
        if (data != null && !fromReferral) {
            List<String> params = data.getPathSegments();
            if (params != null && params.size() > 0) {
                otp = params.get(0);
                if (params.size() > 1) {
                    playbackInfo = params.get(1);
                }
            }
            // Both parts present means ready; only the otp means fetch and return from onCreate;
            // no otp falls through to the extras.
            if (!TextUtils.isEmpty(otp) && !TextUtils.isEmpty(playbackInfo)) {
                // got from intent
                Log.i(TAG, "Got params from intent");
                paramsFromData = true;
            } else if (!TextUtils.isEmpty(otp) && TextUtils.isEmpty(playbackInfo)) {
                // need to fetch playback info
                needsPlaybackInfo = true;
                fetchPlaybackInfo(otp);
                return;
            }
        }
        // Also reached when the URI gave no otp. An "otp" extra wins over the com.ralronia.aegis
        // extras that AboutActivity.openPlayer writes.
        if (!paramsFromData && !fromReferral) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                Log.e(TAG, "extras also null");
            } else {
                if (extras.containsKey("otp")) {
                    otp = extras.getString("otp");
                    if (extras.containsKey("pi")) {
                        playbackInfo = extras.getString("pi");
                        Log.i(TAG, "Got params from am");
                    } else {
                        needsPlaybackInfo = true;
                        fetchPlaybackInfo(otp);
                        return;
                    }
                } else {
                    otp = extras.getString("com.ralronia.aegis.otp");
                    playbackInfo = extras.getString("com.ralronia.aegis.pi");
                    // When both are missing, the case is left to the empty check below, which
                    // shows the no-parameters dialog.
                    if (!TextUtils.isEmpty(otp) && TextUtils.isEmpty(playbackInfo)) {
                        needsPlaybackInfo = true;
                        fetchPlaybackInfo(otp);
                        return;
                    } else {
                        Log.i(TAG, "Got params from another activity");
                    }
                }
            }
        }
        // Every source ends here unless it returned to fetch; an empty value in either field stops
        // playback with a dialog.
        if (TextUtils.isEmpty(otp) || TextUtils.isEmpty(playbackInfo)) {
            showErrorDialog("No valid parameters received for starting playback. Please check the referral link or try again.");
            Log.e(TAG, "No valid parameters received for starting playback. Please check the referral link or try again.");
        } else {
            buildInitParams();
        }

        // Back closes every activity of this task affinity instead of returning to a previous
        // screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Reinstalls the security provider once after returning from the resolution dialog; the flag
     * is reset even when it was not set.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (returnedFromSettings) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        returnedFromSettings = false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

}
