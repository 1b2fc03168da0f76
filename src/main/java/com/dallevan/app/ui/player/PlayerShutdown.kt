/*
 * Stops and releases a libVLC media player, then its LibVLC instance, as a Runnable meant for a
 * background thread.
 */
package com.dallevan.app.ui.player

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class PlayerShutdown(
    private val mediaPlayer: MediaPlayer,
    private val libVlc: LibVLC,
) : Runnable {
    override fun run() {
        // Native teardown; run on a background thread.
        mediaPlayer.stop()
        mediaPlayer.release()
        // The LibVLC instance is released only after the player.
        libVlc.release()
    }
}
