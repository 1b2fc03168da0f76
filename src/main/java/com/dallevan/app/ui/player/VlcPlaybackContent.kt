package com.dallevan.app.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.PlayerPreferences

/**
 * Playback of [streamUrl] in LibVLC. Until the VLC player is joined, this hands playback straight
 * back to the built-in player at [startMs] through [onSeek].
 */
@Composable
internal fun VlcPlaybackContent(
    title: Content,
    episode: Episode?,
    streamUrl: String,
    startMs: Long,
    preferences: PlayerPreferences,
    playbackPhase: (Long, Long, Boolean) -> Unit,
    tracker: PlaybackHealthTracker,
    onPhaseChanged: (PlaybackPhase) -> Unit,
    onPlaybackFailed: (Boolean) -> Unit,
    onSeek: (Long) -> Unit,
    onExternalPlayer: () -> Boolean,
    onPlayerChosen: (PreferredPlayer) -> Unit,
    nextEpisode: NextEpisode?,
    onPlayEpisode: (Int, Int) -> Unit,
    onChangeSource: () -> Unit,
    onBack: () -> Unit,
    onVlcBufferingChanged: (Boolean) -> Unit,
) {
    LaunchedEffect(streamUrl) { onSeek(startMs) }
}
