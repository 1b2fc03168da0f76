/*
 * Handles Up presses on the browse list: they mark the nav region focused and launch the
 * scroll-to-top-and-focus effect, while other keys pass through unhandled.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun navKeyHandler(
    event: KeyEvent,
    scope: CoroutineScope,
    navRegionFocused: MutableState<Boolean>,
    listState: LazyListState,
    navFocusRequester: FocusRequester
): Boolean {
    // Up is consumed on both key-down and key-up, but only key-down does the work.
    return if (event.key == Key.DirectionUp) {
        if (event.type == KeyEventType.KeyDown) {
            // Set before launching so the center effect skips and the top-pinning effect acts.
            navRegionFocused.value = true
            scope.launch { navFocusScrollEffect(listState, navFocusRequester) }
        }
        true
    } else {
        false
    }
}
