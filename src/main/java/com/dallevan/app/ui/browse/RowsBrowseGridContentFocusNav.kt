/*
 * Scrolls the list to its top, then focuses the navigation bar. An exception from requestFocus is
 * swallowed.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusNavigationBar(
    listState: LazyListState,
    navFocusRequester: FocusRequester
) {
        listState.scrollToItem(0, 0)
        runCatching { navFocusRequester.requestFocus() }
    }
