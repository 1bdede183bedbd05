/*
 * Exercises core services against a local stub vendor server that is started once for the class.
 * It covers meta fetching with its retry and error callbacks, server-supplied error texts,
 * analytics sessions whose server can't be reached, the feedback dialog's report and the integrity
 * handler without Play services. Tests record callback events as strings in copy-on-write lists
 * and wait on them with idleUntil. One test points the aegis.server system property at a closed
 * port and restores it to the stub's base in a finally block, so later tests reach the stub again.
 */
package com.ralronia.aegis.core;

import static com.ralronia.testing.PlayerHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.IntegrityTokenHandler;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.core.playback.ErrorResult;
import com.ralronia.testing.PlayerHarness;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendorstub.VendorStubServer;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {
    /**
     * Shared by every test in the class; started in startServer and stopped in stopServer.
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

    @Test
    public void metaFetchRetriesReportsErrorsAndAppliesServerTexts() throws Exception {
        // Callbacks can append from other threads while the test thread reads the list, and a
        // copy-on-write list tolerates that.
        List<String> calls = new CopyOnWriteArrayList<>();
        MetaFetcher.MetaCallback callback = new MetaFetcher.MetaCallback() {
            public void onSuccess(Object tag, int code, String body, long time, String url) { calls.add("success " + code); }
            public void onError(Object tag, int code, String body, Throwable e, String url) { calls.add("error " + code + " " + body); }
            public void onRetry(Object tag, int code, String url, boolean proxy) { calls.add("retry " + code + " " + proxy); }
        };
        // the first attempt goes through Cronet, which has no engine here: an immediate retry
        // without it, then the server's 404 ends the fetch with its body
        new MetaFetcher(RuntimeEnvironment.getApplication()).start("https://meta.example/api/meta/no-such-video", "tag", callback);
        // An error ends the fetch, so the test waits for the first one before checking the whole
        // sequence.
        idleUntil(() -> calls.stream().anyMatch(c -> c.startsWith("error")));
        // The retry comes first, with code -1 because no HTTP status exists yet, and with the
        // proxy flag set.
        assertEquals("retry -1 true", calls.get(0));
        assertEquals("error 404 {\"message\":\"video not found\"}", calls.get(calls.size() - 1));

        // Cleared so that only the second fetch's events are checked below.
        calls.clear();
        // Before the second fetch, code 5125 still maps to its built-in text.
        assertEquals("error getting meta data", ErrorMessages.getErrorMessage(5125));
        new MetaFetcher(RuntimeEnvironment.getApplication()).start("https://meta.example/api/meta/sample-clip", "tag", callback);
        idleUntil(() -> calls.contains("success 200"));
        // The meta's texts are applied after the success callback, so the test waits until 5135 no
        // longer gives the generic "error" fallback.
        idleUntil(() -> !"error".equals(ErrorMessages.getErrorMessage(5135)));
        // the meta's own error texts come first
        assertEquals("This video is not available", ErrorMessages.getErrorMessage(5135));
    }

    @Test
    public void analyticsSessionEndsWhenItsServerCantBeReached() throws Exception {
        int closedPort;
        // Binding port 0 on loopback and closing the socket at once leaves a port with nothing
        // listening, so connections to it are refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Baseline count of these threads; the test checks that the sessions' threads go away
        // again, not that none exist.
        long before = PlayerHarness.liveThreads("DefaultRH:NetworkThread");
        // Sends analytics to the closed port; restored in finally so the other tests keep using
        // the stub.
        System.setProperty("aegis.server", "http://127.0.0.1:" + closedPort);
        try {
            com.ralronia.aegis.core.analytics.Session session = com.ralronia.aegis.core.analytics.SessionManager.getInstance()
                    .createSession(RuntimeEnvironment.getApplication(), "sample-clip", "the-otp", "the-info", null, false);
            // the session's opening fails, then the flush at its end closes it (and in the other order)
            Thread.sleep(500);
            session.flush();
            // This second session is flushed at once, before its opening can fail, which covers
            // the reverse order.
            com.ralronia.aegis.core.analytics.Session early = com.ralronia.aegis.core.analytics.SessionManager.getInstance()
                    .createSession(RuntimeEnvironment.getApplication(), "sample-clip", "the-otp", "the-info", null, false);
            early.flush();
            // Both sessions must end and release their network threads, bringing the count back to
            // the baseline.
            idleUntil(() -> PlayerHarness.liveThreads("DefaultRH:NetworkThread") <= before);
        } finally {
            System.setProperty("aegis.server", server.base());
        }
        assertEquals(before, PlayerHarness.liveThreads("DefaultRH:NetworkThread"));
    }

    @Test
    public void errorMessagesLookupOrder() {
        assertEquals("permission denied", ErrorMessages.getErrorMessage(2500));
        assertEquals("network unreachable", ErrorMessages.getErrorMessage(5111));
        // A code known neither from the meta nor from the built-in table falls back to "error".
        assertEquals("error", ErrorMessages.getErrorMessage(9999));
    }

    @Test
    public void problemReportReachesServerAsJson() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The dialog is returned, so the test can reach its views through the window.
        Dialog dialog = PlayerUtils.INSTANCE.showFeedbackDialog(activity, "the-otp", "the-info");
        // the feedback box, not the reason picker's own EditText
        EditText text = (EditText) PlayerHarness.find(dialog.getWindow().getDecorView(),
                view -> view instanceof EditText && !(view.getParent() instanceof android.widget.NumberPicker));
        text.setText("picture \"freezes\"\nthen sound");
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stub records request bodies by path; the report is posted asynchronously.
        idleUntil(() -> !server.received("/api/playback/report").isEmpty());
        // The quotes and the newline typed into the box must survive JSON escaping intact.
        JSONObject report = new JSONObject(server.received("/api/playback/report").get(0));
        assertEquals("the-info", report.getString("videoID"));
        assertEquals("the-otp", report.getJSONObject("trackingInfo").getString("otp"));
        assertEquals("picture \"freezes\"\nthen sound", report.getJSONObject("report").getString("problem"));
    }

    @Test
    public void integrityWithoutPlayServicesReportsItsOwnResults() throws Exception {
        List<Object> results = new CopyOnWriteArrayList<>();
        IntegrityTokenHandler.IntegrityResultListener listener = new IntegrityTokenHandler.IntegrityResultListener() {
            public void onNotAvailable(ErrorResult error) { results.add("notAvailable " + error.code); }
            public void onError(ErrorResult error) { results.add("error " + error.code); }
            public void onToken(IntegrityResult result) { results.add(result); }
        };
        // synchronous: playback goes on with a skipped-integrity result carrying the reason
        new IntegrityTokenHandler(RuntimeEnvironment.getApplication(), "otp", "123456", true).start(listener);
        // The listener is called back asynchronously, so the test waits for its first entry.
        idleUntil(() -> !results.isEmpty());
        IntegrityResult skipped = (IntegrityResult) results.get(0);
        // With the flag true, the missing Play services give a token result marked as skipped,
        // carrying reason 1271 and no token.
        assertTrue(skipped.attestationSkipped);
        assertEquals(1271, skipped.attFailReason);
        assertNull(skipped.getIntegrityToken());

        results.clear();
        // With the flag false, the same reason arrives through onError and no result is given.
        new IntegrityTokenHandler(RuntimeEnvironment.getApplication(), "otp", "123456", false).start(listener);
        idleUntil(() -> !results.isEmpty());
        assertEquals("error 1271", results.get(0));
    }
}
