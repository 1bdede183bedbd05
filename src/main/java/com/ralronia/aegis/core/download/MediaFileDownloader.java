/*
 * Runs every download on one static single-thread executor shared by all instances, so files are
 * fetched one at a time in call order. Each task streams the URL into the destination file,
 * creating its parent folder. Only on success does it post onDownloadUpdated with the media id to
 * the main looper; a failure is logged and the listener is not told.
 */
package com.ralronia.aegis.core.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the side files of a download (poster, captions) into their paths in the background, then
 * tells the listener on the main thread.
 */
public class MediaFileDownloader {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read on the main thread when the posted call runs, so whichever listener is set at that
     * moment gets it.
     */
    private Listener listener;

    public interface Listener {
        void onDownloadUpdated(String mediaId);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void download(String url, String destinationPath, String mediaId) {
        executor.execute(() -> {
            File destination = new File(destinationPath);
            File parent = destination.getParentFile();
            // The stream is opened before the folder is created, so an unreachable URL leaves no
            // new folder behind.
            try (InputStream in = new URL(url).openStream()) {
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                try (OutputStream out = new FileOutputStream(destination)) {
                    // Copies in 8 KB blocks until read returns -1 at end of stream; an existing
                    // file at the path is overwritten.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                Log.w("MediaFileDownloader", "not saved: " + url, e);
                return;
            }
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onDownloadUpdated(mediaId);
                }
            });
        });
    }
}
