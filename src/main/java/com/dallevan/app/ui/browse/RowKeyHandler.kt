/*
 * Builds a key handler for a grid row that handles only the Up direction key. On key-down it
 * scrolls the list back to its first item. It then moves focus to whichever top control the page
 * shows, falling back to the nav focus requester.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun RowKeyHandler(
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    servicePage: Boolean,
    topTenFocusable: Boolean,
    sortBarFocusRequester: FocusRequester,
    hasFilterBar: Boolean,
    filterChipFocusRequesters: List<FocusRequester>,
    selectedFilterIndex: Int,
    navFocusRequester: FocusRequester,
): (KeyEvent) -> Boolean {
    return { event ->
        when {
            event.key == Key.DirectionUp -> {
                // Only key-down starts the scroll and focus move, but the key-up of Up is consumed
                // too, so no other handler sees either half of the press.
                if (event.type == KeyEventType.KeyDown) {
                    coroutineScope.launch {
                        // Scroll to the top, then focus the sort bar, the selected filter chip or the nav
                        listState.scrollToItem(0, 0)
                        val targetFocusRequester: FocusRequester? = when {
                            // On service pages the sort bar requester is used only when the Top 10
                            // row can take focus; otherwise this gives null and focus goes to the
                            // nav.
                            servicePage -> if (topTenFocusable) sortBarFocusRequester else null
                            // An index outside the chip list gives null here, which also routes
                            // focus to the nav, e.g. index 5 with three chips.
                            hasFilterBar -> filterChipFocusRequesters.getOrNull(selectedFilterIndex)
                            else -> sortBarFocusRequester
                        }
                        // requestFocus can throw when its requester is not attached to a composed
                        // node; runCatching drops that failure so the coroutine ends quietly.
                        runCatching {
                            (targetFocusRequester ?: navFocusRequester).requestFocus()
                        }
                    }
                }
                true
            }
            else -> false
        }
    }
}
