/*
 * Adapts a collector of id sets to take saved-list items, forwarding each emitted list as its
 * distinct ids.
 */
package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.SavedListItem
import kotlinx.coroutines.flow.FlowCollector

internal class SavedIdsCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<List<SavedListItem>> {
    override suspend fun emit(value: List<SavedListItem>) {
        collector.emit(value.map { it.id }.toSet())
    }
}
