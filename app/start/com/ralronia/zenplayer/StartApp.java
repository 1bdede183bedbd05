package com.ralronia.zenplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.PlayerHostNotReadyException;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.testing.PlayerHarness;

import vendorstub.VendorStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * The start command (see README): starts the app under Robolectric, its host here. Launches the
 * manifest's launcher activity, or {@code -Dstart.activity=<class>} with {@code -Dstart.extras=k=v,...}
 * (strings; {@code k:int=1} and {@code k:bool=true} for typed extras) and {@code -Dstart.data=<uri>};
 * {@code -Dstart.prefs=file:key:type=value,...} writes shared preferences first, and
 * {@code -Dstart.referrer=<referrer>} has the install-referrer stand-in answer with it. Delivers
 * {@code -Dstart.newintent=k=v,...} as a new intent once the activity is set up, then runs the main
 * looper for {@code -Dstart.seconds} (default 3), taking the steps of {@code -Dstart.click} one
 * second apart on the way: an id name to click, {@code text:<label>}, {@code type:<text>} or
 * {@code seek:<ms>}. Prints the activities the app starts, picture-in-picture changes and the
 * player's events as they come; at the end the visible views with their texts and what the
 * replacement vendor server kept, and writes {@code target/screen.png}. {@code -Dstart.video=<id>}
 * has the server issue an otp for one of its videos, which replaces {otp} and {pi} in the extras,
 * data, new intent and referrer, or, where none uses them, is given as the extras {@code otp} and
 * {@code pi}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a phone's screen (Robolectric's default, 320x470 dp at mdpi, leaves dialogs no room for all their fields)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final Set<View> LISTENED = Collections.newSetFromMap(new WeakHashMap<>());
    /** The started activity, and whether it was last seen in picture-in-picture mode. */
    private static Activity activity;
    private static boolean inPictureInPicture;

    @Test
    public void start() throws Exception {
        HostSetup.installProviders();
        HostSetup.registerVideoDecoder();
        HostSetup.validateNetwork();
        HostSetup.declarePictureInPicture();
        VendorStubServer server = VendorStubServer.startForSdk();
        System.out.println("vendor server: " + server.base());
        Context context = RuntimeEnvironment.getApplication();
        String video = System.getProperty("start.video", "");
        String[] issued = video.isEmpty() ? null : server.issueOtp(video);
        if (System.getProperty("start.referrer") != null) {
            HostSetup.serveInstallReferrer(fill(System.getProperty("start.referrer"), issued));
        }
        writePreferences(context, System.getProperty("start.prefs", ""));
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        String extras = System.getProperty("start.extras", "");
        String data = System.getProperty("start.data", "");
        putExtras(intent, fill(extras, issued));
        if (issued != null && !(extras + data).contains("{otp}") && !(extras + data).contains("{pi}")) {
            intent.putExtra("otp", issued[0]).putExtra("pi", issued[1]);
        }
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(fill(data, issued)));
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activity = controller.get();
        String newIntent = System.getProperty("start.newintent", "");
        if (!newIntent.isEmpty()) {
            run(1000);
            System.out.println("new intent: " + newIntent);
            controller.newIntent(putExtras(new Intent(), fill(newIntent, issued)));
        }
        for (String step : System.getProperty("start.click", "").split(",")) {
            if (!step.isEmpty()) {
                run(1000);
                String result = step.startsWith("type:") ? type(step.substring(5))
                        : step.startsWith("seek:") ? seek(Integer.parseInt(step.substring(5)))
                        : click(step.startsWith("text:") ? findText(step.substring(5)) : find(step));
                System.out.println((step.matches("(text|type|seek):.*") ? step : "click #" + step) + (result != null ? result : ": not found"));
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
        printKept(server);
        server.stop();
    }

    /** {otp} and {pi} replaced by the issued otp and playback info, when there are some. */
    private static String fill(String value, String[] issued) {
        return issued == null ? value : value.replace("{otp}", issued[0]).replace("{pi}", issued[1]);
    }

    /** Puts {@code k=v,...} on the intent: strings, or {@code k:int=1}, {@code k:bool=true}. */
    private static Intent putExtras(Intent intent, String extras) {
        for (String extra : extras.split(",")) {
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
        return intent;
    }

    /** Writes {@code file:key:type=value,...} (type long, int, bool or string) into shared preferences. */
    private static void writePreferences(Context context, String preferences) {
        for (String preference : preferences.split(",")) {
            int eq = preference.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String[] name = preference.substring(0, eq).split(":");
            String value = preference.substring(eq + 1);
            SharedPreferences.Editor editor = context.getSharedPreferences(name[0], Context.MODE_PRIVATE).edit();
            String type = name.length > 2 ? name[2] : "string";
            if (type.equals("long")) {
                editor.putLong(name[1], Long.parseLong(value));
            } else if (type.equals("int")) {
                editor.putInt(name[1], Integer.parseInt(value));
            } else if (type.equals("bool")) {
                editor.putBoolean(name[1], Boolean.parseBoolean(value));
            } else {
                editor.putString(name[1], value);
            }
            editor.commit();
        }
    }

    /** Prints what the replacement server kept, one line each. */
    private static void printKept(VendorStubServer server) throws JSONException {
        String[][] paths = {{"feedback", "/api/feedback"}, {"problem report", "/api/playback/report"}, {"usage upload", "/api/usage"}};
        for (String[] path : paths) {
            for (String body : server.received(path[1])) {
                System.out.println("server kept " + path[0] + ": " + body);
            }
        }
        for (Map.Entry<String, List<String>> session : server.analyticsSessions().entrySet()) {
            List<String> documents = session.getValue();
            JSONArray events = new JSONObject(documents.get(documents.size() - 1)).optJSONArray("events");
            System.out.println("server kept analytics session " + session.getKey() + ": " + documents.size()
                    + " documents, " + (events == null ? 0 : events.length()) + " events");
        }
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
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("started: " + started.getAction() + " " + started.getData() + " "
                        + (started.getComponent() == null ? null : started.getComponent().getClassName()) + " " + extras(started));
            }
            if (activity.isInPictureInPictureMode() != inPictureInPicture) {
                inPictureInPicture = !inPictureInPicture;
                System.out.println("picture-in-picture: " + (inPictureInPicture ? "on" : "off"));
                // what Android then tells the activity (Robolectric only records the mode)
                activity.onPictureInPictureModeChanged(inPictureInPicture, activity.getResources().getConfiguration());
            }
            Thread.sleep(50);
        }
    }

    private static String extras(Intent intent) {
        StringBuilder extras = new StringBuilder("{");
        if (intent.getExtras() != null) {
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                extras.append(extras.length() > 1 ? ", " : "").append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return extras.append('}').toString();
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

    /**
     * The shown view with the given id name, in the topmost window that has one; a name the app
     * lacks is looked up among the framework's ids ({@code android:id/button1} or {@code button1}).
     */
    private static View find(String idName) throws Exception {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            String entry = idName.startsWith("android:id/") ? idName.substring("android:id/".length()) : idName;
            int id = entry.equals(idName) ? root.getResources().getIdentifier(entry, "id", root.getContext().getPackageName()) : 0;
            id = id != 0 ? id : root.getResources().getIdentifier(entry, "id", "android");
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** The shown view, topmost window first, whose text (or hint, while empty) starts with the label, case aside. */
    private static View findText(String label) throws Exception {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = PlayerHarness.find(windows.get(i), v -> v instanceof TextView && v.isShown()
                    && String.valueOf(((TextView) v).length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint())
                    .regionMatches(true, 0, label, 0, label.length()));
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Clicks the view, or its nearest clickable parent when it is not clickable itself, as a tap
     * does: a text field takes the focus, and a disabled view, which a finger can't press, is not
     * clicked. Null when there is no view.
     */
    private static String click(View view) {
        if (view == null) {
            return null;
        }
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target = target.isClickable() ? target : view;
        if (!target.isEnabled()) {
            return ": disabled";
        }
        if (target.isFocusableInTouchMode()) {
            target.requestFocus();
        }
        target.performClick();
        return "";
    }

    /** Types the text into the focused text field of the topmost window, or its first shown one. */
    private static String type(String text) throws Exception {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View focused = windows.get(i).findFocus();
            View field = focused instanceof EditText ? focused
                    : PlayerHarness.find(windows.get(i), v -> v instanceof EditText && v.isShown() && v.isEnabled());
            if (field != null) {
                field.requestFocus();
                ((EditText) field).append(text);
                return "";
            }
        }
        return null;
    }

    /** Drags the player's seek bar to the position as a finger does: down and up at its place. */
    private static String seek(int millis) throws Exception {
        View view = find("vdo_seek_bar");
        if (!(view instanceof SeekBar)) {
            return null;
        }
        SeekBar bar = (SeekBar) view;
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * (millis - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        return "";
    }

    /** The shown windows, bottom first: the activity's, then its dialogs and panels, as a device stacks them. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        Field params = WindowManagerGlobal.class.getDeclaredField("mParams");
        views.setAccessible(true);
        params.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        List<WindowManager.LayoutParams> types = new ArrayList<>((List<WindowManager.LayoutParams>) params.get(WindowManagerGlobal.getInstance()));
        List<View> stacked = new ArrayList<>(roots);
        // application windows (1-99) under sub-windows (1000-1999) under system windows; the
        // activity's own (base) window lowest; otherwise in the order they were added
        stacked.sort(Comparator.comparingInt(root -> {
            int type = types.get(roots.indexOf(root)).type;
            return type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0 : type < 1000 ? 1 : type < 2000 ? 2 : 3;
        }));
        return stacked;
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
        // sized by the activity's window (the lowest), or the first one when it has none shown
        View base = activity.getWindow().getDecorView().getWidth() > 0 ? activity.getWindow().getDecorView() : windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : windows) {
            canvas.save();
            // the host places no window; dialogs and sheets are drawn centred, as a device shows them
            canvas.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
