/*
 * Robolectric tests drive the cast player against a mocked remote media client and a local stub
 * server that issues OTPs. One test follows a load from the OTP to the media load request sent to
 * the receiver, then maps the receiver's status callbacks to listener events. Another checks that
 * releasing the player right after load stops any load from reaching the receiver. A third checks
 * the volume step shown for a session and that the connect view's title observer lives only while
 * the view is on screen.
 */
package com.ralronia.aegis.cast;

import static com.ralronia.testing.PlayerHarness.idleUntil;
import static com.ralronia.testing.PlayerHarness.otpParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.cast.internal.volume.RemoteVolumeController;
import com.ralronia.aegis.core.usage.ApiUsageSyncScheduler;
import com.ralronia.testing.PlayerHarness;
import com.ralronia.zenplayer.HostSetup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import vendorstub.VendorStubServer;

@RunWith(RobolectricTestRunner.class)
public class CastPlayerTest {

    @Test
    public void loadSendsTheVideoToTheReceiverAndFollowsItsState() throws Exception {
        HostSetup.installProviders();
        VendorStubServer server = VendorStubServer.startForSdk();
        // the SDK's start-up, as the player UI runs it before it creates the cast player
        ApiUsageSyncScheduler.getInstance(RuntimeEnvironment.getApplication());
        RemoteMediaClient receiver = mock(RemoteMediaClient.class);
        CastContext castContext = connected(receiver);

        CastVdoPlayer player = new CastVdoPlayer(castContext);
        // The harness gets a null activity here; the test reads only its events list, which is
        // filled through the listener callbacks.
        PlayerHarness app = new PlayerHarness((androidx.appcompat.app.AppCompatActivity) null);
        player.addPlaybackEventListener(app);
        String[] issued = server.issueOtp("sample-clip");
        // issueOtp returns an array whose second element must come back unchanged as the custom
        // data's playbackInfo.
        player.load(otpParams(issued));
        // Loading is asynchronous, so the test idles until Mockito has recorded a call named load
        // on the receiver mock, instead of waiting a fixed time.
        idleUntil(() -> mockingDetails(receiver).getInvocations().stream()
                .anyMatch(call -> call.getMethod().getName().equals("load")));

        ArgumentCaptor<MediaLoadRequestData> request = ArgumentCaptor.forClass(MediaLoadRequestData.class);
        verify(receiver).load(request.capture());
        MediaInfo media = request.getValue().getMediaInfo();
        assertEquals(server.base() + "/media/sample-clip/dash/manifest.mpd?auth=:authToken", media.getContentId());
        assertEquals("application/dash+xml", media.getContentType());
        MediaTrack caption = media.getMediaTracks().get(0);
        assertEquals(MediaTrack.TYPE_TEXT, caption.getType());
        assertEquals(server.base() + "/media/sample-clip/captions/en.vtt", caption.getContentId());
        // Exactly one track id, 1, must be marked active in the request.
        assertTrue(Arrays.equals(new long[]{1}, request.getValue().getActiveTrackIds()));
        JSONObject custom = media.getCustomData();
        assertEquals(issued[1], custom.getString("playbackInfo"));
        assertEquals("Sample clip", new JSONObject(custom.getString("meta")).getString("title"));

        // the receiver reports playing, then idle at the end of the media
        ArgumentCaptor<RemoteMediaClient.Callback> callback = ArgumentCaptor.forClass(RemoteMediaClient.Callback.class);
        // atLeastOnce allows several registrations; getValue returns the last callback captured.
        verify(receiver, atLeastOnce()).registerCallback(callback.capture());
        // Each stub is set before onStatusUpdated, so the player reads the new state while
        // handling that callback.
        when(receiver.getPlayerState()).thenReturn(MediaStatus.PLAYER_STATE_PLAYING);
        callback.getValue().onStatusUpdated();
        when(receiver.getPlayerState()).thenReturn(MediaStatus.PLAYER_STATE_IDLE);
        when(receiver.isPaused()).thenReturn(false);
        callback.getValue().onStatusUpdated();
        // loaded comes from the load. The playing update adds one state event, and the idle,
        // not-paused update adds ended followed by a second state event, in exactly this order.
        assertEquals(Arrays.asList("loaded", "state true 3", "ended", "state true 4"), app.events);
        server.stop();
    }

    @Test
    public void releasedPlayerLoadsNothing() throws Exception {
        HostSetup.installProviders();
        VendorStubServer server = VendorStubServer.startForSdk();
        ApiUsageSyncScheduler.getInstance(RuntimeEnvironment.getApplication());
        RemoteMediaClient receiver = mock(RemoteMediaClient.class);
        CastVdoPlayer player = new CastVdoPlayer(connected(receiver));
        // the app leaves while the video's meta is still on its way
        player.load(otpParams(server.issueOtp("sample-clip")));
        // release comes right after load, before the player can finish its asynchronous work,
        // which is the window this test covers.
        player.release();
        // One idle of 3000 plus forty of 50 gives 3000 + 40 × 50 = 5000 in all, letting late
        // posted work run so that a stray load would be recorded.
        PlayerHarness.idle(3000);
        for (int i = 0; i < 40; i++) {
            PlayerHarness.idle(50);
        }
        // any(MediaLoadRequestData.class) rules out every load call on the receiver, whatever its
        // request.
        verify(receiver, never()).load(any(MediaLoadRequestData.class));
        server.stop();
    }

    @Test
    public void connectViewAndVolumeFollowTheSession() throws Exception {
        CastSession session = mock(CastSession.class);
        when(session.getVolume()).thenReturn(0.15);
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        int[] shown = new int[1];
        // attach pushes the session volume to the listener before returning, since the assertion
        // follows with no idling; 0.15 must arrive as the step 3.
        new RemoteVolumeController(session, (current, max) -> shown[0] = current).attach();
        assertEquals(3, shown[0]);

        // no media on the receiver yet: the view follows the cast player's title while it is shown
        CastContext castContext = mock(CastContext.class);
        // Only the session manager is stubbed, and as a bare mock it returns null for the current
        // session, so the view sees no media on a receiver.
        when(castContext.getSessionManager()).thenReturn(mock(SessionManager.class));
        androidx.appcompat.app.AppCompatActivity activity = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        CastConnectView view = new CastConnectView(activity);
        view.setCastContext(castContext);
        activity.setContentView(view);
        androidx.lifecycle.MutableLiveData<String> title = new androidx.lifecycle.MutableLiveData<>();
        // The second identical call must not break the later checks: the title still has to reach
        // the view, and no observer may remain afterwards.
        view.updateView(true, "the-info", title);
        view.updateView(true, "the-info", title);
        title.setValue("Sample clip");
        // Setting the LiveData value must update the tvTitle text at once, with no idling.
        assertEquals("Sample clip", ((android.widget.TextView) view.findViewById(com.ralronia.aegis.R.id.tvTitle)).getText().toString());
        // Replacing the content view takes the cast view off screen, and its observer must then be
        // gone from the title LiveData.
        activity.setContentView(new android.view.View(activity));
        assertFalse(title.hasObservers());
    }

    /** Stand-ins for the device side: a connected session with its remote media client. */
    private static CastContext connected(RemoteMediaClient receiver) {
        // Each mock returns the next, so
        // getSessionManager().getCurrentCastSession().getRemoteMediaClient() reaches the given
        // receiver.
        CastSession session = mock(CastSession.class);
        SessionManager sessions = mock(SessionManager.class);
        CastContext castContext = mock(CastContext.class);
        when(castContext.getSessionManager()).thenReturn(sessions);
        when(sessions.getCurrentCastSession()).thenReturn(session);
        when(session.getRemoteMediaClient()).thenReturn(receiver);
        // The receiver starts idle, so any state read before a test stubs it reports no playback.
        when(receiver.getPlayerState()).thenReturn(MediaStatus.PLAYER_STATE_IDLE);
        return castContext;
    }
}
