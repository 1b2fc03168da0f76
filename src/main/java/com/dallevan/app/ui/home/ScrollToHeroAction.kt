/*
 * A plain no-argument callback that launches scrollToHeroAndFocus in the given scope, so
 * non-suspending callers can trigger the return to the hero.
 */
package com.dallevan.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToHeroAction(
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val heroRegionFocused: MutableState<Boolean>,
    private val playFocusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Each call starts a new coroutine, and earlier ones are not cancelled here.
        coroutineScope.launch {
            scrollToHeroAndFocus(listState, heroRegionFocused, playFocusRequester)
        }
    }
}
