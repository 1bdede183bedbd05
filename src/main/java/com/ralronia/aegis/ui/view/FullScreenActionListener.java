package com.ralronia.aegis.ui.view;

/**
 * Callback interface for fullscreen action events.
 */
public interface FullScreenActionListener {

    /**
     * Called when a fullscreen action is requested.
     *
     * @param enterFullscreen {@code true} if the action enters fullscreen, {@code false} if it exits fullscreen
     * @return {@code false} if the fullscreen action should be ignored, {@code true} otherwise
     */
    boolean onFullscreenAction(boolean enterFullscreen);
}
