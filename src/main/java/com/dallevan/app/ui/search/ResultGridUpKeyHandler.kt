package com.dallevan.app.ui.search

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Consumes UP from the first result row; [onUpFromFirstRow] runs on key down only.
 */
internal class ResultGridUpKeyHandler(
    private val onUpFromFirstRow: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Other keys return false so they keep their normal handling.
        if (keyEvent.key != Key.DirectionUp) return false
        if (keyEvent.type == KeyEventType.KeyDown) {
            onUpFromFirstRow()
        }
        // KeyUp is consumed too, so neither half of an UP press reaches default focus movement.
        return true
    }
}
