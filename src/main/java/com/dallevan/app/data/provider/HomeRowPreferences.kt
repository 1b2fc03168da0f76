package com.dallevan.app.data.provider

import com.dallevan.app.data.model.HomeSection

/**
 * The user's Home layout: row ids in the chosen [order], rows switched off, and rows collapsed.
 */
data class HomeRowPreferences(
    val order: List<String> = emptyList(),
    val hiddenRowIds: Set<String> = emptySet(),
    val collapsedRowIds: Set<String> = emptySet(),
) {
    /**
     * [rows] in the saved order; rows the order does not name keep their relative order after
     * the named ones. Hidden rows are kept: callers filter them.
     */
    fun applyOrder(rows: List<HomeSection>): List<HomeSection> {
        val rank = order.withIndex().associate { (i, id) -> id to i }
        return rows.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
    }
}
