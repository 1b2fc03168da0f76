/*
 * Jumps the list to its first item without animation, then requests focus and drops any exception
 * the request throws.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

/**
 * 滚回列表顶部后请求焦点，请求失败时忽略。
 */
internal suspend fun scrollAndFocus(listState: LazyListState, requester: FocusRequester) {
    listState.scrollToItem(0, 0)
    runCatching { requester.requestFocus() }
}
