/*
 * Handles Down and OK/Enter for the search field and returns whether each event was consumed. Down
 * hands off to goToResults, and OK or Enter turns the shared editing flag back on while editing is
 * off.
 */
package com.dallevan.app.ui.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope

private class SearchKeyEditHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val uiState: State<SearchUiState>,
    private val isEditing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val firstResultFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Down is checked first, so it is handled whether or not editing is on. While editing is
        // on, OK and Enter fall through unconsumed.
        return when {
            // DPAD_DOWN moves on to the results; consumed unless the screen is idle
            event.key == Key.DirectionDown -> {
                if (event.type == KeyEventType.KeyDown) {
                    // A refused hand-off is still consumed while a search is running, so that
                    // press is not passed on.
                    goToResults(keyboardController, scope, uiState, isEditing, listState, firstResultFocusRequester) ||
                        uiState.value is SearchUiState.Searching
                } else {
                    // Example: the key-up of Down returns true in Results or Searching and false
                    // in Idle.
                    uiState.value !is SearchUiState.Idle
                }
            }
            // While NOT editing: OK / Enter re-enters edit mode
            !isEditing.value &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                // Only key-down sets the flag; the matching key-up returns false.
                if (event.type == KeyEventType.KeyDown) {
                    isEditing.value = true
                    true
                } else false
            }
            else -> false
        }
    }
}
