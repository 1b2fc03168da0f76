/*
 * Reapplies the current row preferences whenever a guest-state value is emitted, whatever that
 * value is.
 */
package com.dallevan.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class GuestStateCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(isGuest: Boolean) = viewModel.applyPreferences(viewModel.homeRowPreferences.preferences.value)
}
