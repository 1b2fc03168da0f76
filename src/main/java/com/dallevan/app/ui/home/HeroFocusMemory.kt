/*
 * Forgets the remembered section and content focus while the hero region holds focus, leaving no
 * row position to restore.
 */
package com.dallevan.app.ui.home

import androidx.compose.runtime.MutableState

internal fun clearFocusMemoryIfHeroFocused(
    heroRegionFocused: MutableState<Boolean>,
    lastFocusedSectionId: MutableState<String?>,
    lastFocusedContentId: MutableState<String?>,
) {
    if (heroRegionFocused.value) {
        lastFocusedSectionId.value = null
        lastFocusedContentId.value = null
    }
}
