/*
 * Mirrors each emitted feedback map onto the view model, then reapplies the current row
 * preferences.
 */
package com.dallevan.app.ui.home

import com.dallevan.app.data.feedback.FeedbackEntry
import kotlinx.coroutines.flow.FlowCollector

internal class FeedbackCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<Map<String, FeedbackEntry>> {
    override suspend fun emit(entries: Map<String, FeedbackEntry>) {
        // Stored before the reapply below so the new entries are in place.
        viewModel.feedbackEntries = entries
        viewModel.applyPreferences(viewModel.homeRowPreferences.preferences.value)
    }
}
