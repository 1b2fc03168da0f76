/*
 * Filters key events for the episode actions dialog, sharing two state holders with its caller:
 * while not armed, confirm keys are swallowed and each one's time is written to lastKeyMs.
 */
package com.dallevan.app.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Consumes confirm keys until the first key-up arms the episode actions dialog.
internal class EpisodeActionsKeyHandler(
    private val armed: MutableState<Boolean>,
    private val lastKeyMs: MutableState<Long>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isConfirmKey = event.key == Key.DirectionCenter ||
            event.key == Key.Enter || event.key == Key.NumPadEnter
        if (isConfirmKey && !armed.value) {
            lastKeyMs.value = System.currentTimeMillis()
            // Key-down only refreshes the time, so a held confirm key stays swallowed until it is
            // released; once armed, every event returns false.
            if (event.type == KeyEventType.KeyUp) armed.value = true
            return true
        }
        return false
    }
}
