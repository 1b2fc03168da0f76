/*
 * Watches the list's first visible index and offset. While navRegionFocused is true, it scrolls
 * back to the top whenever the list has moved away from position (0, 0).
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class RowsBrowseGridContentScrollCollector(
    private val listState: LazyListState,
    private val navRegionFocused: MutableState<Boolean>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        if (navRegionFocused.value && (index != 0 || offset != 0)) {
            listState.scrollToItem(0, 0)
        }
    }
}
