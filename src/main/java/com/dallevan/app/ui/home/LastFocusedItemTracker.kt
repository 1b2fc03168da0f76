/*
 * Records the focused item's index, its section's id and that item's content id in shared state.
 */
package com.dallevan.app.ui.home

import androidx.compose.runtime.MutableState

import com.dallevan.app.data.model.HomeSection

internal class LastFocusedItemTracker(
    private val section: HomeSection,
    private val lastFocusedItemIndex: MutableState<Int>,
    private val lastFocusedSectionId: MutableState<String>,
    private val lastFocusedContentId: MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        lastFocusedItemIndex.value = index
        lastFocusedSectionId.value = section.id
        // If the index is outside the section's items, null is stored instead of throwing.
        lastFocusedContentId.value = section.items.getOrNull(index)?.id
    }
}
