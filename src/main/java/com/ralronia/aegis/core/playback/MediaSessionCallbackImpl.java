package com.ralronia.aegis.core.playback;

import android.os.Bundle;

import androidx.media3.session.a8_2;
import androidx.media3.session.c8_2;
import androidx.media3.session.l6_2;
import androidx.media3.session.lf;
import androidx.media3.session.mf;
import androidx.media3.session.of;

import com.ralronia.aegis.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Gives each controller a single stop button, enabled or disabled depending on whether the player
 * is idle.
 */
public class MediaSessionCallbackImpl implements l6_2.c_2.b_2 {
    lf stopCommand = new lf("VDO_COMMAND_STOP", new Bundle());
    androidx.media3.session.b_2 stopButton, stopButtonDisabled;

    private final VdoServiceStateMachine listener;
    private final List customLayout;

    public MediaSessionCallbackImpl(VdoServiceStateMachine listener) {
        stopButton = new androidx.media3.session.b_2.b_3()
                .b("Stop")
                .c(true)
                .h(stopCommand)
                .e(R.drawable.media3_notification_stop)
                .a();
        stopButtonDisabled = new androidx.media3.session.b_2.b_3()
                .b("Stop")
                .c(false)
                .h(stopCommand)
                .e(R.drawable.media3_notification_stop)
                .a();

        // Index 0 is the enabled stop button and index 1 the disabled one. onConnect and
        // onPostConnect both rely on this order.
        customLayout = Arrays.asList(stopButton, stopButtonDisabled);
        this.listener = listener;
    }

    @Override
    public a8_2.d_2 onConnect(a8_2 session, a8_2.f_2 controller) {
        a8_2.d_2 connectionResult = c8_2.b(this, session, controller);
        mf.b_2 builder =
                connectionResult
                        .b.c();
        int playbackState = session.i().getPlaybackState();
        androidx.media3.session.b_2 stopAction;

        // Playback state 1 is idle: offer the disabled stop button.
        if (playbackState != 1) {
            stopAction = (androidx.media3.session.b_2) customLayout.get(0);
        } else {
            stopAction = (androidx.media3.session.b_2) customLayout.get(1);
        }

        lf stopCommand = stopAction.a;
        // The stop command is added to the controller's available commands only when the chosen
        // button carries one.
        if (stopCommand != null) {
            builder.a(stopCommand);
        }

        return a8_2.d_2.a(builder.e(), connectionResult.c);
    }

    @Override
    public void onPostConnect(a8_2 session, a8_2.f_2 controller) {
        int playbackState = session.i().getPlaybackState();
        androidx.media3.session.b_2 stopAction;

        if (playbackState == 1) {
            stopAction = (androidx.media3.session.b_2) customLayout.get(1);
        } else {
            stopAction = (androidx.media3.session.b_2) customLayout.get(0);
        }
        // A custom layout is sent only when controller.d() is non-zero.
        if (controller.d() != 0) {
            session.t(controller, Collections.singletonList(stopAction));
        }
    }

    @Override
    public com.google.common.util.concurrent.n_2 onCustomCommand(a8_2 session, a8_2.f_2 controller, lf customCommand, Bundle args) {
        of errorOfCommandResult = new of(-6);

        // Stop is only handled while the player is not idle. Any other command, or stop while
        // idle, returns result code -6.
        if ("VDO_COMMAND_STOP".equals(customCommand.b) && session.i().getPlaybackState() != 1) {
            errorOfCommandResult = new of(0);

            if (listener != null) {
                // The listener is unregistered before the player stops.
                listener.unregister();
            }

            session.i().stop();
        }

        return com.google.common.util.concurrent.i_2.d(errorOfCommandResult);
    }
}
