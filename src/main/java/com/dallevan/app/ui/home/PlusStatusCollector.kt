package com.dallevan.app.ui.home

import com.dallevan.app.data.plus.PlusStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * The status value itself is never read; only the emission matters.
 */
internal class PlusStatusCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<PlusStatus> {
    // Reapplies the row preferences whenever the Plus status changes.
    override suspend fun emit(status: PlusStatus) = viewModel.applyPreferences(viewModel.homeRowPreferences.preferences.value)
}
