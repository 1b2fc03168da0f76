package com.dallevan.app.navigation

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import com.dallevan.app.AppContainer

/**
 * Plays the menu-move sound on the first D-pad key-down, except while the player is active.
 * Consumes nothing (always `false`), so the event still reaches the focus graph.
 */
internal class NavSoundKeyHandler(
    private val isPlayerActive: Boolean,
    private val container: AppContainer,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only the first key-down of a press counts, so holding a D-pad key does not replay the
        // sound on every auto-repeat.
        if (!isPlayerActive &&
            event.type == KeyEventType.KeyDown &&
            event.nativeKeyEvent.repeatCount == 0 &&
            (event.key == Key.DirectionUp || event.key == Key.DirectionDown ||
                event.key == Key.DirectionLeft || event.key == Key.DirectionRight)
        ) {
            container.uiSoundPlayer.playNav()
        }
        // Returning true would consume the key and stop focus from moving.
        return false
    }
}
