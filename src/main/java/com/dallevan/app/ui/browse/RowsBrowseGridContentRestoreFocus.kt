/*
 * Puts focus back after a scroll. On a service page with a focusable top ten, focus goes straight
 * to the sort bar. Otherwise the target grid row is first scrolled into view, suspending until the
 * animation ends. Focus then goes to the header, first card, selected chip or sort bar, whichever
 * applies first.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

suspend fun restoreFocusAfterScroll(
    servicePage: Boolean,
    topTenFocusable: Boolean,
    listState: LazyListState,
    sortBarFocusRequester: FocusRequester,
    targetRowIndexState: MutableState<Int>,
    hasHeader: Boolean,
    headerFocusRequester: FocusRequester,
    firstCardFocusRequester: FocusRequester,
    hasFilterBar: Boolean,
    filterChipFocusRequesters: List<FocusRequester>,
    selectedFilterIndex: Int,
) {
    if (servicePage && topTenFocusable) {
        runCatching { sortBarFocusRequester.requestFocus() }
        return
    }
    // Grid rows come after the title and sort bar items.
    val lazyIndex = targetRowIndexState.value + 2
    // For example, target row 3 is lazy item 5, and scrolling happens only if item 5 is not
    // currently laid out.
    val isVisible = listState.layoutInfo.visibleItemsInfo.any { it.index == lazyIndex }
    if (!isVisible) {
        listState.animateScrollToItem(lazyIndex)
    }
    // runCatching drops any exception from requestFocus or from an out-of-range chip index.
    runCatching {
        when {
            hasHeader -> headerFocusRequester.requestFocus()
            servicePage -> firstCardFocusRequester.requestFocus()
            hasFilterBar -> filterChipFocusRequesters[selectedFilterIndex].requestFocus()
            else -> sortBarFocusRequester.requestFocus()
        }
    }
}
