/*
 * Translates libVLC player events into the screen's Compose state, the health tracker and progress
 * reports. Playing, pause, buffering and end events update the playing and buffering flags. Pause
 * and end also save progress, and only the end event marks it complete. Stream events rescan the
 * audio and subtitle lists. A length change can flag the source as a placeholder, which pauses
 * playback and sets a failure message.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.PlayerPreferences

import org.videolan.libvlc.MediaPlayer

internal class VlcEventListener(
    private val tracker: PlaybackHealthTracker,
    private val onReportProgress: (Long, Long, Boolean) -> Unit,
    private val player: MediaPlayer,
    private val episode: Episode?,
    private val content: Content,
    private val onPlaceholderVideo: (Boolean) -> Unit,
    private val nextEpisode: NextEpisode?,
    private val preferences: PlayerPreferences,
    private val playing: MutableState<Boolean>,
    private val started: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val lengthMs: MutableLongState,
    private val failure: MutableState<String?>,
    private val audioTracks: MutableState<List<VlcTrack>>,
    private val subtitleTracks: MutableState<List<VlcTrack>>,
    private val selectedAudio: MutableIntState,
    private val selectedSubtitle: MutableIntState,
    private val upNext: MutableState<NextEpisode?>,
) : MediaPlayer.EventListener {
    override fun onEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.Playing -> {
                playing.value = true
                // started stays true after later pauses, recording that playback began at least
                // once.
                started.value = true
                buffering.value = false
                tracker.onPlaying()
            }
            MediaPlayer.Event.Paused -> {
                playing.value = false
                tracker.onPaused()
                onReportProgress(player.time, player.length, false)
            }
            // The buffering value is a percentage, so 42f keeps buffering true and 100f clears it.
            MediaPlayer.Event.Buffering -> buffering.value = event.buffering < 100f
            MediaPlayer.Event.EndReached -> {
                playing.value = false
                tracker.onEnded()
                // Hand off to the next episode only when autoplay is enabled.
                val next = nextEpisode
                if (next != null && preferences.autoplayNextEpisode) {
                    upNext.value = next
                }
                // Cleanly finished: report the full length as complete.
                onReportProgress(player.length, player.length, true)
            }
            MediaPlayer.Event.EncounteredError -> {
                // Only the message and tracker change here; the playing flag keeps its current
                // value.
                failure.value = "VLC could not play this source either."
                tracker.onError("vlc: could not play this source")
            }
            // Both an added stream and a newly selected one refresh the track lists and the
            // selected ids.
            MediaPlayer.Event.ESAdded, MediaPlayer.Event.ESSelected -> refreshTracks(player, audioTracks, subtitleTracks, selectedAudio, selectedSubtitle)
            MediaPlayer.Event.LengthChanged -> {
                lengthMs.value = event.lengthChanged
                // A length far too short for this title means a placeholder
                // video rather than the real file: stop it and surface the
                // not-ready message.
                if (failure.value == null &&
                    isPlaceholderVideo(event.lengthChanged, episode?.runtimeMinutes ?: content.runtimeMinutes)
                ) {
                    // Reached only while no failure is shown, so an earlier message is never
                    // replaced. The expected runtime comes from the episode when there is one,
                    // otherwise from the content.
                    onPlaceholderVideo(true)
                    playing.value = false
                    player.pause()
                    failure.value = "This source isn't ready yet. Its debrid service may " +
                        "still be preparing the file. Try again in a few minutes, or choose another source."
                    tracker.onError("placeholder video (source not ready)")
                }
            }
        }
    }
}
