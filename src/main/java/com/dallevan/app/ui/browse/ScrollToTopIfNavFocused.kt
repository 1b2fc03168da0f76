/*
 * Snaps the list back to item 0, offset 0 while nav is focused, and skips the scroll when it is
 * already at the top.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToTopIfNavFocused(
    pair: Pair<Int, Int>,
    listState: LazyListState,
    navRegionFocused: MutableState<Boolean>,
) {
    val (index, offset) = pair
    if (navRegionFocused.value) {
        if (index != 0 || offset != 0) listState.scrollToItem(0, 0)
    }
}
