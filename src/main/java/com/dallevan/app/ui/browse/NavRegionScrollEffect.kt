/*
 * Watches the first visible index and scroll offset, passing each new pair to
 * scrollToTopIfNavFocused so the list stays pinned at the top while nav is focused.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun navRegionScrollEffect(listState: LazyListState, navRegionFocused: MutableState<Boolean>) {
    snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect {
        scrollToTopIfNavFocused(
            it,
            listState,
            navRegionFocused
        )
    }
}
