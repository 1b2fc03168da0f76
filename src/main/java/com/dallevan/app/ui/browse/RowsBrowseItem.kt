/*
 * Renders the header item at the top of the browse grid, picking one control by page type: a Top
 * 10 row on service pages, filter pills when a filter bar exists, or the catalog sort bar
 * otherwise. The chosen sort, the Top 10 focus flag and the nav-region flag live in MutableState
 * objects owned by the caller, and this item writes through them. Each control gets focus
 * requesters so Down reaches the first card and Up reaches the header or nav.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.streaming.TopTenState
import com.dallevan.app.ui.components.FilterPill
import com.dallevan.app.ui.theme.MangoDimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Grid header item: Top 10 row on service pages, otherwise filter pills or the catalog sort bar. */
@Composable
internal fun LazyItemScope.RowsBrowseSortBarItem(
    servicePage: Boolean,
    topTen: TopTenState,
    onNavigate: (String) -> Unit,
    sortBarFocusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    sidePadding: Dp,
    lastFocusInTopTenState: MutableState<Boolean>,
    hasFilterBar: Boolean,
    hasHeader: Boolean,
    headerFocusRequester: FocusRequester,
    navFocusRequester: FocusRequester,
    firstCardFocusRequester: FocusRequester,
    navRegionFocusedState: MutableState<Boolean>,
    filterOptions: List<String>,
    selectedFilterIndex: Int,
    onFilterSelected: (Int) -> Unit,
    filterChipFocusRequesters: List<FocusRequester>,
    selectedSortState: MutableState<CatalogSort>,
) {
        // These delegate to the caller's MutableState objects, so the assignments below update
        // state that the surrounding screen also holds.
        var lastFocusInTopTen by lastFocusInTopTenState
        var navRegionFocused by navRegionFocusedState
        var selectedSort by selectedSortState
        if (servicePage) {
            // Only Ready and Loading draw a row; any other Top 10 state renders nothing, so this
            // item attaches no control to sortBarFocusRequester. In Ready, pressing Up first flags
            // the nav region as focused, then scrolls and focuses the nav bar in a coroutine, and
            // focusing an item sets lastFocusInTopTen.
            when (val tt = topTen) {
                is TopTenState.Ready -> TopTenRow(
                    titles = tt.items,
                    onItemClick = { navigateToContent(onNavigate, it) },
                    focusRequester = sortBarFocusRequester,
                    onNavigateUp = {
                        navRegionFocused = true
                        coroutineScope.launch { focusNavigationBar(listState, navFocusRequester) }
                    },
                    sidePadding = sidePadding,
                    onFocused = { lastFocusInTopTen = true },
                )
                // The loading placeholder keeps the same focus requester but ignores clicks and
                // Up. It passes no onFocused, so the Top 10 focus flag is not set while loading.
                TopTenState.Loading -> TopTenRow(
                    titles = null,
                    onItemClick = {},
                    focusRequester = sortBarFocusRequester,
                    onNavigateUp = {},
                    sidePadding = sidePadding,
                )
                else -> {}
            }
        } else if (hasFilterBar) {
            Row(
                modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chip requesters are looked up by the option's position, so the list must hold at
                // least one requester per option; a shorter list throws here.
                filterOptions.forEachIndexed { index, option ->
                    FilterPill(
                        text = option,
                        selected = index == selectedFilterIndex,
                        onClick = {
                            onFilterSelected(index)
                        },
                        focusRequester = filterChipFocusRequesters[index],
                        upFocusRequester = if (hasHeader) headerFocusRequester else navFocusRequester,
                        downFocusRequester = firstCardFocusRequester,
                    )
                }
            }
        } else {
            // Picking a sort writes straight into selectedSortState. Up goes to the header when
            // one exists, else to the nav, the same as for the filter pills.
            CatalogSortBar(
                selected = selectedSort,
                onSelected = { selectedSort = it },
                modifier = Modifier.padding(bottom = MangoDimens.rowSpacing / 2),
                entryFocusRequester = sortBarFocusRequester,
                upFocusRequester = if (hasHeader) headerFocusRequester else navFocusRequester,
                downFocusRequester = firstCardFocusRequester,
            )
        }
}
