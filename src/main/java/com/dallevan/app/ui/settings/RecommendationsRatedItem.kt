/*
 * Renders one rated entry of the current tab as a poster with a remove action. The first entry is
 * linked to the sidebar for focus movement.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.dallevan.app.data.feedback.FeedbackEntry
import com.dallevan.app.data.provider.SavedListItem

internal class RecommendationsRatedItem(
    private val entries: List<Map.Entry<String, FeedbackEntry>>,
    private val savedItems: List<SavedListItem>,
    private val sidebarFocusRequester: FocusRequester,
    private val onRemove: (String, FeedbackEntry) -> Unit,
    private val tab: MutableState<RatingTab>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (id, entry) = entries[index]
        // The poster falls back in order: first the entry's own URL, then the URL of a saved item
        // with the same id, then metahubPoster(id).
        val poster = entry.posterUrl
            ?: savedItems.find { it.id == id }?.posterUrl
            ?: metahubPoster(id)
        val liked = tab.value == RatingTab.LIKED
        // The remove lambda is kept across recompositions and rebuilt only when onRemove, id or
        // entry changes.
        val onRemoveEntry = remember(onRemove, id, entry) {
            { onRemove(id, entry) }
        }
        RatedPoster(
            id = id,
            entry = entry,
            poster = poster,
            liked = liked,
            leftFocusRequester = if (index == 0) sidebarFocusRequester else null,
            onRemove = onRemoveEntry,
        )
    }
}
