package com.dallevan.app.ui.home

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Scrolls the content lane so the focused row is vertically centered in the
 * viewport, using [animateScrollBy] with a delta computed from the target
 * item's current layout info.
 *
 * Does nothing when no row is focused or while [heroRegionFocused] is true.
 */
private suspend fun homeContentFocusScrollerBody(
    listState: LazyListState,
    focusedRowIndex: MutableState<Int?>,
    heroRegionFocused: MutableState<Boolean>,
) {
    val rowIndex = focusedRowIndex.value ?: return
    if (heroRegionFocused.value) return
    // Rows begin at list index 1, so row 0 maps to item 1.
    val listItemIdx = rowIndex + 1

    // Find the target item in the current layout. This may not be present
    // yet if the user hasn't scrolled near it.
    val layoutInfo = listState.layoutInfo
    val targetItem = layoutInfo.visibleItemsInfo.find { it.index == listItemIdx }

    if (targetItem != null) {
        // Target is already visible — compute the delta and use animateScrollBy.
        val viewportTop = layoutInfo.viewportSize.height
        // Example: an item at offset 200 with size 300 has its center at 350. In a 1000px viewport
        // the center is 500, so the delta is -150.
        val rowCenter = targetItem.offset + targetItem.size / 2f
        val viewportCenter = viewportTop / 2f
        val delta = rowCenter - viewportCenter
        // A negative delta moves content down, and a positive one moves it up.
        listState.animateScrollBy(delta)
    } else {
        // Target not visible — animate the list to it instead.
        listState.animateScrollToItem(listItemIdx)
    }
}
