/*
 * Runs a Media3 library service that exposes one MediaLibrarySession built around the player taken
 * from the shared VdoSdkCore. onCreate fetches the core, wraps its session delegate in a
 * MediaSessionCallbackImpl and builds the session with that callback; onGetSession then hands the
 * same session to every connecting controller. Resources are freed through releaseResources, which
 * onDestroy always calls and onTaskRemoved calls only in one playback mode, so it may run twice
 * and must tolerate already-null fields. The Callback methods implemented here defer to the
 * interface defaults.
 */
package com.ralronia.aegis.player.internal;

import android.content.Intent;
import android.os.Bundle;

import androidx.media3.common.Rating;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaLibraryService.MediaLibrarySession;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.core.playback.MediaSessionCallbackImpl;
import com.ralronia.aegis.core.playback.VdoSdkCore;
import com.ralronia.aegis.player.VdoPlayerSetting;

import java.util.List;

import androidx.media3.common.ForwardingPlayer;

public class VdoPlaybackService extends MediaLibraryService implements MediaLibrarySession.Callback {
    /**
     * Null until onCreate builds it and null again after releaseResources, so onGetSession returns
     * null outside that window.
     */
    private MediaLibrarySession mediaSession = null;
    /**
     * Obtained from VdoSdkCore.getInstance rather than constructed here; releaseResources hands it
     * back through release(getBaseContext()) and clears the reference.
     */
    private VdoSdkCore vdoCore;

    /**
     * This and every other Callback override below that calls super returns the interface's
     * default result unchanged; onGetSession is the only one with its own logic.
     */
    @Override
    @Deprecated
    public int onPlayerCommandRequest(MediaSession session, MediaSession.ControllerInfo controller, int playerCommand) {
        return MediaLibrarySession.Callback.super.onPlayerCommandRequest(session, controller, playerCommand);
    }

    @Override
    public ListenableFuture onAddMediaItems(MediaSession mediaSession, MediaSession.ControllerInfo controller, List mediaItems) {
        return MediaLibrarySession.Callback.super.onAddMediaItems(mediaSession, controller, mediaItems);
    }

    @Override
    public ListenableFuture onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args) {
        return MediaLibrarySession.Callback.super.onCustomCommand(session, controller, customCommand, args);
    }

    @Override
    public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        return MediaLibrarySession.Callback.super.onConnect(session, controller);
    }

    @Override
    public ListenableFuture onPlaybackResumption(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
        return MediaLibrarySession.Callback.super.onPlaybackResumption(mediaSession, controller);
    }

    @Override
    public ListenableFuture onSetRating(MediaSession session, MediaSession.ControllerInfo controller, Rating rating) {
        return MediaLibrarySession.Callback.super.onSetRating(session, controller, rating);
    }

    @Override
    public ListenableFuture onSetMediaItems(MediaSession mediaSession, MediaSession.ControllerInfo controller, List mediaItems, int startIndex, long startPositionMs) {
        return MediaLibrarySession.Callback.super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs);
    }

    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // The same session instance is returned whatever controller asks, so all controllers share
        // one player and one callback.
        return mediaSession;
    }

    @Override
    public void onDisconnected(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
        MediaLibrarySession.Callback.super.onDisconnected(mediaSession, controller);
    }

    @Override
    public boolean onMediaButtonEvent(MediaSession session, MediaSession.ControllerInfo controllerInfo, Intent intent) {
        return MediaLibrarySession.Callback.super.onMediaButtonEvent(session, controllerInfo, intent);
    }

    @Override
    public void onPostConnect(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
        MediaLibrarySession.Callback.super.onPostConnect(mediaSession, controller);
    }

    @Override
    public ListenableFuture onSetRating(MediaSession session, MediaSession.ControllerInfo controller, String mediaId, Rating rating) {
        return MediaLibrarySession.Callback.super.onSetRating(session, controller, mediaId, rating);
    }

    @Override
    public ListenableFuture onGetChildren(MediaLibrarySession session, MediaSession.ControllerInfo controller, String parentId, int page, int pageSize, MediaLibraryService.LibraryParams params) {
        return MediaLibrarySession.Callback.super.onGetChildren(session, controller, parentId, page, pageSize, params);
    }

    @Override
    public ListenableFuture onGetItem(MediaLibrarySession session, MediaSession.ControllerInfo controller, String mediaId) {
        return MediaLibrarySession.Callback.super.onGetItem(session, controller, mediaId);
    }

    @Override
    public ListenableFuture onGetLibraryRoot(MediaLibrarySession session, MediaSession.ControllerInfo controller, MediaLibraryService.LibraryParams params) {
        return MediaLibrarySession.Callback.super.onGetLibraryRoot(session, controller, params);
    }

    @Override
    public ListenableFuture onGetSearchResult(MediaLibrarySession session, MediaSession.ControllerInfo controller, String query, int page, int pageSize, MediaLibraryService.LibraryParams params) {
        return MediaLibrarySession.Callback.super.onGetSearchResult(session, controller, query, page, pageSize, params);
    }

    @Override
    public ListenableFuture onSearch(MediaLibrarySession session, MediaSession.ControllerInfo controller, String query, MediaLibraryService.LibraryParams params) {
        return MediaLibrarySession.Callback.super.onSearch(session, controller, query, params);
    }

    @Override
    public ListenableFuture onSubscribe(MediaLibrarySession session, MediaSession.ControllerInfo controller, String parentId, MediaLibraryService.LibraryParams params) {
        return MediaLibrarySession.Callback.super.onSubscribe(session, controller, parentId, params);
    }

    @Override
    public ListenableFuture onUnsubscribe(MediaLibrarySession session, MediaSession.ControllerInfo controller, String parentId) {
        return MediaLibrarySession.Callback.super.onUnsubscribe(session, controller, parentId);
    }

    /**
     * Releases the core before the session and nulls each field, so a second call, such as
     * onDestroy after onTaskRemoved, finds both null and does nothing.
     */
    private void releaseResources() {
        if (vdoCore != null) {
            vdoCore.release(getBaseContext());
        }
        vdoCore = null;
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The base context, not the service itself, is passed here and again to release, so both
        // calls see the same context.
        vdoCore = VdoSdkCore.getInstance(getBaseContext());
        ForwardingPlayer forwardingPlayer =
                vdoCore
                        .getPlayer();

        // Session callbacks are routed to the core's delegate through this wrapper, which is what
        // the builder receives below.
        MediaSessionCallbackImpl sessionCallback = new MediaSessionCallbackImpl(vdoCore.getSessionDelegate());

        // The service is passed as the session's context; the session must exist before any
        // controller connects, because onGetSession only returns this field.
        mediaSession =
                new MediaLibrarySession.Builder(this, forwardingPlayer, sessionCallback)
                        .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the superclass teardown, so the session is released only once the service
        // itself has been destroyed.
        releaseResources();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The core reports its mode as a string, compared here with the enum constant's toString;
        // only the CONTINUE_PLAYBACK_ON_BACK_PRESS mode stops the service when the task is swiped
        // away, and other modes leave it and playback running.
        if (vdoCore.getPlaybackMode().equals(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS.toString())) {
            // stopSelf only requests the stop, so resources are released right away here and
            // onDestroy later finds them already cleared.
            this.stopSelf();
            releaseResources();
        }
    }
}
