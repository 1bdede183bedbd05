/*
 * Plays served videos through the player fragment against a stub server shared by the class. It
 * checks load and end events, analytics documents and heartbeats, the waiting label, tracks, speed
 * and seeking, captions, preload caching, and load error codes. Before each test a video decoder
 * is registered and a fresh fragment harness is built; after each one the player and the
 * process-wide core are released. Tests read the harness's event strings, such as "loaded",
 * "progress <ms>" or "loadError <code> <message>", and wait with idleUntil. sessionOf finds a
 * video's analytics session by the Base64 of its videoId JSON in the first document.
 */
package com.ralronia.aegis.player;

import static com.ralronia.testing.PlayerHarness.idleUntil;
import static com.ralronia.testing.PlayerHarness.otpParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.testing.PlayerHarness;
import com.ralronia.zenplayer.HostSetup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vendorstub.VendorStubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static VendorStubServer server;
    /**
     * A new harness is built for each test in start.
     */
    private PlayerHarness app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = VendorStubServer.startForSdk();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void start() throws Exception {
        HostSetup.registerVideoDecoder();
        VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
        app = new PlayerHarness(fragment).initialize(fragment);
    }

    @After
    public void stop() {
        app.player.release();
        // the process-wide engine would otherwise outlive this test's clock
        com.ralronia.aegis.core.playback.VdoSdkCore.release(app.activity);
    }

    /** Loads a served video and starts it once loaded, as an app's play button does. */
    private void loadAndPlay(String videoId) throws InterruptedException {
        // otpParams turns the issued otp and playback info pair into init params.
        app.player.load(otpParams(server.issueOtp(videoId)));
        // Waits for either outcome, so a failed load doesn't stall the test; play is requested in
        // both cases.
        idleUntil(() -> app.has("loaded") || app.has("loadError"));
        app.player.setPlayWhenReady(true);
    }

    @Test
    public void servedVideoLoadsPlaysAndEnds() throws Exception {
        loadAndPlay("sample-clip");
        idleUntil(() -> app.has("ended"));
        List<String> events = app.events;
        assertEquals(Arrays.asList("loading", "meta Sample clip"), events.subList(0, 2));
        // The loaded event must come before the player reports it is ready to play.
        assertTrue(events.toString(), events.indexOf("loaded") < events.indexOf("state true 3"));
        assertTrue(events.toString(), events.stream().filter(e -> e.startsWith("progress")).count() >= 5);
        int ended = events.indexOf("ended");
        // substring(9) skips "progress ", so "progress 5120" parses to 5120. At least one position
        // of 5000 ms or more must be reported before the end.
        assertTrue(events.toString(), events.subList(0, ended).stream()
                .anyMatch(e -> e.startsWith("progress") && Long.parseLong(e.substring(9)) >= 5000));
        // The state the player reports once playback has ended.
        assertEquals(4, app.player.getPlaybackState());
        // The duration may differ from 6000 by up to 100 ms.
        assertEquals(6000, app.player.getDuration(), 100);
        assertEquals("Sample clip", app.player.getCurrentMedia().title);

        // the analytics session was opened on the server and its document sent with the beats
        String[] issued = {app.player.getCurrentMedia().mediaId};
        // The player is released first, then the test waits for the session to have more than one
        // document.
        app.player.release();
        idleUntil(() -> sessionOf(issued[0]) != null && sessionOf(issued[0]).size() > 1);
        List<String> documents = sessionOf(issued[0]);
        // The first document names the app's package in refUrl.
        assertEquals("android:com.ralronia.zenplayer", new JSONObject(documents.get(0)).getString("refUrl"));
        JSONObject last = new JSONObject(documents.get(documents.size() - 1));
        assertTrue(last.toString(), last.getJSONArray("beats").length() > 0);
    }

    /** The documents of the analytics session opened for a video. */
    private static List<String> sessionOf(String videoId) {
        for (List<String> documents : server.analyticsSessions().values()) {
            // The encoding uses NO_WRAP, so it has no line breaks and can be found as a plain
            // substring. This returns null when no session matches.
            if (documents.get(0).contains(android.util.Base64.encodeToString(
                    ("{\"videoId\":\"" + videoId + "\"}").getBytes(), android.util.Base64.NO_WRAP))) {
                return documents;
            }
        }
        return null;
    }

    @Test
    public void videoPlaysWithAnalyticsOff() throws Exception {
        String[] issued = server.issueOtp("sample-clip");
        app.player.load(new VdoInitParams.Builder().setOtp(issued[0]).setPlaybackInfo(issued[1])
                .setDisableAnalytics(true).skipMedia3VersionCheck().build());
        idleUntil(() -> app.has("loaded") || app.has("loadError"));
        assertTrue(app.events.toString(), app.has("loaded"));
    }

    @Test
    public void audioOnlyVideoWithoutPosterLoads() throws Exception {
        app.player.load(otpParams(server.issueOtp("audio-only")));
        idleUntil(() -> app.has("meta") && (app.has("loaded") || app.has("error") || app.has("loadError")));
        assertTrue(app.events.toString(), app.has("meta Audio clip"));
    }

    @Test
    public void resizeModeSetBeforeTheViewIsKept() throws Exception {
        androidx.fragment.app.FragmentManager fragments = app.activity.getSupportFragmentManager();
        fragments.registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, android.os.Bundle state) {
                ((VdoPlayerSupportFragment) f).setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            }
        }, false);
        VdoPlayerSupportFragment second = new VdoPlayerSupportFragment();
        fragments.beginTransaction().add(android.R.id.content, second).commitNow();
        assertEquals(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((VdoPlayerView) second.getView()).getResizeMode());
    }

    @Test
    public void heartbeatRunsOncePerPlayback() throws Exception {
        loadAndPlay("sample-clip");
        idleUntil(() -> app.has("ended"));
        // Cleared so that has("ended") waits for the second playback.
        app.events.clear();
        loadAndPlay("sample-clip");
        idleUntil(() -> app.has("ended"));
        // the stats report every 15 s sends the session's document; then the five-minute
        // heartbeat adds the playback stats to it once
        PlayerHarness.idle(20_000);
        // Counted after a stats report, so the five-minute wait below should add exactly one more.
        int before = heartbeats();
        PlayerHarness.idle(300_000);
        idleUntil(() -> heartbeats() > before);
        PlayerHarness.idle(20_000);
        // Another 20 s of reports must not add a second heartbeat's stats.
        assertEquals(before + 1, heartbeats());
    }

    /** The playback stats recorded in the sample video's analytics document as last sent. */
    private static int heartbeats() {
        List<String> documents = sessionOf("sample-clip");
        // A limit of -1 keeps trailing empty pieces, so the count of pieces minus one is the
        // number of occurrences: two occurrences give three pieces.
        return documents.get(documents.size() - 1).split("totalPlayTimeMs", -1).length - 1;
    }

    @Test
    public void packedPlayerTakesItsWaitingLabelAndTimerAlong() throws Exception {
        // nothing loaded within five seconds: the waiting label shows
        PlayerHarness.idle(5500);
        String waiting = app.activity.getString(com.ralronia.aegis.R.string.vdo_waiting_for_video);
        android.view.View root = app.activity.getWindow().getDecorView();
        java.util.function.Predicate<android.view.View> isWaitingLabel = v -> v instanceof android.widget.TextView
                && waiting.contentEquals(((android.widget.TextView) v).getText());
        assertTrue(PlayerHarness.find(root, isWaitingLabel) != null);
        // the app goes to the background, and a late load reaches the packed player
        app.lifecycle.pause().stop();
        app.player.load(otpParams(server.issueOtp("sample-clip")));
        // A load while the app is in the background removes the label at once.
        assertTrue(PlayerHarness.find(root, isWaitingLabel) == null);

        // back in front, a new player; in the background again before its label is due
        VdoPlayer packed = app.player;
        app.lifecycle.start().resume();
        idleUntil(() -> {
            // Surfaces are created on each poll so the new player can attach to the view.
            HostSetup.createSurfaces(root);
            return app.player != packed;
        });
        app.lifecycle.pause().stop();
        // Six seconds covers the label's five-second delay, and the label must still not appear
        // while the app is in the background.
        PlayerHarness.idle(6000);
        assertTrue(PlayerHarness.find(root, isWaitingLabel) == null);
    }

    @Test
    public void tracksSpeedAndSeekActOnThePlayer() throws Exception {
        loadAndPlay("sample-clip");
        idleUntil(() -> app.has("progress"));
        List<Track> videos = new ArrayList<>();
        for (Track track : app.player.getAvailableTracks()) {
            if (track.type == Track.TYPE_VIDEO) {
                videos.add(track);
            }
        }
        assertEquals(2, videos.size());
        // Of the two video tracks, the one with the lower height.
        Track lowest = videos.get(0).height < videos.get(1).height ? videos.get(0) : videos.get(1);
        app.events.clear();
        app.player.setSelectedTracks(new Track[]{lowest});
        idleUntil(() -> app.has("tracks"));
        assertTrue(Arrays.asList(app.player.getSelectedTracks()).contains(lowest));
        // a track equal to a selected one, whatever its label and codec, is found among them by hash too
        Track relabelled = new Track(lowest.id, lowest.type, lowest.height, lowest.width, lowest.bitrate, lowest.language,
                "another label", "another codec", "video/another", lowest.groupId, lowest.streamIndex);
        assertTrue(new java.util.HashSet<>(Arrays.asList(app.player.getSelectedTracks())).contains(relabelled));
        // Choosing one fixed track turns off adaptive selection.
        assertTrue(app.player.isAdaptive() == false);

        app.player.setPlaybackSpeed(1.5f);
        idleUntil(() -> app.has("speed"));
        assertTrue(app.events.contains("speed 1.5"));
        app.player.seekTo(4000);
        idleUntil(() -> app.player.getCurrentTime() >= 4000);
        assertTrue(app.player.getCurrentTime() >= 4000);
        assertTrue(app.events.toString(), app.events.contains("seek 4000"));
    }

    @Test
    public void captionCuesAreShownAndSearched() throws Exception {
        loadAndPlay("sample-clip");
        androidx.media3.ui.SubtitleView subtitles = PlayerHarness.find(app.activity.getWindow().getDecorView(), androidx.media3.ui.SubtitleView.class);
        // Past 2.2 s, inside the cue that runs from 2.0 to 4.0 s; playback is then paused so the
        // overlay stays on that cue.
        idleUntil(() -> app.player.getCurrentTime() > 2200);
        app.player.setPlayWhenReady(false);
        // the cue of 2.0 to 4.0 s is on the overlay
        assertEquals("The tone plays at 440 hertz", currentCue(subtitles));

        List<SubtitleCue> found = search("tone");
        assertEquals(1, found.size());
        // Cue times are in milliseconds.
        assertEquals(2000, found.get(0).getStartTime());

        // the file's last cue, with no blank line after it, is searched too
        found = search("End of");
        assertEquals(1, found.size());
        assertEquals(4000, found.get(0).getStartTime());
    }

    /** The cues of the selected caption track that hold the text. */
    private List<SubtitleCue> search(String text) throws InterruptedException {
        List<SubtitleCue> found = new ArrayList<>();
        app.player.searchInSelectedSubtitle(text, new SubtitleSearchListener() {
            public void onResult(List<SubtitleCue> cues) { found.addAll(cues); }
            public void onError(Error error) { app.events.add("searchError " + error); }
        });
        idleUntil(() -> !found.isEmpty() || app.has("searchError"));
        return found;
    }

    /**
     * Reads the private "cues" field of the subtitle view's first child by reflection, and returns
     * the first cue's text, or null when nothing is shown.
     */
    private static String currentCue(androidx.media3.ui.SubtitleView view) throws Exception {
        // SubtitleView keeps the cues it shows in its output view
        android.view.View output = view.getChildAt(0);
        java.lang.reflect.Field cues = output.getClass().getDeclaredField("cues");
        cues.setAccessible(true);
        List<?> shown = (List<?>) cues.get(output);
        return shown.isEmpty() ? null : String.valueOf(((androidx.media3.common.text.Cue) shown.get(0)).text);
    }

    @Test
    public void preloadWorkerCachesTheManifest() throws Exception {
        String manifest = server.base() + "/media/sample-clip/dash/manifest.mpd";
        // The worker reads the manifest URL from the manifest_url input key.
        androidx.work.Data input = new androidx.work.Data.Builder().putString("manifest_url", manifest).build();
        // Parameters are built by hand; Runnable::run as the executor runs submitted tasks inline
        // on the calling thread.
        androidx.work.WorkerParameters parameters = new androidx.work.WorkerParameters(java.util.UUID.randomUUID(), input,
                new ArrayList<>(), new androidx.work.WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        android.content.Context context = app.activity.getApplicationContext();
        // doWork is called directly, on the test thread, instead of through WorkManager.
        assertEquals(androidx.work.ListenableWorker.Result.success(),
                new com.ralronia.aegis.player.internal.cache.VideoPreloadWorker(context, parameters).doWork());
        androidx.media3.datasource.cache.Cache cache =
                com.ralronia.aegis.player.internal.cache.CacheManager.getInstance(context).getCacheDataSource().getCache();
        // Segment caching can finish after doWork returns, so each check waits.
        idleUntil(() -> cache.isCached(manifest, 0, 1000));
        assertTrue(cache.isCached(manifest, 0, 1000));
        // and the first segments of the video stream nearest 1000 kbps and of the audio
        String segments = server.base() + "/media/sample-clip/dash/chunk-";
        idleUntil(() -> cache.isCached(segments + "1-1.m4s", 0, 100) && cache.isCached(segments + "2-1.m4s", 0, 100));
        assertTrue(cache.isCached(segments + "1-1.m4s", 0, 100));
        assertTrue(cache.isCached(segments + "2-1.m4s", 0, 100));
        // Segments of the other video stream are left uncached.
        assertTrue(!cache.isCached(segments + "0-1.m4s", 0, 100));
    }

    @Test
    public void loadErrorsReachTheAppWithTheirCodes() throws Exception {
        app.player.load(otpParams(server.issueOtp("no-such-video")));
        idleUntil(() -> app.has("loadError"));
        assertTrue(app.events.toString(), app.events.contains("loadError 5135 video not found"));

        // DASH needs Widevine, which this host lacks, and no other tech is offered
        app.events.clear();
        app.player.load(otpParams(server.issueOtp("dash-only")));
        idleUntil(() -> app.has("loadError"));
        assertTrue(app.events.toString(), app.has("loadError 1220"));

        // an otp the server never issued: the HLS meta refuses it with its own message
        app.events.clear();
        String[] issued = server.issueOtp("sample-clip");
        // An otp the stub never issued, paired with valid playback info.
        app.player.load(otpParams(new String[]{"0123456789abcdef", issued[1]}));
        idleUntil(() -> app.has("loadError") || app.has("error"));
        assertTrue(app.events.toString(), app.has("loadError 5122 otp not valid") || app.has("error 5122 otp not valid"));

        // the playlist is gone from the media server
        app.events.clear();
        app.player.load(otpParams(server.issueOtp("missing-media")));
        idleUntil(() -> app.has("error") || app.has("loadError 5"));
        assertTrue(app.events.toString(), app.has("error 5132") || app.has("loadError 5132"));

        // only DASH asked for, which this host can't play
        app.events.clear();
        issued = server.issueOtp("sample-clip");
        app.player.load(new VdoInitParams.Builder().setOtp(issued[0]).setPlaybackInfo(issued[1])
                .setTechOverride(new String[]{"dash"}).skipMedia3VersionCheck().build());
        idleUntil(() -> app.has("loadError"));
        assertTrue(app.events.toString(), app.has("loadError 1220"));

        // the HLS meta answered with no body at all: an unexpected status, not a crash
        app.events.clear();
        // A second local server: paths under /a/ answer 204 with no body (length -1), and every
        // other path gets a 307 redirect to the stub with the same path and query.
        com.sun.net.httpserver.HttpServer noBody = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        noBody.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().startsWith("/a/")) {
                exchange.getResponseHeaders().add("Location", server.base() + exchange.getRequestURI());
            }
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/a/") ? 204 : 307, -1);
            exchange.close();
        });
        noBody.start();
        // Pointed at the no-body server only for this load; the finally block restores the stub
        // and stops the extra server.
        System.setProperty("aegis.server", "http://127.0.0.1:" + noBody.getAddress().getPort());
        try {
            app.player.load(otpParams(server.issueOtp("sample-clip")));
            idleUntil(() -> app.has("loadError") || app.has("error"));
        } finally {
            System.setProperty("aegis.server", server.base());
            noBody.stop(0);
        }
        assertTrue(app.events.toString(), app.has("loadError 5120") || app.has("error 5120"));

        // USB debugging on: playback refuses to go on
        app.events.clear();
        issued = server.issueOtp("sample-clip");
        // ADB is marked as on in the global settings, and the params forbid it, which yields 1202.
        Settings.Global.putInt(app.activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        app.player.load(new VdoInitParams.Builder().setOtp(issued[0]).setPlaybackInfo(issued[1])
                .setAllowAdbDebugging(false).skipMedia3VersionCheck().build());
        idleUntil(() -> app.has("error") || app.has("loadError 1202"));
        assertTrue(app.events.toString(), app.has("error 1202") || app.has("loadError 1202"));
        // Playback must not reach the ended state, which is 4 as asserted after the full playback
        // earlier.
        assertNotEquals(4, app.player.getPlaybackState());
    }
}
