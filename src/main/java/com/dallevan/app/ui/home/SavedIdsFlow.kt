/*
 * Flow of saved-item id sets: each collection collects upstream once through SavedIdsCollector, so
 * every upstream list becomes one id set.
 */
package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.SavedListItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavedIdsFlow(
    private val upstream: Flow<List<SavedListItem>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(SavedIdsCollector(collector))
    }
}
