/*
 * Checks small rules of the core library under Robolectric. It covers how a token is told from an
 * otp, how the manifest URL's auth placeholder is filled, the video-id encoding round trip, host
 * swapping, counting played seconds in chunks, and a network LiveData that follows the default
 * network. Each test builds its own objects and shares no state. The network test drives
 * Robolectric's shadow connectivity manager and the main looper by hand.
 */
package com.ralronia.aegis.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralronia.aegis.core.analytics.ChunkCounter;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.network.NetworkLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void tokenAndUrlRules() throws Exception {
        // a token has exactly two dotted parts; anything else is an otp
        assertTrue(VdoUtils.isDottedPair("header.payload"));
        // Three dotted parts is one too many, so this string counts as an otp.
        assertFalse(VdoUtils.isDottedPair("a.b.c"));
        // With no dot at all, the string is an otp.
        assertFalse(VdoUtils.isDottedPair("0123abcd"));
        // the manifest URL must end with its auth placeholder
        assertEquals("https://m.example/v.mpd?a=eyJ", VdoUtils.replaceAuthToken("https://m.example/v.mpd?a=:authToken", "eyJ"));
        // A URL without the placeholder is rejected rather than returned unchanged.
        assertThrows(IllegalArgumentException.class, () -> VdoUtils.replaceAuthToken("https://m.example/v.mpd", "eyJ"));
        // playback info carries the video id as Base64 JSON
        assertEquals("sample-clip", VdoUtils.decodeVideoId(VdoUtils.encodeVideoId("sample-clip")));
        // a fallback host keeps the scheme, path and query of the original
        assertEquals("https://b.example/wv/x?k=1", VdoUtils.replaceUrlHost("https://a.example/wv/x?k=1", "https://b.example:8443/other"));
    }

    @Test
    public void playedSecondsAreCountedInTwentySecondChunks() {
        // A 45-second duration gives three twenty-second chunks. Positions 1 and 20 fall in the
        // first chunk, 21 in the second and 45 in the third, which gives {2, 1, 1}.
        ChunkCounter counter = new ChunkCounter(45);
        counter.registerPosition(1);
        counter.registerPosition(20);
        counter.registerPosition(21);
        counter.registerPosition(45);
        assertArrayEquals(new int[]{2, 1, 1}, counter.getCounts());
        // Positions run from 1 to the duration. 46 is past the end and 0 is below the first
        // second, so both are rejected.
        assertThrows(IllegalArgumentException.class, () -> counter.registerPosition(46));
        assertThrows(IllegalArgumentException.class, () -> counter.registerPosition(0));
    }

    @Test
    public void networkStateFollowsTheDefaultNetwork() {
        NetworkLiveData network = new NetworkLiveData(new WeakReference<>(RuntimeEnvironment.getApplication()));
        List<Boolean> values = new ArrayList<>();
        network.observeForever(values::add);
        // Draining the main looper delivers the value that the LiveData posted when it gained its
        // observer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, values.get(values.size() - 1));
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The shadow keeps every registered callback. Calling onLost on each one simulates the
        // default network dropping away.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, values.get(values.size() - 1));
    }
}
