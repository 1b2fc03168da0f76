/*
 * Draws one row of the browse grid as a horizontal Row of content cards, reading its items from
 * rows at rowIndex. Any focus change inside the row is passed to a per-row listener and clears the
 * nav-region flag. Only the first row also intercepts key events before its cards see them. Each
 * card gets click and focus handlers, and the one card whose row and column match the shared
 * target states also gets firstCardFocusRequester. When placeholders is on, the last row is filled
 * out to the column count with empty slots.
 */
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
import androidx.compose.ui.unit.Dp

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
@Composable
internal fun RowsBrowseGridRow(
    rowIndex: Int,
    rows: List<List<Content>>,
    sidePadding: Dp,
    rowGap: Dp,
    gap: Dp,
    focusedGridRowIndexState: MutableState<Int?>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    servicePage: Boolean,
    topTenFocusable: Boolean,
    hasFilterBar: Boolean,
    filterChipFocusRequesters: List<FocusRequester>,
    selectedFilterIndex: Int,
    sortBarFocusRequester: FocusRequester,
    navFocusRequester: FocusRequester,
    placeholders: Boolean,
    columns: Int,
    firstCardFocusRequester: FocusRequester,
    onNavigate: (String) -> Unit,
    posterScale: Float,
    lastFocusInTopTen: MutableState<Boolean>,
    lastFocusedContentId: MutableState<String?>,
    serviceStyle: ServiceCardStyle?,
    targetRowIndex: MutableState<Int>,
    targetColIndex: MutableState<Int?>,
    wideWidth: Dp,
    navRegionFocusedState: MutableState<Boolean>,
) {
        // rowIndex must be a valid index into rows, or this lookup throws.
        val rowItems = rows[rowIndex]
        // Keyed on rowIndex so that a reused item slot builds a handler for its new row index.
        val rowFocusHandler = remember(rowIndex) { RowFocusListener(rowIndex, focusedGridRowIndexState) }
        // The vertical padding is half of rowGap on each side, so two stacked rows end up a full
        // rowGap apart.
        Row(
            modifier = Modifier
                .padding(horizontal = sidePadding, vertical = rowGap / 2)
                // Focus entering a row leaves the nav region, which turns row centring back on.
                .onFocusChanged { rowFocusHandler(it); if (it.hasFocus) navRegionFocusedState.value = false }
                .then(
                    if (rowIndex == 0) Modifier.onPreviewKeyEvent(
                        remember(
                            coroutineScope,
                            listState,
                            servicePage,
                            topTenFocusable,
                            hasFilterBar,
                            filterChipFocusRequesters,
                            selectedFilterIndex
                        ) {
                            // The handler is rebuilt whenever any listed key changes, so it always
                            // uses the current list state, page kind and filter selection.
                            RowKeyHandler(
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
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top
        ) {
            // Only the last row is padded. With columns 5 and 3 items in the last row, 2
            // placeholders follow the cards, and every other row gets 0.
            val emptySlots = if (placeholders && rowIndex == rows.lastIndex) columns - rowItems.size else 0
            // targetRowIndex and targetColIndex are read during composition, so the row recomposes
            // when the target cell moves. A null targetColIndex never equals j, so in that case no
            // card gets the requester.
            rowItems.forEachIndexed { j, item ->
                val req = if (rowIndex == targetRowIndex.value &&
                    j == targetColIndex.value
                ) {
                    firstCardFocusRequester
                } else {
                    null
                }
                // onClick is remembered per onNavigate and item, so recompositions reuse the same
                // action for the same card.
                ContentCard(
                    content = item,
                    onClick = remember(onNavigate, item) { NavigateToContentAction(item, onNavigate) },
                    requester = req,
                    scale = posterScale,
                    onFocusChanged = remember(lastFocusInTopTen, lastFocusedContentId, item, rowIndex, j) {
                        // Keyed on item, rowIndex and j, so a card that moves to another cell gets a
                        // handler with its current position.
                        FocusChangeHandler(
                            content = item,
                            rowIndex = rowIndex,
                            colIndex = j,
                            lastFocusInTopTen = lastFocusInTopTen,
                            lastFocusedContentId = lastFocusedContentId,
                            targetRowIndex = targetRowIndex,
                            targetColIndex = targetColIndex
                        )
                    },
                    chrome = serviceStyle
                )
            }
            // If a row holds more items than columns, the count is negative and repeat runs zero
            // times.
            repeat(emptySlots) {
                // Service pages pad with wide placeholders sized by wideWidth. Other pages pad
                // with poster placeholders at posterScale, the same scale given to the cards.
                if (servicePage) {
                    WidePlaceholder(width = wideWidth)
                } else {
                    PosterPlaceholder(scale = posterScale)
                }
            }
        }
}
