/*
 * Checks that, with the continue-on-exit playback behavior, the player lives in the media session
 * service and keeps playing after the activity stops. It applies the setting, has HostSetup serve
 * binds of the playback service under the session service interface, and loads a served video
 * through the fragment's player. It then reads the session's player directly and compares its
 * position before and after the activity is paused and stopped. The stub server belongs to this
 * test alone and is stopped at its end.
 */
package com.ralronia.aegis.player;

import static com.ralronia.testing.PlayerHarness.idleUntil;
import static com.ralronia.testing.PlayerHarness.otpParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.session.MediaSessionService;

import com.ralronia.aegis.player.internal.VdoPlaybackService;
import com.ralronia.testing.PlayerHarness;
import com.ralronia.zenplayer.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendorstub.VendorStubServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackTest {

    @Test
    public void inBackgroundModeThePlayerLivesInThePlaybackService() throws Exception {
        VendorStubServer server = VendorStubServer.startForSdk();
        // Applied to the application before the fragment and its player are created.
        new VdoPlayerSetting.Builder()
                .setPlaybackBehavior(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT)
                .build()
                .applySettings(RuntimeEnvironment.getApplication());
        // Binds to the session interface are served by this service instance, so the test can ask
        // it for its session directly.
        VdoPlaybackService service = HostSetup.serveBinds(VdoPlaybackService.class, MediaSessionService.SERVICE_INTERFACE);
        VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
        PlayerHarness app = new PlayerHarness(fragment).initialize(fragment);

        app.player.load(otpParams(server.issueOtp("sample-clip")));
        idleUntil(() -> app.has("loaded"));
        app.player.setPlayWhenReady(true);
        idleUntil(() -> app.has("progress"));
        // the service's session plays the video that the view's controller loaded
        androidx.media3.common.Player sessionPlayer = service.onGetSession(null).getPlayer();
        assertTrue(sessionPlayer.isPlaying());
        assertEquals("sample-clip", sessionPlayer.getCurrentMediaItem().mediaId);
        // At least one controller is connected to the session.
        assertFalse(service.onGetSession(null).getConnectedControllers().isEmpty());
        // playback goes on in the service after the app's activity is stopped
        app.lifecycle.pause().stop();
        // The position must advance more than a second past the point where the activity stopped.
        long stoppedAt = sessionPlayer.getCurrentPosition();
        idleUntil(() -> sessionPlayer.getCurrentPosition() > stoppedAt + 1000);
        assertTrue(sessionPlayer.getCurrentPosition() + " after " + stoppedAt, sessionPlayer.isPlaying()
                && sessionPlayer.getCurrentPosition() > stoppedAt + 1000);
        server.stop();
    }
}
