/*
 * Sends focus back to the navigation region when invoked.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 将焦点移回导航区：标记导航区已获焦，滚回顶部并聚焦 [navFocusRequester]。
 */
internal class NavRegionFocusAction(
    private val coroutineScope: CoroutineScope,
    private val navRegionFocused: MutableState<Boolean>,
    private val listState: LazyListState,
    private val navFocusRequester: FocusRequester,
) : () -> Unit {

    override fun invoke() {
        // The flag is set at once, before scrolling, so it already reads true while the launched
        // scroll is still running.
        navRegionFocused.value = true
        // scrollAndFocus suspends, so it runs in a new coroutine and invoke returns at once.
        coroutineScope.launch { scrollAndFocus(listState, navFocusRequester) }
    }
}
