package com.dallevan.app.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import com.dallevan.app.data.model.Content
import com.dallevan.app.ui.components.ContentCard
import com.dallevan.app.ui.components.PosterPlaceholder
import com.dallevan.app.ui.components.ServiceCardStyle
import com.dallevan.app.ui.components.WidePlaceholder

import kotlinx.coroutines.CoroutineScope

/**
 * One row of the browse grid: key handling for row 0,
 * horizontal [gap], and end placeholders to pad a partial last row.
 */
class RowsBrowseGridRowContent(
    private val items: List<List<Content>>,
    private val sidePadding: Float,
    private val rowGap: Float,
    private val gap: Float,
    private val focusedGridRowIndex: MutableState<Int>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val servicePage: Boolean,
    private val topTenFocusable: Boolean,
    private val hasFilterBar: Boolean,
    private val filterChipFocusRequesters: List<FocusRequester>,
    private val selectedFilterIndex: Int,
    private val sortBarFocusRequester: FocusRequester,
    private val navFocusRequester: FocusRequester,
    private val placeholders: Boolean,
    private val rows: List<List<Content>>,
    private val columns: Int,
    private val firstCardFocusRequester: FocusRequester,
    private val onNavigate: (Content) -> Unit,
    private val posterScale: Float,
    private val lastFocusInTopTen: MutableState<Boolean>,
    private val lastFocusedContentId: MutableState<String?>,
    private val serviceStyle: ServiceCardStyle?,
    private val targetRowIndex: MutableState<Int>,
    private val targetColIndex: MutableState<Int>,
    private val wideWidth: Float
 ) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val rowItems = items[i]
        // Keyed on i so that a reused item slot builds a handler for its new row index.
        val rowFocusHandler = remember(i) { GridRowFocusHandler(i, focusedGridRowIndex) }
        // Each row takes half of rowGap above and below, so two neighbouring rows sit one full
        // rowGap apart. For example, a rowGap of 24 gives 12 + 12.
        Row(
            modifier = Modifier
                .padding(horizontal = sidePadding.dp, vertical = (rowGap / 2).dp)
                .onFocusChanged(rowFocusHandler)
                .then(
                    if (i == 0) Modifier.onPreviewKeyEvent(
                        remember(
                            coroutineScope,
                            listState,
                            servicePage,
                            topTenFocusable,
                            hasFilterBar,
                            filterChipFocusRequesters,
                            selectedFilterIndex
                        ) {
                            // Only row 0 gets this key handler. It is rebuilt only when one of the
                            // remember keys above changes.
                            FirstRowKeyHandler(
                                coroutineScope = coroutineScope,
                                listState = listState,
                                servicePage = servicePage,
                                topTenFocusable = topTenFocusable,
                                sortBarFocusRequester = sortBarFocusRequester,
                                hasFilterBar = hasFilterBar,
                                filterChipFocusRequesters = filterChipFocusRequesters,
                                selectedFilterIndex = selectedFilterIndex,
                                navFocusRequester = navFocusRequester
                            )
                        }
                    ) else Modifier
                ),
            horizontalArrangement = Arrangement.spacedBy(gap.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the last row is padded, and only when placeholders is on, so the row keeps the
            // grid's column width. For example, 5 columns with 3 items gives 2 placeholders. If a
            // row holds more items than columns, the count goes negative and repeat draws nothing.
            val emptySlots = if (placeholders && i == rows.lastIndex) columns - rowItems.size else 0
            rowItems.forEachIndexed { j, item ->
                val req = if (i == targetRowIndex.value &&
                    j == targetColIndex.value
                ) {
                    // Only the card at targetRowIndex and targetColIndex gets
                    // firstCardFocusRequester, so at most one card in the grid holds it.
                    firstCardFocusRequester
                } else {
                    null
                }
                ContentCard(
                    content = item,
                    onClick = remember(onNavigate, item) { ContentNavigateHandler(item, onNavigate) },
                    firstFocusableRequester = req,
                    posterScale = posterScale,
                    onFocusChanged = remember(lastFocusInTopTen, lastFocusedContentId, item, i, j) {
                        // Keyed on item, i and j, so a card that moves to another cell gets a
                        // handler with its current position.
                        ContentSelectHandler(
                            item = item,
                            i = i,
                            j = j,
                            lastFocusInTopTen = lastFocusInTopTen,
                            lastFocusedContentId = lastFocusedContentId,
                            targetRowIndex = targetRowIndex,
                            targetColIndex = targetColIndex
                        )
                    },
                    serviceStyle = serviceStyle
                )
            }
            repeat(emptySlots) {
                // The placeholder shape follows servicePage: wide placeholders use wideWidth,
                // poster placeholders use posterScale.
                if (servicePage) {
                    WidePlaceholder(wideWidth = wideWidth)
                } else {
                    PosterPlaceholder(posterScale = posterScale)
                }
            }
        }
    }
}
