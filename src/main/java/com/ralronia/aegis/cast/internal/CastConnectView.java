/*
 * Renders the screen shown while connected to a Cast device. The host supplies a CastContext and a
 * play listener through the setters, then calls updateView with the local media's playbackInfo and
 * a title LiveData. When the current session already has media, its custom data decides what
 * shows: the title for the same media, or the play-on-Cast button for other media. Without media
 * info, the view observes the title LiveData and shows each value with the button hidden. One
 * click listener routes taps to ending the session, requesting playback or opening the expanded
 * controls, and detaching from the window drops the title observer.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.meta.JsonConfig;

import org.json.JSONObject;

/**
 * View to render once the user is connected to a Cast device
 */
public class CastConnectView extends FrameLayout {
    private final TextView titleView;
    private final View playOnCastButton;
    private final View disconnectButton;
    private final LinearLayout containerLayout;
    /**
     * Set this through setCastVideoPlayerListener before the play button can be tapped, because
     * playOnCast calls it without a null check.
     */
    private CastVideoPlayerListener videoPlayerListener;
    private final TextView deviceInfoView;
    /**
     * Must be set through setCastContext before updateView, stopCasting or playOnCast run, since
     * each dereferences it.
     */
    private CastContext castContext;
    /**
     * The context passed at construction, used for string resources and for starting the expanded
     * controls activity.
     */
    private final Context appContext;
    /** The title LiveData observed while the session has no media info, and its observer. */
    private LiveData<String> observedTitle;
    /**
     * Kept alongside observedTitle so the same instance can be removed later; a new lambda would
     * not match the registered one.
     */
    private Observer<String> titleObserver;

    public CastConnectView(Context context) {
        this(context, null);
    }

    public interface CastVideoPlayerListener {
        void onPlayOnCastRequested();
    }

    public CastConnectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // One listener instance serves every clickable child and the frame itself, and onClick
        // tells them apart by reference.
        CastClickListener castClickListener = new CastClickListener();
        LayoutInflater.from(context).inflate(R.layout.vdo_cast_connect_screen, this);
        this.containerLayout = findViewById(R.id.container_all);
        this.containerLayout.setVisibility(VISIBLE);
        this.containerLayout.setOnClickListener(castClickListener);
        this.playOnCastButton = findViewById(R.id.playOnCast);
        this.playOnCastButton.setOnClickListener(castClickListener);
        //disconnect view
        this.disconnectButton = findViewById(R.id.btn_disconnect);
        this.disconnectButton.setOnClickListener(castClickListener);
        //get title view
        this.titleView = findViewById(R.id.tvTitle);
        this.titleView.setVisibility(VISIBLE);
        this.deviceInfoView = findViewById(R.id.deviceInfo);
        this.deviceInfoView.setVisibility(VISIBLE);
        this.deviceInfoView.setOnClickListener(castClickListener);
        // Taps on the frame outside its children reach the listener but match no branch, so they
        // do nothing.
        this.setOnClickListener(castClickListener);
        this.appContext = context;

    }

    public CastConnectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void stopCasting() {
        // Passing true also stops casting on the receiver, not only the local session.
        castContext.getSessionManager().endCurrentSession(true);
    }

    /**
     * Returns quietly when there is no current session or it is not connected. Only
     * otherwise is the listener notified.
     */
    private void playOnCast() {
        if (castContext.getSessionManager().getCurrentCastSession() == null || !castContext.getSessionManager().getCurrentCastSession().isConnected()) {
            return;
        }
        videoPlayerListener.onPlayOnCastRequested();
    }

    /**
     * Used while the session has no media info, so there is nothing to compare against and the
     * play button stays hidden.
     */
    private void showSessionTitle(CastSession castSession, String title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
        playOnCastButton.setVisibility(GONE);
        setDeviceInfo(castSession);
    }

    public void updateView(boolean visible, String playbackInfo, LiveData<String> title) {

        // Container visibility is applied before any early return, so it takes effect even when
        // title is null.
        this.containerLayout.setVisibility(visible ? VISIBLE : GONE);
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        try {
            if (castSession == null || castSession.getRemoteMediaClient() == null || castSession.getRemoteMediaClient().getMediaInfo() == null) {
                //observe only if the session media info is not yet available & live data is not null
                if (title == null) return;
                // castSession may be null here; in that case setDeviceInfo leaves the device text
                // as it was.
                // Only the latest title is observed; the earlier observer is removed first.
                if (observedTitle != null) {
                    observedTitle.removeObserver(titleObserver);
                }
                observedTitle = title;
                // The lambda captures the session found on this call, so later title values keep
                // using that session, possibly null, for the device line.
                titleObserver = s -> showSessionTitle(castSession, s);
                title.observeForever(titleObserver);
            } else {
                JSONObject customData = castSession.getRemoteMediaClient().getMediaInfo().getCustomData();
                String playbackInfoOfConnectedSession = null;
                String meta = null;
                if (customData != null) {
                    // optString turns a missing key into an empty string, which compares unequal
                    // to any non-empty local playbackInfo.
                    playbackInfoOfConnectedSession = customData.optString("playbackInfo");
                    meta = customData.optString("meta");
                }
                JsonConfig metaFromJson = new JsonConfig(meta);
                titleView.setText(metaFromJson.getTitle());
                // playbackInfo must be non-null here. Example: local "A" against session "A" shows
                // the title and hides the button; against "B" or null, the button shows and the
                // title hides.
                boolean isThisMediaPlaying = playbackInfo.equals(playbackInfoOfConnectedSession);
                titleView.setVisibility(isThisMediaPlaying ? VISIBLE : GONE);
                playOnCastButton.setVisibility(!isThisMediaPlaying ? VISIBLE : GONE);
                setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
            }
        } catch (Exception e) {
            // Any failure, including a null playbackInfo, is only logged, leaving the views as far
            // as they had been updated.
            VdoUtils.logInfo("CastConnectView", Log.getStackTraceString(e));
        }
    }

    /**
     * Appends the device's friendly name directly to the label with no separator; with no session
     * or no device, the text is left unchanged.
     */
    private void setDeviceInfo(CastSession session) {
        CastDevice castDevice = session != null? session.getCastDevice(): null;
        if (castDevice != null) {
            String label = appContext.getResources().getString(R.string.vdo_now_playing_on);
            deviceInfoView.setText(String.format("%s%s", label, castDevice.getFriendlyName()));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached view observes nothing; updateView observes again when called.
        if (observedTitle != null) {
            observedTitle.removeObserver(titleObserver);
            observedTitle = null;
        }
    }

    public void setCastContext(CastContext castContext) {
        this.castContext = castContext;
    }

    public void setCastVideoPlayerListener(CastVideoPlayerListener videoPlayerListener) {
        this.videoPlayerListener = videoPlayerListener;
    }

    private final class CastClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            //translate event from different views here
            if (v == disconnectButton) {

                stopCasting();

            } else if (v == playOnCastButton) {
                playOnCast();
            }
            else if(v == deviceInfoView || v == containerLayout){
                // Opens the expanded controls only if every lookup succeeds. No session, no media,
                // no custom data or no "meta" key throws, and the catch drops the tap silently.
                try {
                    CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                    JSONObject customData = castSession.getRemoteMediaClient().getMediaInfo().getCustomData();
                    String meta = customData.getString("meta");
                    JsonConfig config = new JsonConfig(meta);
                    Intent intent = new Intent(appContext, CustomExpandedControlsActivity.class);
                    appContext.startActivity(intent);
                }
                catch (Exception ignored){

                }

            }
        }
    }

}
