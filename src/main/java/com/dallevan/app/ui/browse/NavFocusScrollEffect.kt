/*
 * Snaps the list to item 0, offset 0, then requests nav focus, ignoring any exception the request
 * throws.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun navFocusScrollEffect(listState: LazyListState, navFocusRequester: FocusRequester) {
    listState.scrollToItem(0, 0)
    runCatching { navFocusRequester.requestFocus() }
}
