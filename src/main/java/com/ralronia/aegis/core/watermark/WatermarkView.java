package com.ralronia.aegis.core.watermark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.ralronia.aegis.core.dash.VdoUtils;

import java.util.Locale;

/**
 * Custom view that renders watermarks
 */
public class WatermarkView extends View {

    /**
     * dimension of widget in pixels
     */
    private float dimensionPx = 0;

    // for approximate screen size
    private float baseSize;

    /**
     * Holds at most four watermarks. setWms ignores any configs past this length, and empty slots
     * stay null.
     */
    private WatermarkItem[] items = new WatermarkItem[4];

    /**
     * calculates a random number between two given numbers
     * @param a lower bound (excluded)
     * @param b upper bound (excluded)
     * @return integer from {a + 1, ... , b - 1}, or a + 1 if b - a < 2
     */
    private static int randomBetween(int a, int b) {
        // Math.random() is in [0, 1), so a=10, b=20 gives 11..19. If b is not at least a+2 (text
        // wider or taller than the room), the result is a+1.
        if (b - a < 2) return a + 1;
        return a + 1 + (int) (Math.random() * (b - a - 1));
    }

    /**
     * Parses a percentage string (a trailing % sign is ignored).
     * Does not check that the value lies within 0 to 100.
     * @param percent string representation of a percentage
     * @return percentage value, 0 in case of invalid input
     */
    public static int parsePercent(String percent) {
        try {
            // "-20%" gives 80. Any 0 result, parsed or from the catch, makes updatePosition choose
            // random positions.
            int value = Integer.parseInt(percent.replace("%",""));
            // negative values count from the right/bottom
            return (value < 0 ? 100 + value : value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * initializes approximate screen size
     */
    private void computeBaseSize() {
        int width = getScreenWidth();
        int height = getScreenHeight();
        // Uses the smaller screen side, so the base does not change with orientation.
        baseSize = Math.min(width, height);
    }

    public void release() {
        VdoUtils.logVerbose("VO", "cleanUp");
        for (WatermarkItem wm : items) {
            if (wm != null) {
                wm.hide();
            }
        }
        // all icons hidden now
        items = new WatermarkItem[4];
        invalidate();
    }

    public WatermarkView(Context context) {
        super(context);
        // screen dimension is used for approximation
        computeBaseSize();
    }

    /**
     * @return pixel value for the height of the screen
     */
    private int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * @return pixel value for the width of the screen
     */
    private int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getWmDimensionDp() {
        // Rounds to the nearest dp, e.g. 301 px at density 2.0 gives 151.
        return (int)(dimensionPx / getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (WatermarkItem wmItem : items) {
            if (wmItem != null && wmItem.visible) {
                // Save and restore keep one item's translate from shifting the next item.
                int saveCount = canvas.save();
                // offset coordinates when drawing inside
                canvas.translate(wmItem.posX, wmItem.posY);
                wmItem.layout.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: width 540 with baseSize 1080 gives 0.5, which is clamped to 0.6. Rescaling also
        // measures again, now with the laid-out width.
        super.onLayout(changed, left, top, right, bottom);
        // ratio of measured width to base size (min dimension)
        float wRatio = ((float) getWidth()) / baseSize;
        // show watermark with scale factor in the range [0.6 - 1]
        float scaleFactor = Math.min(Math.max(wRatio, 0.6f), 1);
        for (WatermarkItem wm : items) {
            if (wm != null) wm.rescale(scaleFactor);
        }
    }

    /**
     * Defines the size of the view from where it is to be drawn on canvas
     * @param dimension size in dp
     */
    public void setWmDimensionDp(int dimension) {
        dimensionPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension, getResources().getDisplayMetrics());
        VdoUtils.logVerbose("VO","dim px = " + dimensionPx);
        invalidate();
    }

    /**
     * activates watermarks as instructed
     * @param configs configuration parameters
     */
    public void setWms(WatermarkConfig[] configs) {
        VdoUtils.logVerbose("VO", "setting wms");
        // Running items stop first, so none is orphaned or runs twice.
        for (WatermarkItem wm : items) {
            if (wm != null) {
                wm.hide();
            }
        }
        for (int i = 0; i < items.length && i < configs.length; i++) {
            items[i] = new WatermarkItem(configs[i]);
        }
        // Every non-null slot is posted again, including slots kept from earlier calls, each once.
        for (WatermarkItem wm : items) {
            if (wm != null) {
                wm.show();
            }
        }
    }

    /**
     * A watermark item with a layout and (x, y) coordinates
     */
    private class WatermarkItem implements Runnable {

        /**
         * Starts false, so the first run() shows the item.
         */
        private boolean visible;

        private final String text;
        private final int color;
        private final int alpha;
        private final int sizeDp;
        private final int showMs;
        private final int hideMs;

        /**
         * dimension of text in pixels, computed from sizeDp and density
         */
        private float sizePx;

        private int xPercent, yPercent;

        // offsets at which the layout is to be drawn
        private int posX = 0;
        private int posY = 0;

        private StaticLayout layout;
        private float textWidth, textHeight;

        private final TextPaint paint = new TextPaint();

        /**
         * Creates a watermark item
         *
         * @param config watermark configuration
         */
        private WatermarkItem(final WatermarkConfig config) {
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.LEFT);

            this.text = config.text;
            this.color = config.color;
            this.alpha = config.alpha;
            this.sizeDp = config.sizeDp;
            // The unscaled size stays fixed so that repeated rescale calls never compound.
            this.sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, WatermarkView.this.getResources().getDisplayMetrics());

            VdoUtils.logVerbose("VO",  sizeDp + " -> " + sizePx + " px");

            paint.setTextSize(sizePx);
            paint.setColor(color);
            // setColor also replaces the alpha, so alpha must be set after it.
            paint.setAlpha(alpha);

            Paint.FontMetrics m = paint.getFontMetrics();
            VdoUtils.logVerbose("VO", String.format(Locale.US,"tadbl [%f, %f, %f, %f, %f]",
                    m.top, m.ascent, m.descent, m.bottom, m.leading));

            this.showMs = config.showMs;
            this.hideMs = config.hideMs;
            // getWidth() is 0 before layout. onLayout measures again through rescale.
            measureText();

            this.xPercent = parsePercent(config.xPercent);
            this.yPercent = parsePercent(config.yPercent);
        }

        public void rescale(float scaleFactor){
            // Rounds to whole pixels, e.g. 36 × 0.6 = 21.6 gives 22.
            float newSize = Math.round(sizePx * scaleFactor);
            paint.setTextSize(newSize);
            measureText();
        }


        /**
         * update position randomly or based on x, y percentages (not both) known in advance
         * @return visibility
         */
        private boolean updatePosition() {
            // toggle state for next transition; stays visible when there is no hide period
            visible = !visible || hideMs <= 0;

            // available width and height inside the padding
            int ww = getWidth() - getPaddingLeft() - getPaddingRight();
            int wh = getHeight() - getPaddingTop() - getPaddingBottom();

            int top = getPaddingTop();
            int left = getPaddingLeft();

            // maxX ensures that textWidth is always within widget
            int maxX = (int)(left + ww - textWidth);
            // minY ensures that text baseline is same as widget top
            int minY = (int)(top + sizePx);
            // Example: height 720, no padding, textHeight 40 gives maxY 680.
            int maxY = (int)(top + wh - textHeight);

            // If either percentage is 0, a visible item gets a new random spot each cycle.
            // Otherwise the position is fixed but recomputed on each run to follow size changes.
            if (xPercent == 0 || yPercent == 0) {
                if (visible) {
                    posX = randomBetween(left, maxX);
                    posY = randomBetween(minY, maxY);
                }
            } else {
                // Integer math truncates, e.g. left=0, maxX=1000, xPercent=25 gives 250.
                posX = left + (maxX - left) * xPercent / 100;
                // for y, min and max range from top to bottom
                posY = minY + (maxY - minY) * yPercent / 100;
            }
            return visible;
        }

        /**
         * recompute layout to draw multi-line text with given width
         * and update the displayed text width.
         */
        private void measureText() {
            // Wraps at the full view width, and textWidth uses only the first line.
            layout = new StaticLayout(text, paint, getWidth(), Layout.Alignment.ALIGN_NORMAL,
                    1.0F, 0.0F, false);
            textWidth = layout.getLineWidth(0);
            textHeight = layout.getHeight();
        }

        /**
         * initiates display of icon
         */
        void show() {
            // run() executes on the UI thread and then schedules itself again.
            WatermarkView.this.post(this); // add to view queue
        }

        /**
         * hides icon
         */
        void hide() {
            // run() is the only thing that reposts, so removing it ends the cycle.
            WatermarkView.this.removeCallbacks(this);
        }

        @Override
        public void run() {
            boolean active = updatePosition();
            WatermarkView.this.invalidate();
            // Waits showMs while visible and hideMs while hidden. With hideMs <= 0, it repeats
            // every showMs.
            WatermarkView.this.postDelayed(this, active ? showMs : hideMs);
        }
    }
}
