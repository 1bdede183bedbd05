/*
 * Adds a custom stop command to a media3 library session. On connect the controller is granted the
 * stop command besides the default commands. After connect it receives a one-button layout that is
 * enabled unless the player is idle. When the command arrives while the player is not idle, the
 * state-machine listener is unregistered and the player is stopped.
 */
package com.ralronia.aegis.core.playback;

import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import com.ralronia.aegis.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaSessionCallbackImpl implements MediaLibraryService.MediaLibrarySession.Callback {
    /**
     * Its action string is the one onCustomCommand checks for; the extras bundle is empty.
     */
    SessionCommand stopCommand = new SessionCommand("VDO_COMMAND_STOP", new Bundle());
    CommandButton stopButton, stopButtonDisabled;

    private final VdoServiceStateMachine listener;
    private final List customLayout;

    public MediaSessionCallbackImpl(VdoServiceStateMachine listener) {
        stopButton = new CommandButton.Builder()
                .setDisplayName("Stop")
                .setEnabled(true)
                .setSessionCommand(stopCommand)
                .setIconResId(R.drawable.media3_notification_stop)
                .build();
        stopButtonDisabled = new CommandButton.Builder()
                .setDisplayName("Stop")
                .setEnabled(false)
                .setSessionCommand(stopCommand)
                .setIconResId(R.drawable.media3_notification_stop)
                .build();

        // Index 0 holds the enabled button and index 1 the disabled one; the callbacks select by
        // these indices, so the order must stay.
        customLayout = Arrays.asList(stopButton, stopButtonDisabled);
        this.listener = listener;
    }

    @Override
    public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        MediaSession.ConnectionResult connectionResult = MediaLibraryService.MediaLibrarySession.Callback.super.onConnect(session, controller);
        SessionCommands.Builder builder =
                connectionResult
                        .availableSessionCommands.buildUpon();
        int playbackState = session.getPlayer().getPlaybackState();
        CommandButton stopAction;

        // When idle, offer the disabled stop button.
        if (playbackState != Player.STATE_IDLE) {
            stopAction = (CommandButton) customLayout.get(0);
        } else {
            stopAction = (CommandButton) customLayout.get(1);
        }

        // Both buttons carry the same command, so the granted command is identical whichever one
        // is picked.
        SessionCommand stopCommand = stopAction.sessionCommand;
        if (stopCommand != null) {
            builder.add(stopCommand);
        }

        // Player commands are passed through from the default result unchanged.
        return MediaSession.ConnectionResult.accept(builder.build(), connectionResult.availablePlayerCommands);
    }

    @Override
    public void onPostConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        int playbackState = session.getPlayer().getPlaybackState();
        CommandButton stopAction;

        if (playbackState == Player.STATE_IDLE) {
            stopAction = (CommandButton) customLayout.get(1);
        } else {
            stopAction = (CommandButton) customLayout.get(0);
        }
        // A custom layout is sent only when the controller's version is non-zero.
        if (controller.getControllerVersion() != 0) {
            // The layout is set per controller, so each connecting controller gets its own single
            // button.
            session.setCustomLayout(controller, Collections.singletonList(stopAction));
        }
    }

    @Override
    public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args) {
        // -6 is media3's not-supported result; it is kept when the action differs or the player is
        // idle, and 0 signals success.
        SessionResult errorOfCommandResult = new SessionResult(-6);

        if ("VDO_COMMAND_STOP".equals(customCommand.customAction) && session.getPlayer().getPlaybackState() != Player.STATE_IDLE) {
            errorOfCommandResult = new SessionResult(0);

            if (listener != null) {
                // The listener is unregistered before the player is stopped, and only if one was
                // given.
                listener.unregister();
            }

            session.getPlayer().stop();
        }

        return Futures.immediateFuture(errorOfCommandResult);
    }
}
