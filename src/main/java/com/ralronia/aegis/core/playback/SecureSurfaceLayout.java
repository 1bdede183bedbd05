/*
 * A FrameLayout that hosts one full-size SurfaceView marked secure, so Android keeps its content
 * out of screenshots and non-secure displays, and lets callers attach SurfaceHolder callbacks to
 * it.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class SecureSurfaceLayout extends FrameLayout {
    SurfaceHolder surfaceHolder;
    public SurfaceView surfaceView;

    public SecureSurfaceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecureSurfaceLayout(Context context, AttributeSet attrs, int defSty) {
        super(context, attrs, defSty);

        // Green is applied only when the layout attributes gave no background.
        if (getBackground() == null) {
            setBackgroundColor(Color.GREEN);
        }
        surfaceView = new SurfaceView(context);
        // setSecure must run before the view's window is attached, which is why it is set in the
        // constructor.
        surfaceView.setSecure(true);
        addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceHolder = surfaceView.getHolder();
    }

    public void setSurfCallback(SurfaceHolder.Callback callback) {
        // A null callback is ignored rather than passed to the holder.
        if (callback != null) {
            surfaceHolder.addCallback(callback);
        }
    }
}
