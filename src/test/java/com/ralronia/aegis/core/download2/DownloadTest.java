/*
 * Drives the offline download path against a stub server shared by the class. It covers fetching
 * download options and their error codes, reading a saved duration, stopping and resuming a
 * download, a licensed download that fails, and a clear DASH video that is saved, listed, played
 * offline and removed. Helpers issue otps, build a download request as the options fetcher would,
 * query saved items, and pull the event part of new offline analytics sessions. The download tests
 * call HostSetup's provider and network setup first, then call startServices inside their wait
 * loops to run the download service. The manager comes from VdoDownloadManager.getInstance and is
 * shared across tests.
 */
package com.ralronia.aegis.core.download2;

import static com.ralronia.testing.PlayerHarness.idle;
import static com.ralronia.testing.PlayerHarness.idleUntil;
import static com.ralronia.testing.PlayerHarness.liveThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.zenplayer.HostSetup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import vendorstub.VendorStubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Shared by every test; started before the class and stopped after it, though the playback
     * test stops and restarts it in the middle.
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

    /**
     * Issues an otp pair from the stub, in which issued[0] is the otp and issued[1] the playback
     * info. It returns once the first callback is recorded, so a later answer could still append
     * to the list.
     */
    private static List<String> fetchOptions(String videoId) throws InterruptedException {
        List<String> results = new CopyOnWriteArrayList<>();
        String[] issued = server.issueOtp(videoId);
        new OptionsDownloader(RuntimeEnvironment.getApplication()).downloadOptionsWithOtp(issued[0], issued[1], null, recorder(results));
        idleUntil(() -> !results.isEmpty());
        return results;
    }

    /**
     * Turns each callback into "received <mediaId>" or "notReceived <code>", so a whole run
     * compares as one list string.
     */
    private static OptionsDownloader.Callback recorder(List<String> results) {
        return new OptionsDownloader.Callback() {
            public void onOptionsReceived(DownloadOptions options) { results.add("received " + options.mediaId); }
            public void onOptionsNotReceived(ErrorDescription error) { results.add("notReceived " + error.errorCode); }
        };
    }

    /** The events of the last documents sent for the offline (download) analytics sessions opened since {@code before}. */
    private static String offlineSessionEvents(Set<String> before) {
        // Takes each session that is not in before and whose last document has sourceType offline,
        // then appends that document from its "events" key onward.
        StringBuilder events = new StringBuilder();
        server.analyticsSessions().forEach((id, documents) -> {
            String last = documents.get(documents.size() - 1);
            if (!before.contains(id) && last.contains("\"sourceType\":\"offline\"")) {
                events.append(last.substring(last.indexOf("\"events\""))).append('\n');
            }
        });
        return events.toString();
    }

    private static List<DownloadStatus> savedItems(VdoDownloadManager manager) throws InterruptedException {
        List<DownloadStatus> found = new ArrayList<>();
        // A one-element array, because a lambda can't assign to a captured local.
        boolean[] answered = new boolean[1];
        // Only items for sample-clip are asked for.
        manager.getSavedMediaItems(new VdoDownloadManager.Query().setFilterByMediaId("sample-clip"), items -> {
            found.addAll(items);
            answered[0] = true;
        });
        idleUntil(() -> answered[0]);
        return found;
    }

    @Test
    public void optionsFetchEndsWithTheCodesTheCodeNames() throws Exception {
        // the sample is offered for download as Widevine DASH only, which this host can't decrypt
        assertEquals("[notReceived 1222]", fetchOptions("sample-clip").toString());
        // A video unknown to the server ends with 5127.
        assertEquals("[notReceived 5127]", fetchOptions("no-such-video").toString());

        // asked again before the first request started: one request, one answer
        List<String> results = new CopyOnWriteArrayList<>();
        OptionsDownloader downloader = new OptionsDownloader(RuntimeEnvironment.getApplication());
        String[] issued = server.issueOtp("no-such-video");
        // Two identical calls are made before any idling, so the second one lands before the first
        // request has started.
        downloader.downloadOptionsWithOtp(issued[0], issued[1], null, recorder(results));
        downloader.downloadOptionsWithOtp(issued[0], issued[1], null, recorder(results));
        idleUntil(() -> !results.isEmpty());
        // 80 rounds of 50 ms give a second answer four seconds to show up; the list must still
        // hold one entry.
        for (int i = 0; i < 80; i++) {
            idle(50);
        }
        assertEquals("[notReceived 5127]", results.toString());

        // a meta that offers no delivery techs at all is an invalid request
        results.clear();
        issued = server.issueOtp("sample-clip");
        // This fetcher takes the playback info before the otp, the reverse of
        // downloadOptionsWithOtp. The meta JSON has only an id and a title.
        new DownloadOptionsFetcher().start(RuntimeEnvironment.getApplication(), issued[1], issued[0],
                "{\"id\":\"sample-clip\",\"title\":\"Sample clip\"}", null, recorder(results));
        idleUntil(() -> !results.isEmpty());
        assertEquals("[notReceived 3106]", results.toString());
    }

    @Test
    public void savedDurationWithAFractionIsRead() {
        // The saved data nests JSON in strings: dlspec is a JSON string whose dss.meta is itself a
        // JSON string, with the duration given as the text "6.5".
        String dlspec = new org.json.JSONObject(java.util.Map.of("dss.meta", "{\"duration\":\"6.5\"}")).toString();
        byte[] data = new org.json.JSONObject(java.util.Map.of("title", "Sample clip", "dlspec", dlspec)).toString().getBytes();
        androidx.media3.exoplayer.offline.DownloadRequest request = new androidx.media3.exoplayer.offline.DownloadRequest.Builder(
                "sample-clip", android.net.Uri.parse(server.base() + "/media/sample-clip/dash/manifest.mpd")).setData(data).build();
        // A download is built directly in the completed state, so no network or service is
        // involved.
        DownloadStatus status = DownloadStatus.getDownloadStatus(new androidx.media3.exoplayer.offline.Download(request,
                androidx.media3.exoplayer.offline.Download.STATE_COMPLETED, 0, 0, 1000, 0, 0));
        // 6.5 seconds gives 6000 ms, so the fraction is dropped before the value is scaled: 6.5
        // becomes 6, and 6 × 1000 gives 6000.
        assertEquals(6000, status.mediaInfo.duration);
        assertEquals("Sample clip", status.mediaInfo.title);
    }

    @Test
    public void stoppedDownloadWaitsUntilResumed() throws Exception {
        HostSetup.installProviders();
        HostSetup.validateNetwork();
        Context context = RuntimeEnvironment.getApplication();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(context);
        List<String> events = new CopyOnWriteArrayList<>();
        manager.addEventListener(new VdoDownloadManager.EventListener() {
            public void onQueued(String id, DownloadStatus s) { events.add("queued"); }
            public void onChanged(String id, DownloadStatus s) { events.add("changed " + s.status); }
            public void onFailed(String id, DownloadStatus s) { events.add("failed"); }
            public void onDeleted(String id) { events.add("deleted"); }
            public void onCompleted(String id, DownloadStatus s) { events.add("completed"); }
        });
        // Waiting for a recorded service start shows the download reached the service. Services
        // are not run until startServices is called.
        manager.saveOffline(requestFor(context, "sample-clip"));
        // the download is handed to the download service, which has not started it yet
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Stopped before the service has run the download.
        manager.stopDownload("sample-clip");
        // Twenty rounds of running services and idling 100 ms give a stopped download every chance
        // to run, and it must not complete.
        for (int i = 0; i < 20; i++) {
            HostSetup.startServices();
            idle(100);
        }
        assertFalse(events.toString(), events.contains("completed"));
        // The stopped download is listed as paused, not as lost.
        assertEquals(VdoDownloadManager.STATUS_PAUSED, savedItems(manager).get(0).status);

        // After resuming, services are run on each poll until the download completes.
        manager.resumeDownload("sample-clip");
        idleUntil(() -> {
            HostSetup.startServices();
            return events.contains("completed");
        });
        assertTrue(events.toString(), events.contains("completed"));
    }

    @Test
    public void licensedDownloadEndsInTheLicenceErrorPath() throws Exception {
        HostSetup.installProviders();
        HostSetup.validateNetwork();
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new CopyOnWriteArrayList<>();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(context);
        manager.addEventListener(new VdoDownloadManager.EventListener() {
            public void onQueued(String id, DownloadStatus s) { events.add("queued"); }
            public void onChanged(String id, DownloadStatus s) { events.add("changed"); }
            public void onFailed(String id, DownloadStatus s) { events.add("failed " + s.reason); }
            public void onDeleted(String id) { events.add("deleted"); }
            public void onCompleted(String id, DownloadStatus s) { events.add("completed"); }
        });
        // Session ids that already exist are kept, so only sessions opened by this download are
        // looked at.
        Set<String> sessions = server.analyticsSessions().keySet();
        manager.enqueueV2(requestFor(context, "dash-only"));
        idleUntil(() -> {
            HostSetup.startServices();
            return events.stream().anyMatch(e -> e.startsWith("failed") || e.equals("completed"));
        });
        // Widevine is absent here: the DRM session fails before any licence request
        assertEquals("[failed " + VdoDownloadManager.ERROR_DRM + "]", events.toString());
        // the licence helper that failed is released
        idleUntil(() -> liveThreads("ExoPlayer:OfflineLicenseHelper") == 0);
        // The licence helper runs on its own thread, and a count of zero shows it was released.
        assertEquals(0, liveThreads("ExoPlayer:OfflineLicenseHelper"));
        // the failure's event reaches the server in its analytics session's last document
        idleUntil(() -> offlineSessionEvents(sessions).contains("downloadError"));
        // The error code is written into the event as a JSON string.
        assertTrue(offlineSessionEvents(sessions), offlineSessionEvents(sessions).contains("\"errorCode\":\"" + VdoDownloadManager.ERROR_DRM + "\""));
    }

    /** A request for the served clear DASH video's lowest quality, built as the options fetcher builds it. */
    private static DownloadRequest requestFor(Context context, String videoId) throws Exception {
        // The stub serves each video's DASH manifest under /media/<id>/dash/.
        String manifest = server.base() + "/media/" + videoId + "/dash/manifest.mpd";
        List<Object> extracted = new ArrayList<>();
        // Extraction is asynchronous and ends with either the track list or an IOException. The
        // cast below assumes the track list.
        new TrackExtractor().prepare(context, manifest, new TrackExtractor.Listener() {
            public void onTracksReady(String url, TrackList tracks) { extracted.add(tracks); }
            public void onError(IOException e) { extracted.add(e); }
        });
        idleUntil(() -> !extracted.isEmpty());
        Track[] tracks = ((TrackList) extracted.get(0)).tracks;
        // The meta file comes from the stub's data directory, and its ${base} and ${licence}
        // placeholders are filled in so its URLs point at the running stub.
        String meta = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                System.getProperty("vendorstub.data"), "videos", videoId, "meta.json")))
                .replace("${base}", server.base()).replace("${licence}", server.licenceBase());
        com.ralronia.aegis.core.meta.JsonConfig spec = new com.ralronia.aegis.core.meta.JsonConfig(meta);
        MediaInfo info = new MediaInfo(3, videoId, spec.getTitle(), spec.getChannel(), spec.getDuration());
        String[] issued = server.issueOtp(videoId);
        // Auth JSON with the otp as token, the video id and the playback info.
        String auth = new org.json.JSONObject().put("token", issued[0]).put("videoId", videoId).put("playbackInfo", issued[1]).toString();
        DashDownloadOptions options = new DashDownloadOptions(videoId, info, tracks, meta, manifest, null,
                manifest, spec.getLicenseUrl(), auth, new ArrayList<>(), new ArrayList<>(), null);
        // -1 stays in place if no track of that type is found.
        int video = -1;
        int audio = -1;
        for (int i = 0; i < tracks.length; i++) {
            // Keeps the lowest bitrate video track; with video bitrates 800 and 300, the 300
            // track's index wins. For audio, the last audio track seen wins.
            if (tracks[i].type == Track.TYPE_VIDEO && (video < 0 || tracks[i].bitrate < tracks[video].bitrate)) {
                video = i;
            } else if (tracks[i].type == Track.TYPE_AUDIO) {
                audio = i;
            }
        }
        File folder = new File(context.getFilesDir(), "offline");
        // The selections are indices into tracks, and the files go under the app's offline folder.
        return new DownloadRequest.Builder(new DownloadSelections(options, new int[]{video, audio}), folder.getPath()).build();
    }

    @Test
    public void clearDashVideoIsSavedListedPlayedAndRemoved() throws Exception {
        HostSetup.installProviders();
        HostSetup.validateNetwork();
        Context context = RuntimeEnvironment.getApplication();
        // Baseline count of helper threads, taken before the extractor runs.
        long helpers = liveThreads("ExoPlayer:DownloadHelper");
        DownloadRequest request = requestFor(context, "sample-clip");
        // the track extractor releases its helper once it has the tracks
        idleUntil(() -> liveThreads("ExoPlayer:DownloadHelper") <= helpers);
        assertTrue(liveThreads("ExoPlayer:DownloadHelper") <= helpers);
        List<String> events = new CopyOnWriteArrayList<>();
        VdoDownloadManager manager = VdoDownloadManager.getInstance(context);
        manager.addEventListener(new VdoDownloadManager.EventListener() {
            public void onQueued(String id, DownloadStatus s) { events.add("queued " + id); }
            public void onChanged(String id, DownloadStatus s) { events.add("changed " + s.downloadPercent); }
            public void onFailed(String id, DownloadStatus s) { events.add("failed " + s.reason + " " + s.reasonDescription); }
            public void onDeleted(String id) { events.add("deleted " + id); }
            public void onCompleted(String id, DownloadStatus s) { events.add("completed " + id + " " + s.totalSizeBytes); }
        });
        // Ids of sessions that already exist, so the checks below see only the download's own
        // session.
        Set<String> sessions = server.analyticsSessions().keySet();
        manager.saveOffline(request);
        idleUntil(() -> {
            HostSetup.startServices();
            return events.stream().anyMatch(e -> e.startsWith("completed") || e.startsWith("failed"));
        });
        assertTrue(events.toString(), events.contains("queued sample-clip"));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("changed")));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("completed sample-clip")));

        // the download's events went to its offline analytics session
        idleUntil(() -> offlineSessionEvents(sessions).contains("\"type\":\"downloadChanged\",\"state\":3"));
        assertTrue(offlineSessionEvents(sessions), offlineSessionEvents(sessions).contains("\"type\":\"downloadChanged\",\"state\":3"));

        // listed, with the files on disk
        List<DownloadStatus> listed = savedItems(manager);
        assertEquals(1, listed.size());
        assertEquals(VdoDownloadManager.STATUS_COMPLETED, listed.get(0).status);
        // More than 20000 bytes shows that media data, not just the manifest, is on disk.
        assertTrue(String.valueOf(listed.get(0).bytesDownloaded), listed.get(0).bytesDownloaded > 20_000);

        // plays offline to its end
        com.ralronia.aegis.player.VdoPlayerSupportFragment fragment = new com.ralronia.aegis.player.VdoPlayerSupportFragment();
        com.ralronia.testing.PlayerHarness app = new com.ralronia.testing.PlayerHarness(fragment).initialize(fragment);
        // With the server stopped, the video can only play from what is on disk.
        server.stop();
        app.player.load(new com.ralronia.aegis.player.VdoInitParams.Builder().setOfflinePlayback("sample-clip")
                .skipMedia3VersionCheck().build());
        idleUntil(() -> app.has("loaded") || app.has("loadError") || app.has("error"));
        app.player.setPlayWhenReady(true);
        idleUntil(() -> app.has("ended") || app.has("error"));
        assertTrue(app.events.toString(), app.has("ended"));
        // Offline playback records when the item was last played.
        assertTrue(manager.getMediaIdLastPlayedTimeMap(new String[]{"sample-clip"}).containsKey("sample-clip"));
        app.player.release();
        // Releases the process-wide core before the server is started again for the rest of the
        // test.
        com.ralronia.aegis.core.playback.VdoSdkCore.release(context);
        server = VendorStubServer.startForSdk();

        // The deleted event comes first; the saved list empties later.
        manager.remove("sample-clip");
        idleUntil(() -> events.contains("deleted sample-clip"));
        assertTrue(events.toString(), events.contains("deleted sample-clip"));
        // the download's own removal finishes on the download thread
        for (int i = 0; i < 20 && !savedItems(manager).isEmpty(); i++) {
            idle(200);
        }
        assertEquals(0, savedItems(manager).size());
        // a status of a download that is gone counts as expired
        assertTrue(listed.get(0).isExpired(context));
    }
}
