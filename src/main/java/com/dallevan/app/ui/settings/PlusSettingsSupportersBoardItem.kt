/*
 * Renders the supporters-board option from shared state. The shown and anonymous flags come from
 * the Plus status, busy and error come from their own states, and the user's changes go to the
 * view model's setSupporterBoard.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.plus.PlusStatus

internal class PlusSettingsSupportersBoardItem(
    private val viewModel: PlusSettingsViewModel,
    private val sidebarFocusRequester: FocusRequester,
    private val statusState: State<PlusStatus>,
    private val boardBusyState: State<Boolean>,
    private val boardErrorState: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null supporterBoard counts as false, so an unknown status shows the board as off.
        val shown = statusState.value.supporterBoard == true
        // A null supporterAnonymous also reads as false.
        val anonymous = statusState.value.supporterAnonymous == true
        // The function reference is recreated only when the view model instance changes.
        val onChange: (Boolean, Boolean) -> Unit = remember(viewModel) { viewModel::setSupporterBoard }
        SupportersBoardOption(
            shown,
            anonymous,
            boardBusyState.value,
            boardErrorState.value,
            onChange,
            sidebarFocusRequester,
        )
    }
}
