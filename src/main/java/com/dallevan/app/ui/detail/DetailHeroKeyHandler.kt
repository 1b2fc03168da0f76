package com.dallevan.app.ui.detail

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handling for the hero: Up is always consumed and, on key down, calls
 * [onNavigateUpPastHero]. Down on key down calls [onNavigateDownFromHero] and is left
 * unconsumed.
 */
internal class DetailHeroKeyHandler(
    private val onNavigateUpPastHero: () -> Unit,
    private val onNavigateDownFromHero: () -> Unit,
) {
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.key == Key.DirectionUp) {
            if (event.type == KeyEventType.KeyDown) onNavigateUpPastHero()
            // Up is consumed on key up too, so default focus search never moves up out of the
            // hero.
            return true
        }
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
            onNavigateDownFromHero()
        }
        // Returning false lets default focus traversal still move down after the callback.
        return false
    }
}
