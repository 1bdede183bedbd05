package com.ralronia.aegis.core.adb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

/**
 * Periodically checks whether ADB is enabled and notifies the listener.
 */
public final class AdbMonitor implements Runnable {

    private final Handler handler;
    private final Context context;
    private final int delayMs;
    private final Random random;
    private AdbListener listener;

    /**
     * Clearing the listener also keeps a run already in progress from posting itself again.
     */
    public void stop() {
        listener = null;
        handler.removeCallbacks(this);
    }

    public void start(AdbListener listener) {
        this.listener = listener;
        handler.postDelayed(this, delayMs);
    }

    public AdbMonitor(Context context) {
        this.context = context;
        this.delayMs = 3000;
        // Checks always run on the main thread, whichever thread calls start().
        handler = new Handler(Looper.getMainLooper());
        random = new Random();
    }

    /**
     * Use to notify that ADB is enabled.
     */
    public interface AdbListener {

        /**
         * Indicates that ADB is enabled.
         */
        void onAdbEnabled();
    }

    @Override
    public void run() {
        if (AdbDetector.isAdbEnabled(context)) {
            if (listener != null) listener.onAdbEnabled();
        }
        // Each run checks once and reschedules only while a listener is set, so nothing is posted
        // again after stop(). Waits are whole seconds: 3000 plus 0 to 3 times 1000 ms.
        if (listener != null) {
            // reschedule after 3 to 6 seconds
            handler.postDelayed(this, delayMs + random.nextInt(4) * 1000);
        }
    }
}
