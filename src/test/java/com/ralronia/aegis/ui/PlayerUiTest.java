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
        VdoPlayer[] player = new VdoPlayer[1];
        fragment.initialize(new PlayerHost.InitializationListener() {
            public void onInitializationSuccess(PlayerHost host, VdoPlayer p, boolean restored) {
                player[0] = p;
                p.addPlaybackEventListener(app);
            }
            public void onInitializationFailure(PlayerHost host, ErrorDescription e) { }
            public void onDeInitializationSuccess() { }
        });
        idleUntil(() -> {
            HostSetup.createSurfaces(app.activity.getWindow().getDecorView());
            return player[0] != null;
        });
        app.player = player[0];
    }

    @After
    public void stop() {
        com.ralronia.aegis.core.playback.VdoSdkCore.release(app.activity);
    }

    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private void load() throws InterruptedException {
        app.player.load(otpParams(server.issueOtp("sample-clip")));
        idleUntil(() -> app.has("loaded"));
        idle(100);
    }

    /** The list of the options sheet now shown, once it is laid out. */
    private RecyclerView openSheet() throws InterruptedException {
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
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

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
        assertEquals("00:06", ((TextView) view(R.id.vdo_duration)).getText().toString());
        view(R.id.vdo_play_pause).performClick();
        TextView position = view(R.id.vdo_position);
        idleUntil(() -> position.getText().toString().equals("00:01"));
        assertEquals("00:01", position.getText().toString());
        view(R.id.vdo_play_pause).performClick();
        assertFalse(app.player.getPlayWhenReady());

        // dragging the seek bar seeks the player
        SeekBar seekBar = view(R.id.vdo_seek_bar);
        seekBar.setProgress(seekBar.getMax() * 2 / 3);
        ((SeekBar.OnSeekBarChangeListener) fieldOf(seekBar, "mOnSeekBarChangeListener")).onStopTrackingTouch(seekBar);
        idleUntil(() -> app.player.getCurrentTime() >= 3900);
        assertEquals(4000, app.player.getCurrentTime(), 150);

        // the menu's speed list sets the speed
        view(R.id.vdo_settings).performClick();
        RecyclerView menu = openSheet();
        row(menu, app.activity.getString(R.string.vdo_video_speed)).performClick();
        idle(500);
        // the speeds the meta's player config offers
        RecyclerView speeds = openSheet();
        assertEquals(4, speeds.getChildCount());
        row(speeds, "1.5x").performClick();
        idleUntil(() -> app.player.getPlaybackSpeed() == 1.5f);
        assertEquals(1.5f, app.player.getPlaybackSpeed(), 0.001);
    }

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
        row(openSheet(), "Tone • 00:02 ").performClick();
        idleUntil(() -> app.player.getCurrentTime() >= 2000);
        assertEquals(2000, app.player.getCurrentTime(), 100);

        view(R.id.vdo_settings).performClick();
        row(openSheet(), app.activity.getString(R.string.vdo_video_quality)).performClick();
        idle(500);
        row(openSheet(), "36p, 90 kbps").performClick();
        idleUntil(() -> !app.player.isAdaptive());
        assertEquals(36, app.player.getSelectedTracks()[0].height);

        view(R.id.vdo_settings).performClick();
        row(openSheet(), app.activity.getString(R.string.vdo_clear_offline_videos)).performClick();
        idle(500);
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
        android.app.Dialog search = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.widget.SearchView) search.findViewById(R.id.et_search)).setQuery("hertz", false);
        RecyclerView results = search.findViewById(R.id.rv_search_result);
        idleUntil(() -> results.getAdapter().getItemCount() > 0);
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        results.layout(0, 0, 480, results.getMeasuredHeight());
        results.getChildAt(0).performClick();
        idleUntil(() -> app.player.getCurrentTime() >= 2000);
        assertEquals(2000, app.player.getCurrentTime(), 100);
        assertFalse(search.isShowing());

        view(R.id.vdo_settings).performClick();
        row(openSheet(), app.activity.getString(R.string.vdo_about_player)).performClick();
        idle(500);
        android.app.Dialog about = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("1.26.8-bg-zen-1", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void loadErrorIsShownWithItsCode() throws Exception {
        app.player.load(otpParams(server.issueOtp("no-such-video")));
        idleUntil(() -> app.has("loadError"));
        TextView message = view(R.id.vdo_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("video not found (5135)", message.getText().toString());
    }

    @Test
    public void fullscreenTogglesTheOrientation() throws Exception {
        load();
        view(R.id.vdo_player_control_view).performClick();
        view(R.id.vdo_fullscreen).performClick();
        idle(200);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        idle(200);
        assertTrue(app.activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Test
    public void watermarkFromTheMetaIsDrawn() throws Exception {
        load();
        WatermarkView watermark = find(fragment.requireView(), WatermarkView.class);
        assertNotNull(watermark);
        idle(100);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, watermark.getWidth()), Math.max(1, watermark.getHeight()), Bitmap.Config.ARGB_8888);
        watermark.draw(new Canvas(bitmap));
        int drawn = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                drawn += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue("watermark pixels: " + drawn, drawn > 20);
    }
}
