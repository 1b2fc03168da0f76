package com.dallevan.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

/** Jumps the column to the top and then requests focus on [focusRequester]. */
internal suspend fun scrollToTopAndFocus(
    listState: LazyListState,
    focusRequester: FocusRequester,
) {
    listState.scrollToItem(index = 0, scrollOffset = 0)
    // Requesting focus on an unattached requester throws, so any failure is ignored rather than
    // propagated.
    runCatching { focusRequester.requestFocus() }
}
