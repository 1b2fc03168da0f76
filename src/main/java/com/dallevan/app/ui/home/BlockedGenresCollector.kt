package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.blockedGenreSet
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the blocked genres as a set and reapplies the row preferences. */
internal class BlockedGenresCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<List<String>> {
    override suspend fun emit(genres: List<String>) {
        // Stored before the reapply below so the new genre set is already in place.
        viewModel.blockedGenres = blockedGenreSet(genres)
        viewModel.applyPreferences(viewModel.homeRowPreferences.preferences.value)
    }
}
