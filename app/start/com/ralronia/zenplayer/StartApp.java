package com.ralronia.zenplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.PlayerHostNotReadyException;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import vendorstub.VendorStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The start command (see README): starts the app under Robolectric, its host here. Launches the
 * manifest's launcher activity, or {@code -Dstart.activity=<class>} with {@code -Dstart.extras=k=v,...}
 * (strings; {@code k:int=1} and {@code k:bool=true} for typed extras) and {@code -Dstart.data=<uri>};
 * runs the main looper for {@code -Dstart.seconds} (default 3), clicking the views named by
 * {@code -Dstart.click=id,...} one second apart on the way; prints the visible views with their
 * texts and writes {@code target/screen.png}. The replacement vendor server runs meanwhile;
 * {@code -Dstart.video=<id>} has it issue an otp for one of its videos, given to the activity as
 * the extras {@code otp} and {@code pi}, or put into {@code start.data} for {otp} and {pi}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final Set<View> LISTENED = Collections.newSetFromMap(new WeakHashMap<>());

    @Test
    public void start() throws Exception {
        HostSetup.installProviders();
        HostSetup.registerVideoDecoder();
        HostSetup.validateNetwork();
        VendorStubServer server = VendorStubServer.startForSdk();
        System.out.println("vendor server: " + server.base());
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            String key = eq > 0 ? extra.substring(0, eq) : "";
            String value = extra.substring(eq + 1);
            if (key.endsWith(":int")) {
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":bool")) {
                intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            } else if (eq > 0) {
                intent.putExtra(key, value);
            }
        }
        String data = System.getProperty("start.data", "");
        String video = System.getProperty("start.video", "");
        if (!video.isEmpty()) {
            String[] issued = server.issueOtp(video);
            if (data.isEmpty()) {
                intent.putExtra("otp", issued[0]).putExtra("pi", issued[1]);
            }
            data = data.replace("{otp}", issued[0]).replace("{pi}", issued[1]);
        }
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(activityClass, intent).setup();
        for (String click : System.getProperty("start.click", "").split(",")) {
            if (!click.isEmpty()) {
                run(1000);
                View view = find(click);
                System.out.println("click #" + click + (view != null && view.performClick() ? "" : ": not found"));
            }
        }
        run((long) (Double.parseDouble(System.getProperty("start.seconds", "3")) * 1000));
        List<View> windows = windows();
        StringBuilder screen = new StringBuilder();
        for (View root : windows) {
            screen.append("== window ").append(root.getClass().getSimpleName()).append('\n');
            print(root, 0, screen);
        }
        System.out.println(screen);
        screenshot(windows, new File("target/screen.png"));
        server.stop();
    }

    private static void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (View root : windows()) {
                HostSetup.createSurfaces(root);
                listenToPlayers(root);
            }
            // background threads (network, player) run in real time; the main looper follows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Prints the events of the player of each player view, once it has one. */
    private static void listenToPlayers(View view) {
        if (view instanceof PlayerHost && LISTENED.add(view)) {
            try {
                ((PlayerHost) view).getPlayer().addPlaybackEventListener(new EventPrinter());
            } catch (PlayerHostNotReadyException | RuntimeException e) {
                LISTENED.remove(view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                listenToPlayers(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static final class EventPrinter implements VdoPlayer.PlaybackEventListener {
        private long lastProgressSecond = -1;

        private static void print(String event) {
            System.out.println("player: " + event);
        }

        public void onLoading(VdoInitParams params) { print("loading"); }
        public void onLoaded(VdoInitParams params) { print("loaded"); }
        public void onLoadError(VdoInitParams params, ErrorDescription error) { print("load error " + error); }
        public void onError(VdoInitParams params, ErrorDescription error) { print("error " + error); }
        public void onMediaEnded(VdoInitParams params) { print("ended"); }
        public void onMetaDataLoaded(PlayerOption option) { print("meta " + option.getTitle()); }
        public void onTracksChanged(Track[] available, Track[] selected) { print("tracks " + available.length + " available, " + selected.length + " selected"); }
        public void onPlaybackSpeedChanged(float speed) { print("speed " + speed); }
        public void onPlayerStateChanged(boolean playWhenReady, int state) { print("state " + state + (playWhenReady ? " playing" : " paused")); }
        public void onSeekTo(long ms) { print("seek " + ms); }
        public void onBufferUpdate(long ms) { }

        public void onProgress(long ms) {
            if (ms / 1000 != lastProgressSecond) {
                lastProgressSecond = ms / 1000;
                print("progress " + ms + " ms");
            }
        }
    }

    /** The shown view with the given id name, in the topmost window that has one. */
    private static View find(String idName) throws Exception {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
    }

    private static void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() > 0x00ffffff) {
            // ids the code gives at run time (100, 200, ...) have no resource name
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static void screenshot(List<View> windows, File file) throws Exception {
        View first = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : windows) {
            canvas.save();
            // the host places no window; dialogs and sheets are drawn centred, as a device shows them
            canvas.translate((first.getWidth() - root.getWidth()) / 2f, (first.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
