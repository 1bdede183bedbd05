/*
 * Listens to a media3 player and prints the stack trace of each playback error.
 */
package com.ralronia.aegis.ui.view.internal

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerEventAdapter : Player.Listener {

    override fun onPlayerError(error: PlaybackException) = error.printStackTrace()
}
