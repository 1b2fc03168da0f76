/*
 * Adapts togglePlayPause to a no-argument callback. The phase is a plain value fixed when this
 * object is built, while the flash and tick values live in MutableState holders, so
 * togglePlayPause receives their current contents whenever it runs.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/** Kotlin Function0 implementation wrapper. */
internal class PlaybackContentTogglePlayPauseCallback(
    private val phase: PlaybackPhase,
    private val exoPlayer: ExoPlayer,
    private val playPauseFlashIsPlayingState: MutableState<Boolean>,
    private val playPauseFlashVisibleState: MutableState<Boolean>,
    private val interactionTickState: MutableIntState,
): Function0<Unit> {

    override fun invoke() {
        togglePlayPause(phase, exoPlayer, playPauseFlashIsPlayingState, playPauseFlashVisibleState, interactionTickState)
    }

}
