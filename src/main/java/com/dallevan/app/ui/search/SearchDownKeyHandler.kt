/*
 * Decides whether a Down direction key event is consumed on the search screen. A key-down asks
 * goToResults to move on, using the shared UI state, editing flag, list state and first-result
 * focus requester.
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

private class SearchDownKeyHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val uiState: State<SearchUiState>,
    private val isEditing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val firstResultFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Short-circuiting means goToResults runs only on key-down. A key-down it refuses is not
        // consumed, and any other Down event is consumed only while results show.
        return when {
            // Any other key passes through unconsumed.
            event.key != Key.DirectionDown -> false
            else -> event.type == KeyEventType.KeyDown &&
                goToResults(keyboardController, scope, uiState, isEditing, listState, firstResultFocusRequester) ||
                event.type != KeyEventType.KeyDown && uiState.value is SearchUiState.Results
        }
    }
}
