package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;

/**
 * A view or fragment that hosts a player and hands it to the app once initialized.
 */
public interface PlayerHost {
    void initialize(InitializationListener listener);

    void addInitializationListener(InitializationListener listener);

    void removeInitializationListener(InitializationListener listener);

    VdoPlayer getPlayer() throws PlayerHostNotReadyException;

    interface InitializationListener {
        void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored);

        void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription);

        void onDeInitializationSuccess();
    }
}
