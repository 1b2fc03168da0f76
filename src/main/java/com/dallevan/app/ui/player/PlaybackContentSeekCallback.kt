/*
 * Adapts seekByClick to a (Long) -> Unit by binding the player, the seek indicator text state and
 * the interaction tick state, so callers pass only the offset in milliseconds.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/** Kotlin Function1 implementation wrapper. */
internal class PlaybackContentSeekCallback(
    private val exoPlayer: ExoPlayer,
    private val seekIndicatorTextState: MutableState<String?>,
    private val interactionTickState: MutableIntState,
): Function1<Long, Unit> {

    override fun invoke(deltaMs: Long) {
        seekByClick(exoPlayer, seekIndicatorTextState, interactionTickState, deltaMs)
    }

}
