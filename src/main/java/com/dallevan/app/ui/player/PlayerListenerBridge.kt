package com.dallevan.app.ui.player

import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer

/**
 * Turns the player's events into [PlaybackPhase]s and track changes for the screen. A file that
 * looks like a placeholder for an item of [runtimeMinutes] stops the player and is reported to
 * [onPlaceholder]; a Dolby Vision decoder failure turns [dolbyVision] off and prepares again, so
 * the base layer plays instead of an error.
 */
internal class PlayerListenerBridge(
    private val onPhaseChanged: (PlaybackPhase) -> Unit,
    private val tracksChanged: (Tracks) -> Unit,
    private val player: ExoPlayer,
    private val dolbyVision: DolbyVisionSwitch,
    private val runtimeMinutes: Int?,
    private val onPlaceholder: (Boolean) -> Unit,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> onPhaseChanged(PlaybackPhase.Buffering)
            Player.STATE_ENDED -> onPhaseChanged(PlaybackPhase.Ended)
            Player.STATE_READY -> if (isPlaceholderVideo(player.duration, runtimeMinutes)) {
                player.stop()
                onPlaceholder(true)
            } else {
                onPhaseChanged(if (player.isPlaying) PlaybackPhase.Playing else PlaybackPhase.Paused)
            }
            // Idle follows stop() or an error, whose phase stands.
            else -> Unit
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (player.playbackState == Player.STATE_READY) {
            onPhaseChanged(if (isPlaying) PlaybackPhase.Playing else PlaybackPhase.Paused)
        }
    }

    override fun onTracksChanged(tracks: Tracks) = tracksChanged(tracks)

    override fun onPlayerError(error: PlaybackException) {
        val format = (error as? ExoPlaybackException)?.rendererFormat
        if (dolbyVision.enabled && format?.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION) {
            dolbyVision.enabled = false
            player.prepare()
            return
        }
        // Media3 groups its error codes by thousands: 2xxx input/output, 3xxx parsing, 4xxx decoding.
        val phase = when (error.errorCode / 1000) {
            2 -> PlaybackPhase.Error(PlaybackErrorType.NETWORK, "This source couldn't be loaded. Try again, or choose another source.")
            3, 4 -> PlaybackPhase.Error(PlaybackErrorType.UNSUPPORTED_SOURCE, "This source's format can't be played here. Try another source or player.")
            else -> PlaybackPhase.Error(PlaybackErrorType.UNKNOWN, "Playback stopped unexpectedly (${error.errorCodeName}).")
        }
        onPhaseChanged(phase)
    }
}
