package com.ralronia.aegis.core.dash;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the DASH manifest that a video's meta carries inline ({"dash": {"mpd": "&lt;MPD&gt;"}}) to
 * the app's files, so that the player and the downloader read it locally. A meta without an inline
 * manifest throws, and callers keep the manifest URL.
 */
public final class DashManifest {
    private DashManifest() {
    }

    public static Uri createManifest(Context context, String mediaId, String spec) throws JSONException, IOException {
        String mpd = new JSONObject(spec).getJSONObject("dash").getString("mpd");
        File dir = new File(context.getFilesDir(), "manifests");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, mediaId + ".mpd");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(mpd.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }
}
