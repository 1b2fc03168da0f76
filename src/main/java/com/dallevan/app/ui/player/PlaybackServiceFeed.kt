package com.dallevan.app.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.media3.exoplayer.ExoPlayer
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.player.PlaybackControls
import com.dallevan.app.data.player.PlaybackState
import kotlinx.coroutines.delay

/**
 * Attaches [player] to the app's playback service while it is shown, and keeps the service's
 * state (position, duration, playing, [controlsShown]) current every half second and at each
 * change of [controlsShown], so the app-level media keys act on it.
 */
@Composable
internal fun FeedPlaybackService(player: ExoPlayer, controlsShown: Boolean) {
    val service = (LocalContext.current.applicationContext as DalleVanApplication).container.playbackService
    DisposableEffect(player) {
        val controls = object : PlaybackControls {
            override fun seekTo(positionMs: Long) = player.seekTo(positionMs)
            override fun play() = player.play()
            override fun pause() = player.pause()
        }
        service.attach(controls)
        onDispose { service.detach(controls) }
    }
    LaunchedEffect(player, controlsShown) {
        while (true) {
            service.update(
                PlaybackState(
                    positionMs = player.currentPosition,
                    durationMs = player.duration.takeIf { it > 0L },
                    isPlaying = player.isPlaying,
                    controlsShown = controlsShown,
                ),
            )
            delay(500L)
        }
    }
}
