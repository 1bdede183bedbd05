package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vendorstub.VendorStubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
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
    public void servedVideoLoadsPlaysAndEnds() throws Exception {
        com.ralronia.zenplayer.HostSetup.installProviders();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        List<String> events = new ArrayList<>();
        VdoPlayer[] player = new VdoPlayer[1];
        fragment.initialize(new PlayerHost.InitializationListener() {
            public void onInitializationSuccess(PlayerHost host, VdoPlayer p, boolean restored) { player[0] = p; }
            public void onInitializationFailure(PlayerHost host, ErrorDescription e) { events.add("init failure " + e); }
            public void onDeInitializationSuccess() { }
        });
        com.ralronia.zenplayer.HostSetup.createSurfaces(fragment.requireView());
        idle(500);
        player[0].addPlaybackEventListener(new Recorder(events));
        String[] otp = server.issueOtp("sample-clip");
        player[0].load(new VdoInitParams.Builder().setOtp(otp[0]).setPlaybackInfo(otp[1]).setAutoplay(true).skipMedia3VersionCheck().build());
        for (int i = 0; i < 300 && !events.contains("ended") && !events.toString().contains("rror"); i++) {
            idle(100);
            if (events.contains("loaded") && !player[0].getPlayWhenReady()) {
                // online media without a licence exchange waits for the app to start it
                player[0].setPlayWhenReady(true);
            }
        }
        System.out.println(events);
        assertTrue(events.toString(), events.contains("ended"));
    }

    static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(Math.min(ms, 50));
    }

    static class Recorder implements VdoPlayer.PlaybackEventListener {
        final List<String> events;
        Recorder(List<String> events) { this.events = events; }
        public void onLoading(VdoInitParams p) { events.add("loading"); }
        public void onLoaded(VdoInitParams p) { events.add("loaded"); }
        public void onLoadError(VdoInitParams p, ErrorDescription e) { events.add("loadError " + e.errorCode + " " + e.errorMsg); }
        public void onError(VdoInitParams p, ErrorDescription e) { events.add("error " + e.errorCode + " " + e.errorMsg); }
        public void onMediaEnded(VdoInitParams p) { events.add("ended"); }
        public void onMetaDataLoaded(PlayerOption o) { events.add("meta"); }
        public void onTracksChanged(Track[] a, Track[] s) { events.add("tracks " + a.length); }
        public void onPlaybackSpeedChanged(float s) { events.add("speed " + s); }
        public void onPlayerStateChanged(boolean pwr, int state) { events.add("state " + pwr + " " + state); }
        public void onSeekTo(long t) { events.add("seek " + t); }
        public void onProgress(long t) { events.add("progress " + t); }
        public void onBufferUpdate(long t) { }
    }
}
