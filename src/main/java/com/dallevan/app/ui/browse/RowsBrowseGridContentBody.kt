/*
 * Builds the browse screen as one vertical lazy list. The list holds a title row, a sort/filter
 * bar, one item per row of content cards, an empty message for service pages, placeholder rows
 * while loading, and a bottom spacer. All focus and scroll state is owned by the caller and passed
 * down as MutableState and FocusRequester values, so the title, sort bar and grid rows share the
 * same focus targets. Scroll deltas first go through navScrollLock, which can consume them. The
 * order of the first two items matters because restoreFocusAfterScroll offsets grid row indices by
 * two.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.streaming.TopTenState
import com.dallevan.app.ui.components.ServiceCardStyle
import com.dallevan.app.ui.theme.MangoDimens

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. rows drives the grid items, while contentItems is used only to decide
 * whether the service empty message appears.
 */
@Composable
fun RowsBrowseGridContentBody(
    navScrollLock: NestedScrollConnection,
    servicePage: Boolean,
    listState: LazyListState,
    screenTitle: String?,
    headerAction: @Composable ((BrowseHeaderFocus) -> Unit)?,
    hasFilterBar: Boolean,
    filterChipFocusRequesters: List<FocusRequester>,
    selectedFilterIndex: Int,
    topTen: TopTenState,
    onNavigate: (String) -> Unit,
    coroutineScope: CoroutineScope,
    sidePadding: Dp,
    lastFocusInTopTenState: MutableState<Boolean>,
    filterOptions: List<String>,
    onFilterSelected: (Int) -> Unit,
    hasHeader: Boolean,
    rows: List<List<Content>>,
    rowGap: Dp,
    topTenFocusable: Boolean,
    gap: Dp,
    placeholders: Boolean,
    columns: Int,
    posterScale: Float,
    lastFocusedContentIdState: MutableState<String?>,
    serviceStyle: ServiceCardStyle?,
    wideWidth: Dp,
    contentItems: List<Content>,
    loading: Boolean,
    emptyMessage: String?,
    headerFocusRequester: FocusRequester,
    navFocusRequester: FocusRequester,
    sortBarFocusRequester: FocusRequester,
    firstCardFocusRequester: FocusRequester,
    navRegionFocusedState: MutableState<Boolean>,
    selectedSortState: MutableState<CatalogSort>,
    focusedGridRowIndexState: MutableState<Int?>,
    targetRowIndexState: MutableState<Int>,
    targetColIndexState: MutableState<Int?>,
) {
    // The same listState is also handed to the sort bar and to every grid row, along with
    // coroutineScope.
    LazyColumn(
        modifier = Modifier
            .nestedScroll(navScrollLock)
            .fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            top = if (servicePage) {
                // Service pages start 12dp less than the nav bar height, which is 36dp less top
                // padding than other pages get.
                MangoDimens.navBarHeight - 12.dp
            } else {
                MangoDimens.navBarHeight + 24.dp
            },
        ),
    ) {
        // Fixed keys keep the title and sort bar at lazy indices 0 and 1. restoreFocusAfterScroll
        // depends on this when it adds 2 to a grid row index.
        item(key = "title") {
            RowsBrowseTitleItem(
                screenTitle = screenTitle,
                headerAction = headerAction,
                headerFocusRequester = headerFocusRequester,
                navFocusRequester = navFocusRequester,
                hasFilterBar = hasFilterBar,
                filterChipFocusRequesters = filterChipFocusRequesters,
                selectedFilterIndex = selectedFilterIndex,
                sortBarFocusRequester = sortBarFocusRequester,
            )
        }

        // The sort bar gets the header, nav, filter chip and first card requesters plus the shared
        // nav-region, top-ten and sort states, the same objects the grid rows receive.
        item(key = "sort_bar") {
            RowsBrowseSortBarItem(
                servicePage = servicePage,
                topTen = topTen,
                onNavigate = onNavigate,
                sortBarFocusRequester = sortBarFocusRequester,
                coroutineScope = coroutineScope,
                listState = listState,
                sidePadding = sidePadding,
                lastFocusInTopTenState = lastFocusInTopTenState,
                hasFilterBar = hasFilterBar,
                hasHeader = hasHeader,
                headerFocusRequester = headerFocusRequester,
                navFocusRequester = navFocusRequester,
                firstCardFocusRequester = firstCardFocusRequester,
                navRegionFocusedState = navRegionFocusedState,
                filterOptions = filterOptions,
                selectedFilterIndex = selectedFilterIndex,
                onFilterSelected = onFilterSelected,
                filterChipFocusRequesters = filterChipFocusRequesters,
                selectedSortState = selectedSortState,
            )
        }

        // One item per entry of rows, keyed by position. Each row gets the whole rows list and its
        // own index, and the focused-row and target row/column states are shared by all rows.
        items(
            count = rows.size,
            key = { rowIndex -> "grid_row_$rowIndex" },
        ) { rowIndex ->
            RowsBrowseGridRow(
                rowIndex = rowIndex,
                rows = rows,
                sidePadding = sidePadding,
                rowGap = rowGap,
                gap = gap,
                focusedGridRowIndexState = focusedGridRowIndexState,
                coroutineScope = coroutineScope,
                listState = listState,
                servicePage = servicePage,
                topTenFocusable = topTenFocusable,
                hasFilterBar = hasFilterBar,
                filterChipFocusRequesters = filterChipFocusRequesters,
                selectedFilterIndex = selectedFilterIndex,
                sortBarFocusRequester = sortBarFocusRequester,
                navFocusRequester = navFocusRequester,
                placeholders = placeholders,
                columns = columns,
                firstCardFocusRequester = firstCardFocusRequester,
                onNavigate = onNavigate,
                posterScale = posterScale,
                lastFocusInTopTen = lastFocusInTopTenState,
                lastFocusedContentId = lastFocusedContentIdState,
                serviceStyle = serviceStyle,
                targetRowIndex = targetRowIndexState,
                targetColIndex = targetColIndexState,
                wideWidth = wideWidth,
                navRegionFocusedState = navRegionFocusedState,
            )
        }

        // The message shows only on a service page that has finished loading with an empty
        // contentItems list. A null emptyMessage is passed through unchanged.
        if (contentItems.isEmpty() && servicePage && !loading) {
            item(key = "service_empty") {
                RowsBrowseServiceEmpty(emptyMessage)
            }
        }

        // Placeholder rows are appended after any real rows whenever placeholders is set or
        // loading is true, so both kinds can be on screen together.
        if (placeholders || loading) {
            items(PLACEHOLDER_ROWS, key = { "grid_placeholder_$it" }) {
                RowsBrowseGridPlaceholder(
                    sidePadding = sidePadding,
                    rowGap = rowGap,
                    gap = gap,
                    columns = columns,
                    servicePage = servicePage,
                    wideWidth = wideWidth,
                    posterScale = posterScale,
                )
            }
        }

        // Adds 80dp of scrollable space after the last row or placeholder.
        item(key = "bottom_spacer") {
            Spacer(modifier = Modifier.height(80.dp))
        }
    }
}

/** The title row; its header action leads down to the selected filter chip, or to the sort bar. */
@Composable
private fun RowsBrowseTitleItem(
    screenTitle: String?,
    headerAction: @Composable ((BrowseHeaderFocus) -> Unit)?,
    headerFocusRequester: FocusRequester,
    navFocusRequester: FocusRequester,
    hasFilterBar: Boolean,
    filterChipFocusRequesters: List<FocusRequester>,
    selectedFilterIndex: Int,
    sortBarFocusRequester: FocusRequester,
) {
    // A null title becomes an empty string. With a filter bar, getOrNull yields null for an
    // out-of-range selectedFilterIndex, so a null target is passed instead of throwing.
    BrowseTitleRow(
        screenTitle.orEmpty(),
        headerAction,
        BrowseHeaderFocus(
            headerFocusRequester,
            navFocusRequester,
            if (hasFilterBar) filterChipFocusRequesters.getOrNull(selectedFilterIndex) else sortBarFocusRequester,
        ),
    )
}
