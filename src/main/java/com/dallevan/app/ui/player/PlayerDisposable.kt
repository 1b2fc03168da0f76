package com.dallevan.app.ui.player

import androidx.compose.runtime.DisposableEffectResult

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class PlayerDisposable(
    private val mediaPlayer: MediaPlayer,
    private val onReportProgress: (Long, Long, Boolean) -> Unit,
    private val health: PlaybackHealthTracker,
    private val libVlc: LibVLC,
) : DisposableEffectResult {
    /**
     * The listener is removed first so no further events write into state during teardown.
     */
    override fun dispose() {
        mediaPlayer.setEventListener(null)
        // Save the position only if a title is actually loaded (length > 0).
        if (mediaPlayer.length > 0) {
            onReportProgress(mediaPlayer.time, mediaPlayer.length, false)
        }
        // Progress and health are recorded while the player is still alive. The release below
        // happens asynchronously.
        health.finish()
        // Views are detached before the player is released on another thread.
        mediaPlayer.detachViews()
        // Release the native player off the main thread.
        Thread(PlayerShutdown(mediaPlayer, libVlc)).start()
    }
}
