/*
 * Drives the player fragment's UI under Robolectric against a local stub server: each test loads a
 * clip with an OTP the server issues, clicks controls and menu rows, then checks the player's
 * state or the views that result. The server is shared by all tests, started once before them and
 * stopped once after. Each test gets its own fragment, harness and player from the setup, and the
 * SDK core is released after it. Playback runs on other threads, so tests advance the main looper
 * and real time with idle and idleUntil rather than asserting at once. Sheets and result lists are
 * measured and laid out by hand so that their rows exist as children that can be clicked.
 */
package com.ralronia.aegis.ui;

import static com.ralronia.testing.PlayerHarness.find;
import static com.ralronia.testing.PlayerHarness.idle;
import static com.ralronia.testing.PlayerHarness.idleUntil;
import static com.ralronia.testing.PlayerHarness.otpParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;
import com.ralronia.testing.PlayerHarness;
import com.ralronia.zenplayer.HostSetup;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import vendorstub.VendorStubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerUiTest {
    /**
     * Shared by every test in the class; the server lives from startServer to stopServer.
     */
    private static VendorStubServer server;
    private PlayerHarness app;
    private VdoPlayerUIFragment fragment;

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
        fragment = new VdoPlayerUIFragment();
        app = new PlayerHarness(fragment);
        // A one-element array lets the anonymous listener hand the player out, since a captured
        // local must be effectively final.
        VdoPlayer[] player = new VdoPlayer[1];
        fragment.initialize(new PlayerHost.InitializationListener() {
            public void onInitializationSuccess(PlayerHost host, VdoPlayer p, boolean restored) {
                player[0] = p;
                // Registering the harness here records events such as "loaded" from the first
                // load, which load() and has() depend on.
                p.addPlaybackEventListener(app);
            }
            public void onInitializationFailure(PlayerHost host, ErrorDescription e) { }
            public void onDeInitializationSuccess() { }
        });
        // Surfaces are created again on each poll until initialization succeeds; after idleUntil's
        // 20 s cap the loop ends anyway, leaving app.player null.
        idleUntil(() -> {
            HostSetup.createSurfaces(app.activity.getWindow().getDecorView());
            return player[0] != null;
        });
        app.player = player[0];
    }

    @After
    public void stop() {
        // Each test builds its own activity, so the SDK core is released for that activity after
        // every test.
        com.ralronia.aegis.core.playback.VdoSdkCore.release(app.activity);
    }

    /**
     * The unchecked generic return means a wrong T fails only with a ClassCastException at the
     * caller's assignment; requireView throws if the fragment has no view.
     */
    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private void load() throws InterruptedException {
        // otpParams reads index 0 of the issued pair as the OTP and index 1 as the playback info.
        app.player.load(otpParams(server.issueOtp("sample-clip")));
        idleUntil(() -> app.has("loaded"));
        // Gives the main looper another 100 ms after the loaded event before the test continues.
        idle(100);
    }

    /** The list of the options sheet now shown, once it is laid out. */
    private RecyclerView openSheet() throws InterruptedException {
        // Holds the sheet found by the poll below; if more than one dialog child is visible and
        // has a view, the last one in the manager's list is kept.
        DialogFragment[] sheet = new DialogFragment[1];
        idleUntil(() -> {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child instanceof DialogFragment && child.getView() != null && child.isVisible()) {
                    sheet[0] = (DialogFragment) child;
                }
            }
            return sheet[0] != null;
        });
        RecyclerView list = find(sheet[0].requireView(), RecyclerView.class);
        // The list is measured at exactly 480 px wide and at most 2000 px tall, then laid out, so
        // that the RecyclerView creates its row children; without this getChildCount can be 0 and
        // row() finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    /**
     * Matches the text of the first TextView found depth first in each laid-out row, so only rows
     * that fit the layout can be found; on a miss the error lists each shown text followed by "|".
     */
    private static View row(RecyclerView list, String text) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String shown = find(list.getChildAt(i), TextView.class).getText().toString();
            if (shown.equals(text)) {
                return list.getChildAt(i);
            }
            rows.append(shown).append('|');
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    @Test
    public void controlsShowTheVideoAndActOnThePlayer() throws Exception {
        load();
        view(R.id.vdo_player_control_view).performClick();
        // Asserts the clip's duration as the controls show it.
        assertEquals("00:06", ((TextView) view(R.id.vdo_duration)).getText().toString());
        view(R.id.vdo_play_pause).performClick();
        TextView position = view(R.id.vdo_position);
        // The first play/pause click starts playback and the test waits until the position reads
        // 00:01; the second click pauses, which getPlayWhenReady confirms.
        idleUntil(() -> position.getText().toString().equals("00:01"));
        assertEquals("00:01", position.getText().toString());
        view(R.id.vdo_play_pause).performClick();
        assertFalse(app.player.getPlayWhenReady());

        // dragging the seek bar seeks the player
        SeekBar seekBar = view(R.id.vdo_seek_bar);
        // setProgress alone does not end a drag, so the listener is read from SeekBar's private
        // field and onStopTrackingTouch is called as a released drag would; two thirds of the max
        // on the six-second clip is about 4000 ms, hence the wait for 3900 and the 150 ms
        // tolerance.
        seekBar.setProgress(seekBar.getMax() * 2 / 3);
        ((SeekBar.OnSeekBarChangeListener) fieldOf(seekBar, "mOnSeekBarChangeListener")).onStopTrackingTouch(seekBar);
        idleUntil(() -> app.player.getCurrentTime() >= 3900);
        assertEquals(4000, app.player.getCurrentTime(), 150);

        // the menu's speed list sets the speed
        view(R.id.vdo_settings).performClick();
        // The first sheet opened is the settings menu; its rows are matched by the resource
        // strings.
        RecyclerView menu = openSheet();
        row(menu, app.activity.getString(R.string.vdo_video_speed)).performClick();
        // Gives the menu time to give way to the speed sheet before openSheet looks again.
        idle(500);
        // the speeds the meta's player config offers
        RecyclerView speeds = openSheet();
        // Counts the speed rows that were laid out.
        assertEquals(4, speeds.getChildCount());
        row(speeds, "1.5x").performClick();
        idleUntil(() -> app.player.getPlaybackSpeed() == 1.5f);
        assertEquals(1.5f, app.player.getPlaybackSpeed(), 0.001);
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, so the loop walks from the
     * runtime class up through each superclass; the first class declaring the name wins,
     * setAccessible allows private fields, and if none declares it NoSuchFieldException is thrown.
     */
    private static Object fieldOf(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void menuChaptersQualityAndSheets() throws Exception {
        load();
        view(R.id.vdo_player_control_view).performClick();
        view(R.id.vdo_settings).performClick();
        row(openSheet(), app.activity.getString(R.string.vdo_chapters)).performClick();
        idle(500);
        // The row text must match exactly, trailing space included; choosing the chapter at 00:02
        // seeks to 2000 ms within 100.
        row(openSheet(), "Tone • 00:02 ").performClick();
        idleUntil(() -> app.player.getCurrentTime() >= 2000);
        assertEquals(2000, app.player.getCurrentTime(), 100);

        view(R.id.vdo_settings).performClick();
        row(openSheet(), app.activity.getString(R.string.vdo_video_quality)).performClick();
        idle(500);
        // Choosing a fixed track turns adaptive selection off, so the test waits for isAdaptive to
        // be false and then checks the height of the first selected track.
        row(openSheet(), "36p, 90 kbps").performClick();
        idleUntil(() -> !app.player.isAdaptive());
        assertEquals(36, app.player.getSelectedTracks()[0].height);

        view(R.id.vdo_settings).performClick();
        row(openSheet(), app.activity.getString(R.string.vdo_clear_offline_videos)).performClick();
        idle(500);
        // The clear-offline row is checked by a SavedMediaSheet being present under its class name
        // as the tag.
        assertTrue(fragment.getChildFragmentManager().findFragmentByTag(
                com.ralronia.aegis.core.playback2.SavedMediaSheet.class.getName()) != null);
    }

    @Test
    public void captionSearchSeeksAndAboutShowsTheVersion() throws Exception {
        load();
        view(R.id.vdo_player_control_view).performClick();
        view(R.id.vdo_settings).performClick();
        row(openSheet(), app.activity.getString(R.string.vdo_caption_search)).performClick();
        idle(500);
        // The search UI is a plain Dialog rather than a child fragment, so it is taken from
        // ShadowDialog instead of openSheet.
        android.app.Dialog search = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.widget.SearchView) search.findViewById(R.id.et_search)).setQuery("hertz", false);
        RecyclerView results = search.findViewById(R.id.rv_search_result);
        // Setting the query without submitting fills the results later, hence the wait for a
        // non-zero item count.
        idleUntil(() -> results.getAdapter().getItemCount() > 0);
        // Laid out by hand as in openSheet, but at most 800 px tall, so the first result row
        // exists to click.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        results.layout(0, 0, 480, results.getMeasuredHeight());
        results.getChildAt(0).performClick();
        idleUntil(() -> app.player.getCurrentTime() >= 2000);
        assertEquals(2000, app.player.getCurrentTime(), 100);
        // Picking a result both seeks to its cue near 2 s and closes the search dialog.
        assertFalse(search.isShowing());

        view(R.id.vdo_settings).performClick();
        row(openSheet(), app.activity.getString(R.string.vdo_about_player)).performClick();
        idle(500);
        android.app.Dialog about = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("1.26.8-bg-zen-1", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void loadErrorIsShownWithItsCode() throws Exception {
        // The server has no video under this id, so the load fails and the harness records a
        // "loadError" event.
        app.player.load(otpParams(server.issueOtp("no-such-video")));
        idleUntil(() -> app.has("loadError"));
        TextView message = view(R.id.vdo_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        // The message view shows the error text followed by its code in parentheses.
        assertEquals("video not found (5135)", message.getText().toString());
    }

    @Test
    public void fullscreenTogglesTheOrientation() throws Exception {
        load();
        view(R.id.vdo_player_control_view).performClick();
        view(R.id.vdo_fullscreen).performClick();
        idle(200);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        // Back leaves fullscreen, and the requested orientation must no longer be sensor
        // landscape.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        idle(200);
        assertTrue(app.activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Test
    public void fullscreenBeforeThePlayerIsUp() throws Exception {
        // This fragment is added to its own activity but is never initialized, so entering
        // fullscreen must leave the orientation unspecified.
        VdoPlayerUIFragment early = new VdoPlayerUIFragment();
        PlayerHarness other = new PlayerHarness(early);
        early.enterFullScreen();
        idle(200);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, other.activity.getRequestedOrientation());
    }

    @Test
    public void pinchOutZoomsInWhateverItsLastStep() throws Exception {
        load();
        View controls = view(R.id.vdo_player_control_view);
        // two fingers move apart, then the last move brings them a little closer
        int[][] moves = new int[12][];
        for (int i = 0; i < 11; i++) {
            moves[i] = new int[]{150 - 10 * i, 250 + 10 * i};
        }
        moves[11] = new int[]{52, 348};
        long t = android.os.SystemClock.uptimeMillis();
        controls.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100));
        // The second pointer's index, 1, is shifted into the action's pointer-index bits, marking
        // it as the pointer that goes down or up.
        controls.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), moves[0]));
        for (int i = 1; i < moves.length; i++) {
            controls.dispatchTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, moves[i]));
        }
        controls.dispatchTouchEvent(touch(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), moves[moves.length - 1]));
        controls.dispatchTouchEvent(touch(t, t + 140, MotionEvent.ACTION_UP, 52));
        idle(100);
        // Despite the last step narrowing the gap, the overall spread must switch the player view
        // to zoom.
        assertEquals(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                find(fragment.requireView(), com.ralronia.aegis.player.VdoPlayerView.class).getResizeMode());
    }

    /** A touch of one finger per x given, all at y 150. */
    private static MotionEvent touch(long down, long time, int action, int... xs) {
        // Pointer ids are the array indices 0 to n-1, each a finger at y 150 with pressure and
        // size 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 150;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state, button state, device id, edge flags and flags are 0 and both precisions are
        // 1, with a touchscreen source.
        return MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void replacedAndReleasedWatermarksStopRunning() throws Exception {
        // Built directly in the activity at 320 by 180, apart from any player.
        WatermarkView watermark = new WatermarkView(app.activity);
        app.activity.addContentView(watermark, new android.view.ViewGroup.LayoutParams(320, 180));
        com.ralronia.aegis.core.watermark.WatermarkConfig[] configs = com.ralronia.aegis.core.dash.VdoUtils.parseRichTextCues(
                "[{\"type\":\"rtext\",\"text\":\"viewer\",\"color\":\"#ffcc00\",\"alpha\":0.8,\"size\":12,\"interval\":2000,\"skip\":0}]");
        // Setting the configs twice replaces the first run with a second before the view is
        // released.
        watermark.setWms(configs);
        idle(100);
        watermark.setWms(configs);
        idle(100);
        watermark.release();
        // After release the invalidated flag is cleared, and 10 s of looper time, five times the
        // 2000 ms interval, must pass without any redraw request.
        org.robolectric.Shadows.shadowOf(watermark).clearWasInvalidated();
        idle(10_000);
        assertFalse(org.robolectric.Shadows.shadowOf(watermark).wasInvalidated());
    }

    @Test
    public void watermarkFromTheMetaIsDrawn() throws Exception {
        load();
        WatermarkView watermark = find(fragment.requireView(), WatermarkView.class);
        assertNotNull(watermark);
        idle(100);
        // Math.max keeps both sides at 1 or more, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, watermark.getWidth()), Math.max(1, watermark.getHeight()), Bitmap.Config.ARGB_8888);
        watermark.draw(new Canvas(bitmap));
        int drawn = 0;
        // Counts every pixel whose ARGB value is non-zero; more than 20 means the watermark was
        // drawn.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                drawn += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue("watermark pixels: " + drawn, drawn > 20);
    }
}
