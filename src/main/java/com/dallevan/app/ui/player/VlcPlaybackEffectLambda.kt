/*
 * Holds the arguments of a player DisposableEffect so its body can be passed as an object.
 * Invoking it with the effect scope calls vlcPlaybackEffect and returns that call's
 * DisposableEffectResult. It carries the same state holders and callbacks that VlcEventListener
 * takes, plus the LibVLC instance.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.PlayerPreferences

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class VlcPlaybackEffectLambda(
    private val player: MediaPlayer,
    private val tracker: PlaybackHealthTracker,
    private val onReportProgress: (Long, Long, Boolean) -> Unit,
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
    private val libVlc: LibVLC,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Arguments follow vlcPlaybackEffect's parameter order, with the scope last. Several
     * parameters share a type, such as playing, started and buffering, so a reordering would still
     * compile but would swap state.
     */
    override fun invoke(scope: DisposableEffectScope) = vlcPlaybackEffect(
        player,
        tracker,
        onReportProgress,
        episode,
        content,
        onPlaceholderVideo,
        nextEpisode,
        preferences,
        playing,
        started,
        buffering,
        lengthMs,
        failure,
        audioTracks,
        subtitleTracks,
        selectedAudio,
        selectedSubtitle,
        upNext,
        libVlc,
        scope,
    )
}
