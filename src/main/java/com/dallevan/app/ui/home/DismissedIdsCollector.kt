/*
 * Stores each emitted set of dismissed ids on the view model, then reapplies the current row
 * preferences.
 */
package com.dallevan.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class DismissedIdsCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(ids: Set<String>) {
        // Stored before the reapply below.
        viewModel.dismissedIds = ids
        viewModel.applyPreferences(viewModel.homeRowPreferences.preferences.value)
    }
}
