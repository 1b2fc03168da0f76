/*
 * Scrolls a pending fallback target's row and card into view, then asks the fallback requester for
 * focus and clears the target.
 */
package com.dallevan.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun fallbackFocusRestore(
    listState: LazyListState,
    fallbackRowListState: LazyListState,
    fallbackTarget: MutableState<FocusRestoreTarget?>,
    fallbackFocusRequester: FocusRequester,
) {
    // A null target means nothing is pending, so the function returns without scrolling or
    // touching focus.
    val target = fallbackTarget.value ?: return
    // Section rows come after one leading list item.
    val rowListIndex = target.rowIndex + 1
    val rowVisible = listState.layoutInfo.visibleItemsInfo.any { it.index == rowListIndex }
    if (!rowVisible) {
        listState.scrollToItem(rowListIndex)
        // Waiting one frame lets the list lay out after the jump, so the card check below reads
        // fresh layout.
        withFrameNanos { }
    }
    val cardVisible = fallbackRowListState.layoutInfo.visibleItemsInfo.any { it.index == target.itemIndex }
    if (!cardVisible) {
        fallbackRowListState.scrollToItem(target.itemIndex)
        withFrameNanos { }
    }
    runCatching { fallbackFocusRequester.requestFocus() }
    // The target is cleared even when the focus request failed, because runCatching swallows the
    // failure.
    fallbackTarget.value = null
}
