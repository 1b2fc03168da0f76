/*
 * Calls onLoadMore once the emitted last-visible row index reaches the final row, for example
 * index 2 of three rows. Null values and an empty row list never trigger it.
 */
package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content
import kotlinx.coroutines.flow.FlowCollector

internal class RowsBrowseGridContentLoadMoreCollector(
    private val rows: List<List<Content>>,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val lastVisibleRow = value ?: return
        if (rows.isNotEmpty() && lastVisibleRow >= rows.size - 1) {
            onLoadMore()
        }
    }
}
