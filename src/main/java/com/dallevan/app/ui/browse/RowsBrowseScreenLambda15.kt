/*
 * Holds every argument of rowsBrowseScreenContent except the composer and its changed value, which
 * arrive as p0 and p1 when invoke runs. invoke passes the stored values in their declared order,
 * followed by p0 and p1. The three stored changed ints are passed exactly as they were captured at
 * construction, so each call reports the same per-argument change bits.
 */
package com.dallevan.app.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.streaming.TopTenState

class RowsBrowseScreenLambda15(
    private val title: String,
    private val subtitle: String?,
    private val state: RowsBrowseUiState,
    private val onItemSelect: (Content) -> Unit,
    private val onRetry: () -> Unit,
    private val label: String?,
    private val layout: RowsBrowseLayout,
    private val onLoadMore: (() -> Unit)?,
    private val items: List<Content>,
    private val index: Int,
    private val onKey: (Int?) -> Unit,
    private val content: (@Composable (BrowseHeaderFocus) -> Unit)?,
    private val enabled: Boolean,
    private val topTen: TopTenState,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(p0: Composer?, p1: Int) {
        rowsBrowseScreenContent(title, subtitle, state, onItemSelect,
            onRetry, label, layout, onLoadMore,
            items, index, onKey, content,
            enabled, topTen, changed, changed1,
            changed2, p0, p1)
    }
}
