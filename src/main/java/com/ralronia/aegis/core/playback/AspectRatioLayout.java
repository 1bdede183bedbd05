/*
 * Sizes a frame to a width-to-height ratio: setAspectRatio stores the ratio and asks for a new
 * layout only when it changes, and onMeasure turns an exact width into an exact height before the
 * frame measures its children.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame whose height follows its width at the set aspect ratio (16:9 until set), unless the
 * height is fixed by its parent.
 */
public class AspectRatioLayout extends FrameLayout {
    private float aspectRatio = 16f / 9f;

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an exact width with a free height is reshaped, and a ratio of zero or below is
        // skipped so the division stays valid. Example: width 1080 at 16:9 gives 607 after
        // truncation, and 500 under an AT_MOST height of 500.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && aspectRatio > 0) {
            int height = (int) (MeasureSpec.getSize(widthMeasureSpec) / aspectRatio);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
