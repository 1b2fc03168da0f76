/*
 * Consumes every Up-arrow event, returning true for both key-down and key-up, and calls
 * onNavigateUpPastRow only on key-down; any other key returns false and passes on.
 */
package com.dallevan.app.ui.detail

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SeasonsDirectionUpHandler(
    private val onNavigateUpPastRow: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return if (event.key == Key.DirectionUp) {
            if (event.type == KeyEventType.KeyDown) {
                onNavigateUpPastRow()
            }
            true
        } else {
            false
        }
    }
}
