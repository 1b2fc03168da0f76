package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.SavedListItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors the ids of the watched saved-list items and reapplies the row
 * preferences.
 */
internal class WatchedIdsCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<List<SavedListItem>> {
    override suspend fun emit(items: List<SavedListItem>) {
        // Only watched items count, and duplicate ids collapse into one set entry.
        viewModel.watchedIds = items.filter(SavedListItem::watched)
        .mapTo(mutableSetOf(), SavedListItem::id)
        // Runs after the assignment so the reapply already sees the new ids.
        viewModel.applyPreferences(viewModel.homeRowPreferences.preferences.value)
    }
}
