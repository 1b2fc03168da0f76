/*
 * Places focus once on the home screen: on the navigation when no saved row and item are known,
 * otherwise on the saved card after scrolling its row and the card into view.
 */
package com.dallevan.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun restoreInitialFocus(
    restoreSectionId: String?,
    restoreTarget: FocusRestoreTarget?,
    state: HomeUiState.Success,
    restoreRowIndex: Int?,
    restoreItemIndex: Int?,
    listState: LazyListState,
    restoreRowListState: LazyListState,
    hasRequestedInitialFocus: MutableState<Boolean>,
    restoreFocusRequester: FocusRequester,
    homeNavFocusRequester: FocusRequester,
) {
    // A saved section with no resolved target and no sections yet returns before setting the flag,
    // so a later call can still restore.
    val waitingForRestore = restoreSectionId != null && restoreTarget == null && state.sections.isEmpty()
    if (hasRequestedInitialFocus.value || waitingForRestore) return
    // The flag is set before any suspension, so a later call returns at the check above.
    hasRequestedInitialFocus.value = true

    if (restoreRowIndex == null || restoreItemIndex == null) {
        runCatching { homeNavFocusRequester.requestFocus() }
        return
    }

    // Section rows come after one leading list item.
    val rowListIndex = restoreRowIndex + 1
    val rowVisible = listState.layoutInfo.visibleItemsInfo.any { it.index == rowListIndex }
    if (!rowVisible) {
        listState.scrollToItem(rowListIndex)
        withFrameNanos { }
    }
    val cardVisible = restoreRowListState.layoutInfo.visibleItemsInfo.any { it.index == restoreItemIndex }
    if (!cardVisible) {
        restoreRowListState.scrollToItem(restoreItemIndex)
        withFrameNanos { }
    }
    // If the first request throws, the function waits one frame and asks once more; a second
    // failure is ignored.
    val focusSucceeded = runCatching { restoreFocusRequester.requestFocus() }.isSuccess
    if (!focusSucceeded) {
        withFrameNanos { }
        runCatching { restoreFocusRequester.requestFocus() }
    }
}
