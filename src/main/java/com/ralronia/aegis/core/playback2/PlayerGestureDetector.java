/*
 * Turns touches on the player view into seek, tap and zoom actions. Every touch event goes to both
 * a ScaleGestureDetector and a GestureDetector. A double tap in the left or right third seeks by
 * seekSeconds through PlayerGestureActions and shows an animated running total, and each tap
 * restarts a 500 ms window that ends by resetting the total and calling onSeekFinished. While that
 * window is open, single taps are not passed to the control view. A pinch ends with zoomIn or
 * zoomOut, depending on its overall scale factor.
 */
package com.ralronia.aegis.core.playback2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;

import java.util.Locale;

public class PlayerGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Seconds moved per double tap; the field is static, so every instance shares it.
     */
    private static int seekSeconds = 10;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final VdoPlayerControlView controlView;
    private final RelativeLayout overlayLayout;
    private final Animation rewindAnimation;
    private final Animation forwardAnimation;
    private final TextView rewindLabel;
    private final TextView forwardLabel;
    private final PlayerGestureActions actions;
    private float scaleFactor = 0f;
    /**
     * False during a double-tap seek window, so a confirmed single tap then does not click the
     * control view.
     */
    private boolean tapAllowed = true;
    /**
     * A Handler built without a looper uses the looper of the constructing thread, so each seek is
     * posted rather than run inside the tap callback.
     */
    Handler seekHandler = new Handler();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * seekOffset is the running total shown in the label since the last reset, while pendingSeek
     * is the single step the next seekRunnable applies.
     */
    int seekOffset = 0;
    int pendingSeek = 0;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The overlay and both labels are hidden 1.5 s after an animation starts.
            mainHandler.postDelayed(hideOverlayRunnable, 1500);
        }

        @Override
        public void onAnimationEnd(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
    Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            actions.seekBy(pendingSeek);
        }
    };

    Runnable resetSeekRunnable = new Runnable() {
        @Override
        public void run() {
            controlView.updateDoubleTapSeekPreview(false);
            seekOffset = 0;
            tapAllowed = true;
            actions.onSeekFinished();
        }
    };

    Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                overlayLayout.setVisibility(View.GONE);
                rewindLabel.setVisibility(View.GONE);
                forwardLabel.setVisibility(View.GONE);
            } catch (Exception e) {
                VdoUtils.log("PlayerGestureDetector", e.getLocalizedMessage());
            }
        }
    };

    /**
     * The pending reset is removed before it is posted again, so the reset runs 500 ms after the
     * last double tap. For example, taps at 0 ms and 300 ms lead to one reset at 800 ms.
     */
    private void beginSeek() {
        tapAllowed = false;
        controlView.updateDoubleTapSeekPreview(true);
        mainHandler.removeCallbacks(resetSeekRunnable);
        mainHandler.postDelayed(resetSeekRunnable, 500);
    }

    public PlayerGestureDetector(Activity activity, VdoPlayerControlView controlView, RelativeLayout overlayLayout, TextView forwardLabel, TextView rewindLabel, PlayerGestureActions actions) {
        this.controlView = controlView;
        this.overlayLayout = overlayLayout;
        this.rewindLabel = rewindLabel;
        this.forwardLabel = forwardLabel;
        this.scaleDetector = new ScaleGestureDetector(activity.getBaseContext(), this);
        this.gestureDetector = new GestureDetector(activity, this);
        this.actions = actions;
        forwardAnimation = AnimationUtils.loadAnimation(activity, R.anim.vdo_timer_animation_right);
        rewindAnimation = AnimationUtils.loadAnimation(activity, R.anim.vdo_timer_animation_left);
        rewindAnimation.setAnimationListener(animationListener);
        forwardAnimation.setAnimationListener(animationListener);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Returning false ignores the double tap while playback is stalled, after an error or
        // while the controls are locked.
        if (controlView.isPlayerStalled()) {
            return false;
        }

        if (controlView.hasEncounteredError()) {
            return false;
        }

        if (controlView.isControlsLocked()) {
            return false;
        }
        if (controlView.isVideoLoaded()) {
            // With a 1080x600 view, rewind needs x < 360 and forward needs x > 720, both with y
            // between 120 and 480. Taps in the middle or in the top and bottom bands still return
            // true once a video is loaded, but they do not seek.
            int controlViewWidth = controlView.getWidth();
            int controlViewHeight = controlView.getHeight();
            if (e.getX() < controlViewWidth / 3f && e.getY() > controlViewHeight / 5.0 && e.getY() < controlViewHeight * 4 / 5.0) {
                beginSeek();
                // Two quick rewinds make seekOffset -10 and then -20, and each posted runnable
                // seeks by only -10.
                seekOffset -= seekSeconds;
                pendingSeek = -seekSeconds;
                seekHandler.post(seekRunnable);
                overlayLayout.setVisibility(View.VISIBLE);
                rewindLabel.setVisibility(View.VISIBLE);
                // seekOffset is negative here, so the label reads like "-10 Seconds". The forward
                // label shows the total's sign, "+" when positive.
                rewindLabel.setText(String.format(Locale.getDefault(), "%d Seconds", seekOffset));
                rewindLabel.startAnimation(rewindAnimation);
            } else if (e.getX() > controlViewWidth * 2 / 3f && e.getY() > controlViewHeight / 5.0 && e.getY() < controlViewHeight * 4 / 5.0) {
                beginSeek();
                seekOffset += seekSeconds;
                pendingSeek = seekSeconds;
                seekHandler.post(seekRunnable);
                overlayLayout.setVisibility(View.VISIBLE);
                forwardLabel.setVisibility(View.VISIBLE);
                forwardLabel.setText(String.format(Locale.getDefault(), "%+d Seconds", seekOffset));
                forwardLabel.startAnimation(forwardAnimation);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // each event reports the change since the last one, so the gesture's factor is their product
        scaleFactor *= detector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Each pinch restarts the product at 1, so the factors of an earlier gesture are not
        // carried over.
        scaleFactor = 1f;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // A product above 1 means the fingers spread overall; for example, 1.2 × 1.1 = 1.32 leads
        // to zoomIn. A product of exactly 1 falls through to zoomOut.
        if (scaleFactor > 1) {
            actions.zoomIn();
        } else {
            actions.zoomOut();
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // This callback fires only once the double-tap timeout has passed, so a tap that starts a
        // double tap never reaches here.
        if (tapAllowed) {
            controlView.performClick();
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors receive every event, so a pinch and taps are recognised from the same
        // stream. Returning true keeps the rest of the gesture coming to this listener.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public interface PlayerGestureActions {
        void onSeekFinished();
        void seekBy(int offsetSeconds);
        void zoomOut();
        void zoomIn();
    }

}
