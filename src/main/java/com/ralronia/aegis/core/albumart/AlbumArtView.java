package com.ralronia.aegis.core.albumart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows a poster in place of the video, for audio-only media or while another view plays. The
 * image is a local file or is fetched from its URL in the background.
 */
public class AlbumArtView extends AppCompatImageView {
    private AspectRatioListener aspectRatioListener;

    /** Told the aspect ratio of each image shown. */
    public interface AspectRatioListener {
        default void onAspectRatioChanged(float aspectRatio) {
        }
    }

    public AlbumArtView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setAspectRatioListener(AspectRatioListener listener) {
        this.aspectRatioListener = listener;
    }

    /** Shows the local image when given, else the image at the URL, fitted into the view. */
    public void loadAlbumArt(String url, Uri localUri, int width, int height) {
        if (localUri == null && url == null) {
            return;
        }
        new Thread(() -> {
            try (InputStream in = localUri != null
                    ? getContext().getContentResolver().openInputStream(localUri) : new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    post(() -> {
                        setImageBitmap(bitmap);
                        if (aspectRatioListener != null) {
                            aspectRatioListener.onAspectRatioChanged((float) bitmap.getWidth() / bitmap.getHeight());
                        }
                    });
                }
            } catch (IOException | RuntimeException e) {
                Log.w("AlbumArtView", "album art not loaded", e);
            }
        }, "AlbumArt").start();
    }
}
