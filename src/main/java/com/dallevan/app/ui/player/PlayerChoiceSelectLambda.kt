/*
 * Wraps a player-choice selection callback as a function object; each chosen option goes to
 * playerChoiceSelected along with the captured callbacks, player and state.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.MutableState

import com.dallevan.app.ui.player.overlay.PlayerChoiceOption

import org.videolan.libvlc.MediaPlayer

internal class PlayerChoiceSelectLambda(
    private val onSelect: (PlayerChoiceOption) -> Unit,
    private val onOptionPicked: (PlayerChoiceOption) -> Unit,
    private val player: MediaPlayer,
    private val onDismiss: () -> Unit,
    private val state: MutableState<String?>,
) : (PlayerChoiceOption) -> Unit {
    /**
     * Positional call: onSelect and onOptionPicked share a type, so swapping them would still
     * compile.
     */
    override fun invoke(option: PlayerChoiceOption) = playerChoiceSelected(
        onSelect,
        onOptionPicked,
        player,
        onDismiss,
        state,
        option,
    )
}
