/*
 * Scrolls the browse list so the focused row's item sits mid-viewport, doing nothing when no row
 * is focused or the nav region has focus.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun focusedRowCenterEffect(
    listState: LazyListState,
    focusedRowIndex: MutableState<Int?>,
    navRegionFocused: MutableState<Boolean>,
) {
    val rowIndex = focusedRowIndex.value
    if (rowIndex == null || navRegionFocused.value) return
    // List items are offset by one from rows, so row 0 is item 1.
    val itemIndex = rowIndex + 1
    val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == itemIndex }
    if (info != null) {
        val layoutInfo = listState.layoutInfo
        val viewportSpan = layoutInfo.viewportStartOffset + layoutInfo.beforeContentPadding + layoutInfo.viewportEndOffset
        // Example: offset 300, size 200, span 1000 gives 400 − 500 = −100, scrolling back 100 px.
        val delta = ((info.offset + (info.size / 2.0f)) - (viewportSpan / 2.0f))
        listState.animateScrollBy(delta)
    } else listState.animateScrollToItem(itemIndex)
}
