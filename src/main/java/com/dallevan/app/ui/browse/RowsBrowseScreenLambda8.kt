/*
 * Holds the arguments of rowsBrowseScreenRowsContent, including the filter chips, rows and flag,
 * and supplies them when invoked with composer p0 and changed value p1. The stored values go
 * through in declared order, followed by p0 and p1. The three stored changed ints are passed as
 * they were captured at construction.
 */
package com.dallevan.app.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.dallevan.app.data.streaming.TopTenState

class RowsBrowseScreenLambda8(
    private val title: String,
    private val subtitle: String?,
    private val chips: List<BrowseFilterChip>,
    private val onSelect: (BrowseFilterChip) -> Unit,
    private val label: String?,
    private val onRetry: () -> Unit,
    private val rows: List<RowsBrowseRow>,
    private val index: Int,
    private val onKey: (Int?) -> Unit,
    private val content: (@Composable (BrowseHeaderFocus) -> Unit)?,
    private val enabled: Boolean,
    private val topTen: TopTenState,
    private val flag: Boolean,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(p0: Composer?, p1: Int) {
        rowsBrowseScreenRowsContent(title, subtitle, chips,
            onSelect, label, onRetry,
            rows, index, onKey, content,
            enabled, topTen, flag,
            changed, changed1, changed2, p0, p1)
    }
}
