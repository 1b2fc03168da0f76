/*
 * Teardown for the ExoPlayer when its effect leaves composition: the listener is detached, the
 * last position is reported if a duration is known, the health tracker is finished, and then the
 * player is released.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Kotlin DisposableEffectResult implementation wrapper. */
internal class PlaybackContentPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerListenerBridge,
    private val onReportProgress: ((Long, Long, Boolean) -> Unit),
    private val healthTracker: PlaybackHealthTracker,
): DisposableEffectResult {

    override fun dispose() {
        exoPlayer.removeListener(listener)
        // Skipped while the duration is zero or negative; Media3 reports C.TIME_UNSET, a negative
        // value, until the duration is known.
        if (exoPlayer.duration > 0L) {
            onReportProgress(exoPlayer.currentPosition, exoPlayer.duration, false)
        }
        healthTracker.finish()
        // Release comes last because the position and duration reads above need the player still
        // alive.
        exoPlayer.release()
    }

}
