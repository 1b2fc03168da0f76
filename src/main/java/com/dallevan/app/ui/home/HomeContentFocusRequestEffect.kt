package com.dallevan.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

/**
 * Scrolls the list back to the top, then moves focus to [requester],
 * ignoring a failed focus request.
 */
private suspend fun homeContentFocusRequestEffectBody(
    listState: LazyListState,
    requester: FocusRequester,
) {
    listState.scrollToItem(0)
    // This runs after the jump has finished, and it can throw when the requester is not attached.
    runCatching { requester.requestFocus() }
}
