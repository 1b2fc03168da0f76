package com.dallevan.app.ui.detail

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

// Smoothly scrolls the list to the item at index 1

class ScrollToFirstItem(
    private val listState: LazyListState
) {
    /**
     * Suspends until the scroll animation ends, so it must run inside a coroutine.
     */
    suspend operator fun invoke(
        scope: CoroutineScope
    ) {
        listState.animateScrollToItem(1)
    }
}

/** Brings the item below the hero into view, as [ScrollToFirstItem] does. */
internal suspend fun LazyListState.focusScroll() = coroutineScope { ScrollToFirstItem(this@focusScroll)(this) }
