/*
 * Serves as a DisposableEffect's disposal result, clearing the card menu's fallback focus target
 * when the effect leaves composition.
 */
package com.dallevan.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import com.dallevan.app.ui.components.CardActionsMenuState

internal class CardMenuFallbackFocusCleanup(private val cardMenu: CardActionsMenuState) : DisposableEffectResult {
    override fun dispose() {
        cardMenu.fallbackFocus = null
    }
}
