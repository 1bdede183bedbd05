/*
 * Holds the settings for one watermark, read directly by code in its package, and converts alpha
 * from a 0 to 1 fraction to a 0 to 255 paint value.
 */
package com.ralronia.aegis.core.watermark;

public class WatermarkConfig {
    final String text;
    final int color;
    final int alpha;
    final int sizeDp;
    final int showMs;
    final int hideMs;
    final String xPercent;
    final String yPercent;

    public WatermarkConfig(String text, int color, double alpha, int sizeDp,
                           int showMs, int hideMs, String xPercent, String yPercent) {
        this.text = text;
        this.color = color;
        // Out-of-range alpha falls back to fully opaque: 0.5 gives (int) 127.5, which is 127, and
        // 1.5 gives 255.
        if (alpha >= 0 && alpha <= 1) {
            this.alpha = (int) (255 * alpha);
        } else {
            this.alpha = 255;
        }
        this.sizeDp = sizeDp;
        this.showMs = showMs;
        this.hideMs = hideMs;
        this.xPercent = xPercent;
        this.yPercent = yPercent;
    }
}
