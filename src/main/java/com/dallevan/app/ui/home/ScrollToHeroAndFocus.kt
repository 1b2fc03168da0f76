/*
 * Suspends until the list reaches item 0, then marks the hero focused and asks the play button for
 * focus.
 */
package com.dallevan.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun scrollToHeroAndFocus(
    listState: LazyListState,
    heroRegionFocused: MutableState<Boolean>,
    playFocusRequester: FocusRequester,
) {
    listState.animateScrollToItem(0)
    heroRegionFocused.value = true
    // Any exception from requestFocus is swallowed.
    runCatching { playFocusRequester.requestFocus() }
}
