/*
 * Takes pairs of first visible index and offset and, while the hero region is focused, snaps the
 * outer list back to its top.
 */
package com.dallevan.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class HeroRegionScrollCollector(
    private val listState: LazyListState,
    private val heroRegionFocused: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstVisibleIndex, firstVisibleOffset) = value
        // Any nonzero index or offset counts as scrolled; for example, (0, 12) still triggers a
        // scroll to item 0.
        if (heroRegionFocused.value && (
                firstVisibleIndex != 0 ||
                    firstVisibleOffset != 0
                )
        ) {
            listState.scrollToItem(0)
        }
    }
}
