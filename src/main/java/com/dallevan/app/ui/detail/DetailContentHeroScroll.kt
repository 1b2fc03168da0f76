package com.dallevan.app.ui.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Never returns normally. While the hero region is focused, any scroll away from index 0, offset 0
 * is undone by jumping back there.
 */
internal suspend fun scrollHeroIntoViewOnFocus(
    listState: LazyListState,
    heroRegionFocused: MutableState<Boolean>,
) {
    snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
        .collect { (index, offset) ->
            if (!heroRegionFocused.value) return@collect
            if (index != 0 || offset != 0) {
                listState.scrollToItem(0, 0)
            }
        }
}

/**
 * Up from the body: the hero is pinned again, the list goes back to the top and, once there, Play
 * takes focus (a failing request is ignored).
 */
internal fun CoroutineScope.returnToHero(
    listState: LazyListState,
    heroRegionFocused: MutableState<Boolean>,
    playFocusRequester: FocusRequester,
) {
    heroRegionFocused.value = true
    launch {
        listState.scrollToItem(0, 0)
        runCatching { playFocusRequester.requestFocus() }
    }
}
