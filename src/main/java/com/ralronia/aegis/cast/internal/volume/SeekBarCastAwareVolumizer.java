/*
 * Binds a SeekBar to whichever volume source is active: the Cast session's volume while a session
 * exists, otherwise device audio. In onStart it attaches the controller, listens to the bar and
 * registers for Cast session events; onStop undoes all three. Bar moves go to the controller's
 * setVolume, and controller reports return through onVolumeChanged into updateSeekBar. A session
 * start swaps in a remote controller, and a session end swaps back to device audio.
 */
package com.ralronia.aegis.cast.internal.volume;

import android.content.Context;
import android.widget.SeekBar;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;

public final class SeekBarCastAwareVolumizer implements CastSessionListener,
        SeekBar.OnSeekBarChangeListener, VolumeController.VolumeListener, DefaultLifecycleObserver {
    private final Context context;
    private final SessionManager castSessionManager;
    private final SeekBar seekBar;
    private VolumeController volumeController;

    public SeekBarCastAwareVolumizer(Context context,
                                     SessionManager castSessionManager, SeekBar seekBar) {
        this.context = context;
        this.castSessionManager = castSessionManager;
        this.seekBar = seekBar;
        // Without saved state, the bar's position comes only from the controller's reports, not
        // from a restored progress.
        this.seekBar.setSaveEnabled(false);
        if (castSessionManager.getCurrentCastSession() != null) {
            volumeController = new RemoteVolumeController(castSessionManager.getCurrentCastSession(), this);
        } else {
            volumeController = new AudioVolumeController(context, this);
        }
    }

    /**
     * Detaching first stops the old source's reports. Attach on the new one may report its level
     * at once, moving the bar there.
     */
    private void switchVolumeController(VolumeController newVolumeController) {
        volumeController.detach();
        volumeController = newVolumeController;
        newVolumeController.attach();
    }

    /**
     * This handler and the resumed, starting, resuming, resume-failed, start-failed and suspended
     * handlers only call no-op DefaultImpls bodies, so the controller changes only on session
     * start and end.
     */
    public void notifySessionEnding(CastSession session) {
        CastSessionListener.DefaultImpls.notifySessionEnding(this, session);
    }

    public void notifySessionEnded(CastSession session, int error) {
        // Returns to device audio once the Cast session is gone.
        switchVolumeController(new AudioVolumeController(context, this));
    }

    public void notifySessionResumed(CastSession session, boolean wasSuspended) {
        CastSessionListener.DefaultImpls.notifySessionResumed(this, session, wasSuspended);
    }

    public void notifySessionStarted(CastSession session, String sessionId) {
        // From here the volume follows the newly started session, in the remote controller's
        // steps.
        switchVolumeController(new RemoteVolumeController(session, this));
    }

    public void notifySessionStarting(CastSession session) {
        CastSessionListener.DefaultImpls.notifySessionStarting(this, session);
    }

    public void notifySessionResuming(CastSession session, String sessionId) {
        CastSessionListener.DefaultImpls.notifySessionStarted(this, session, sessionId);
    }

    public void notifySessionResumeFailed(CastSession session, int error) {
        CastSessionListener.DefaultImpls.notifySessionEnded(this, session, error);
    }

    public void notifySessionStartFailed(CastSession session, int error) {
        CastSessionListener.DefaultImpls.notifySessionResumeFailed(this, session, error);
    }

    public void notifySessionSuspended(CastSession session, int reason) {
        CastSessionListener.DefaultImpls.notifySessionStartFailed(this, session, reason);
    }

    @Override
    public void onSessionEnded(Session session, int error) {
        // The casts hold because onStart registers this listener for CastSession.class only.
        notifySessionEnded((CastSession) session, error);
    }

    @Override
    public void onSessionEnding(Session session) {
        notifySessionEnding((CastSession) session);
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        notifySessionResumeFailed((CastSession) session, error);
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        notifySessionResumed((CastSession) session, wasSuspended);
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
        notifySessionResuming((CastSession) session, sessionId);
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        notifySessionStartFailed((CastSession) session, error);
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        notifySessionStarted((CastSession) session, sessionId);
    }

    @Override
    public void onSessionStarting(Session session) {
        notifySessionStarting((CastSession) session);
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
        notifySessionSuspended((CastSession) session, reason);
    }

    private void updateSeekBar(int progress, int maxProgress) {
        // Removing the listener keeps these programmatic updates from calling setVolume and
        // echoing the reported level back to the source.
        seekBar.setOnSeekBarChangeListener(null);
        // Max is set before progress because setProgress clamps to the current max. Otherwise a
        // report of 15 of 20 after an earlier max of 10 would land at 10.
        seekBar.setMax(maxProgress);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, but programmatic updates arrive with the listener removed.
        // Example: dragging to 12 during a Cast session sets the session volume to 0.6.
        volumeController.setVolume(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onVolumeChanged(int currentValue, int maxValue) {
        updateSeekBar(currentValue, maxValue);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        // Attach comes first. If it reports a level, updateSeekBar already reinstalls this
        // listener, and the explicit call covers the case where attach reports nothing.
        volumeController.attach();
        seekBar.setOnSeekBarChangeListener(this);
        castSessionManager.addSessionManagerListener(this, CastSession.class);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        // While stopped, no session events arrive, so a session that starts or ends meanwhile does
        // not swap the controller.
        volumeController.detach();
        seekBar.setOnSeekBarChangeListener(null);
        castSessionManager.removeSessionManagerListener(this, CastSession.class);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }
}
