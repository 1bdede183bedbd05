/*
 * Drives a Cast session's volume in twenty integer steps of 0.05 each. setVolume scales a step to
 * the session's 0.0 to 1.0 level, and getCurrentVolume converts that level back to a step. A Cast
 * listener added in attach and removed in detach forwards each receiver volume change to the
 * volume listener as a step and its maximum.
 */
package com.ralronia.aegis.cast.internal.volume;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;

import java.io.IOException;

public final class RemoteVolumeController extends VolumeController {
    private final CastSession session;
    private final double volumeStep = 0.05D;
    private final int maxVolume = 20;
    private final Cast.Listener volumeCallback;

    public RemoteVolumeController(CastSession session, VolumeController.VolumeListener volumeListener) {
        super(volumeListener);
        this.session = session;
        this.volumeCallback = new Cast.Listener() {
            @Override
            public void onVolumeChanged() {
                getVolumeListener().onVolumeChanged(getCurrentVolume(), getMaxVolume());
            }
        };
    }

    @Override
    public void setVolume(int volume) {
        try {
            // Step 10 becomes 0.05 × 10 = 0.5, and step 20 becomes full volume 1.0. On IOException
            // the failure is only logged and the volume stays as it was.
            this.session.setVolume(volumeStep * volume);
        } catch (IOException e) {
            Log.w("RemoteVolumeController", e);
        }
    }

    @Override
    public void attach() {
        // Reports the current level once before listening, so the seek bar matches the receiver
        // right after attach.
        this.getVolumeListener().onVolumeChanged(getCurrentVolume(), getMaxVolume());
        this.session.addCastListener(this.volumeCallback);
    }

    @Override
    public void detach() {
        this.session.removeCastListener(this.volumeCallback);
    }

    public int getMaxVolume() {
        return this.maxVolume;
    }

    public int getCurrentVolume() {
        // Rounds to the nearest step, so 0.15 (2.9999999999999996 steps in floating point) reads as
        // step 3.
        return (int) Math.round(session.getVolume() / volumeStep);
    }
}
