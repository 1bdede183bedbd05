/*
 * Hosts a player fragment in a new activity, or wraps an activity that is already running, gets
 * hold of its player and records each playback callback as a short string in events, which has()
 * searches by prefix. The player comes from initialize, from listenToPlayerView, or is set
 * directly by a test. Static helpers find views depth first, build init params from an issued OTP
 * pair and advance time. idle runs the main looper for a span and sleeps briefly so other threads
 * progress, and idleUntil repeats it until a condition holds.
 */
package com.ralronia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.zenplayer.HostSetup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** An app's activity holding a player fragment, with the events its player reports. */
public final class PlayerHarness implements VdoPlayer.PlaybackEventListener {
    /**
     * A copy-on-write list lets has() iterate while callbacks are appending.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final AppCompatActivity activity;
    /** The activity's lifecycle, for a harness that built the activity itself. */
    public final ActivityController<AppCompatActivity> lifecycle;
    /**
     * Left public and mutable so that initialize, listenToPlayerView or a test can set it.
     */
    public VdoPlayer player;

    public PlayerHarness(Fragment fragment) throws Exception {
        HostSetup.installProviders();
        // setup() takes the activity through create, start and resume, and commitNow ensures the
        // fragment's view exists before the constructor returns.
        lifecycle = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = lifecycle.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /** An activity the app started itself; its player view's player is listened to once it has one. */
    public PlayerHarness(AppCompatActivity activity) {
        this.activity = activity;
        // No controller exists here, so lifecycle is usable only with the fragment constructor.
        this.lifecycle = null;
    }

    /** Runs the activity until its player view has a player, and listens to that player. */
    public PlayerHarness listenToPlayerView() throws InterruptedException {
        // On each poll surfaces are created, the first PlayerHost is found depth first, and its
        // player is taken; getPlayer throwing before it is ready is caught and retried, and after
        // 20 s the loop gives up with player null.
        idleUntil(() -> {
            android.view.View root = activity.getWindow().getDecorView();
            HostSetup.createSurfaces(root);
            PlayerHost host = find(root, PlayerHost.class);
            try {
                // The null check makes the harness listen to the player once, though the poll
                // repeats.
                if (host != null && player == null) {
                    player = host.getPlayer();
                    player.addPlaybackEventListener(this);
                }
            } catch (Exception notYet) {
                player = null;
            }
            return player != null;
        });
        return this;
    }

    /** The first view under the root, depth first, that matches. */
    public static android.view.View find(android.view.View view, Predicate<android.view.View> match) {
        // The view itself is tested first, then its children recursively in index order; null if
        // none matches.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T> T find(android.view.View view, Class<T> type) {
        // Casting null gives null, so a missing view reaches the caller as null, not an exception.
        return type.cast(find(view, type::isInstance));
    }

    /** Initializes the host as an app does, once its views are up, and listens to its player. */
    public PlayerHarness initialize(PlayerHost host) throws InterruptedException {
        host.initialize(new PlayerHost.InitializationListener() {
            public void onInitializationSuccess(PlayerHost h, VdoPlayer p, boolean restored) {
                player = p;
                p.addPlaybackEventListener(PlayerHarness.this);
            }
            // A failure is recorded as "initFailure <code>", but player stays null, so the wait
            // below runs its full 20 s.
            public void onInitializationFailure(PlayerHost h, ErrorDescription e) { events.add("initFailure " + e.errorCode); }
            public void onDeInitializationSuccess() { }
        });
        idleUntil(() -> {
            HostSetup.createSurfaces(activity.getWindow().getDecorView());
            return player != null;
        });
        return this;
    }

    public static VdoInitParams otpParams(String[] issued) {
        return new VdoInitParams.Builder().setOtp(issued[0]).setPlaybackInfo(issued[1]).skipMedia3VersionCheck().build();
    }

    public static void idle(long ms) throws InterruptedException {
        // idleFor advances the main looper's clock by ms and runs the tasks that come due, while
        // the real sleep is at most 25 ms; idle(500) thus covers 500 ms of looper time but sleeps
        // only 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(Math.min(ms, 25));
    }

    /** Runs the main looper (and real time for the other threads) until done, 20 s at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each step, up to 400 steps of 50 ms, which is 20 s of
        // looper time but only about 10 s of real sleep; on timeout it returns quietly, so callers
        // assert afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(50);
        }
    }

    /** How many live threads have the name. */
    public static long liveThreads(String name) {
        // Counts only live threads whose names match exactly.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals(name)).count();
    }

    /**
     * Prefix match: "loadError" matches "loadError 5135 …", while "loaded" does not match
     * "loading".
     */
    public boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    public void onLoading(VdoInitParams p) { events.add("loading"); }
    public void onLoaded(VdoInitParams p) { events.add("loaded"); }
    public void onLoadError(VdoInitParams p, ErrorDescription e) { events.add("loadError " + e.errorCode + " " + e.errorMsg); }
    public void onError(VdoInitParams p, ErrorDescription e) { events.add("error " + e.errorCode + " " + e.errorMsg); }
    public void onMediaEnded(VdoInitParams p) { events.add("ended"); }
    public void onMetaDataLoaded(PlayerOption o) { events.add("meta " + o.getTitle()); }
    public void onTracksChanged(Track[] available, Track[] selected) { events.add("tracks " + available.length + " " + selected.length); }
    public void onPlaybackSpeedChanged(float speed) { events.add("speed " + speed); }
    public void onPlayerStateChanged(boolean playWhenReady, int state) { events.add("state " + playWhenReady + " " + state); }
    public void onSeekTo(long ms) { events.add("seek " + ms); }
    public void onProgress(long ms) { events.add("progress " + ms); }
    /**
     * Buffer updates are the one callback that adds no event.
     */
    public void onBufferUpdate(long ms) { }
}
