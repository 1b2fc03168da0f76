/*
 * Shows the checkout panel as a list item, passing the current checkout state, the view model's
 * cancel action and the sidebar focus requester.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

internal class PlusCheckoutItem(
    private val viewModel: PlusSettingsViewModel,
    private val sidebarFocusRequester: FocusRequester,
    private val checkout: State<PlusCheckoutState>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The cancel reference is remembered per view model, so it stays the same object across
        // recompositions.
        CheckoutPanel(
            state = checkout.value,
            onCancel = remember(viewModel) { viewModel::cancelCheckout },
            plansRequester = sidebarFocusRequester,
        )
    }
}
