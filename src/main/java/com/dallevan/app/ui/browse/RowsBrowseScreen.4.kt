package com.dallevan.app.ui.browse

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.streaming.TopTenState
import com.dallevan.app.navigation.routeForNavLabel
import com.dallevan.app.ui.components.ServiceCardStyle
import com.dallevan.app.ui.components.limitVerticalKeyRepeat
import com.dallevan.app.ui.home.TopNavBar
import com.dallevan.app.ui.home.rememberNavBarVisible
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.MangoShapes
import com.dallevan.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

@Composable
private fun RowsBrowseGridContent(
    screenTitle: String,
    navLabel: String,
    items: List<Content>,
    onNavigate: (String) -> Unit,
    emptyMessage: String,
    onLoadMore: () -> Unit,
    filterOptions: List<String> = emptyList(),
    selectedFilterIndex: Int = 0,
    onFilterSelected: (Int) -> Unit = {},
    headerAction: @Composable ((BrowseHeaderFocus) -> Unit)? = null,
    placeholders: Boolean = false,
    topTen: TopTenState? = null,
    loading: Boolean = false,
) {
    // A service page is any call that passes a TopTenState, even one that is not Ready; it
    // switches spacing, padding and column count below.
    val isServicePage = topTen != null
    val hasTopTen = topTen is TopTenState.Ready
    val hasContent = items.isNotEmpty() || hasTopTen
    val hasFilters = filterOptions.isNotEmpty()
    val hasHeaderAction = headerAction != null
    val cardSpacing = if (isServicePage) SERVICE_GAP else MangoDimens.cardSpacing
    val rowSpacing = if (isServicePage) SERVICE_GAP else MangoDimens.rowSpacing
    val horizontalPadding = if (isServicePage) SERVICE_SIDE_PADDING else MangoDimens.screenPaddingHorizontal
    val columns = if (isServicePage) SERVICE_COLUMNS else DefaultColumns
    var selectedSort by remember { mutableStateOf(CatalogSort.FEATURED) }
    val sortedItems = remember(items, selectedSort) {
        when (selectedSort) {
            CatalogSort.FEATURED -> items
            // Items with no year sort as -1, so they go after every dated item. sortedByDescending
            // is stable, so ties keep their feed order.
            CatalogSort.NEWEST -> items.sortedByDescending { it.year ?: -1 }
            CatalogSort.HIGHEST_RATED -> items.sortedByDescending { it.rating ?: -1.0 }
        }
    }
    // The last chunk can be shorter than columns; each row is padded with nulls below so every row
    // lays out the same number of equal-width cells.
    val rows = remember(sortedItems, columns) { sortedItems.chunked(columns) }
    val posterWidth = MangoDimens.posterWidth
    val cardSpacingDp = MangoDimens.cardSpacing

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val navFocus = remember { FocusRequester() }
    val sortBarFocus = remember { FocusRequester() }
    val firstPosterFocus = remember { FocusRequester() }
    var initialFocusRequested by remember { mutableStateOf(false) }
    val headerFocus = remember { FocusRequester() }
    val filterChipFocusRequesters = remember(filterOptions.size) {
        List(filterOptions.size) { FocusRequester() }
    }
    // Kept with rememberSaveable so the last focused poster survives recreation and returning to
    // this screen.
    val lastFocusedContentId = rememberSaveable { mutableStateOf<String?>(null) }
    // Position of the last focused item in the current sort order, if it is still present.
    val restoredFlatIndex = remember(sortedItems) {
        lastFocusedContentId.value?.let { id ->
            sortedItems.indexOfFirst { it.id == id }.takeIf { it >= 0 }
        }
    }
    // Computed once from the first composition and not recomputed when the sort changes. With 7
    // columns, flat index 17 gives row 2.
    val targetRowIndex = remember { mutableStateOf(restoredFlatIndex?.let { it / columns } ?: 0) }
    // With 7 columns, flat index 17 gives column 3.
    val targetColIndex = remember { mutableStateOf(restoredFlatIndex?.let { it % columns } ?: 0) }
    val isLastFocusInTopTen = rememberSaveable { mutableStateOf(false) }
    // Starts true only when there is nothing to restore, so a fresh screen behaves as if focus is
    // already on the nav bar.
    val navFocusRestored = remember {
        mutableStateOf(
            lastFocusedContentId.value == null &&
                !isLastFocusInTopTen.value
        )
    }
    val focusedRowIndex = remember { mutableStateOf<Int?>(null) }

    // Restarts on every new items list, but the flag limits the focus request to the first run
    // only.
    LaunchedEffect(items) {
        if (initialFocusRequested) return@LaunchedEffect
        initialFocusRequested = true
        // When focus was last in the top-ten row, it returns to the sort bar instead of a grid
        // poster.
        if (isServicePage && isLastFocusInTopTen.value && hasTopTen) {
            // requestFocus throws if the requester is not attached to a composed node, so failures
            // are ignored.
            runCatching { sortBarFocus.requestFocus() }
            return@LaunchedEffect
        }
        if (restoredFlatIndex == null) {
            runCatching { navFocus.requestFocus() }
        } else {
            targetRowIndex.value.let { row ->
                val idx = row + 2
                val layout = listState.layoutInfo
                val visible = layout.visibleItemsInfo.any { it.index == idx }
                // A FocusRequester only works once its row is composed, so the target row is
                // scrolled in before focus is requested.
                if (!visible) listState.scrollToItem(idx)
            }
            runCatching { firstPosterFocus.requestFocus() }
        }
    }

    val navLock = remember { NavScrollLock(navFocusRestored) }

    // Reaching the exact top of the list marks nav focus as restored, which stops the
    // row-centering effect.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect {
                val atTop = listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset == 0
                if (atTop) navFocusRestored.value = true
            }
    }

    // snapshotFlow emits only when the value changes, but onLoadMore can still be called several
    // times while the end stays visible. The caller must tolerate repeated calls.
    LaunchedEffect(listState, rows.size) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastVisible ->
                val totalRows = rows.size
                // With the header item at index 0, the last grid row sits at index rows.size, so
                // with 3 rows this fires once index 3 is visible.
                if (lastVisible != null && lastVisible >= totalRows) onLoadMore()
            }
    }

    // Centers the focused row vertically. It is skipped while the nav bar holds focus.
    LaunchedEffect(focusedRowIndex.value, navFocusRestored.value) {
        val rowToTrack = focusedRowIndex.value ?: return@LaunchedEffect
        if (navFocusRestored.value) return@LaunchedEffect
        val idx = rowToTrack + 2
        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == idx }
        if (info != null) {
            val layout = listState.layoutInfo
            val viewportSpan = layout.viewportStartOffset + layout.beforeContentPadding + layout.viewportEndOffset
            // Item center minus half the viewport. For example, offset 800, size 300 and a span of
            // 1080 give 950 − 540 = 410 px of downward scroll; a negative delta scrolls up.
            val delta = (info.offset + info.size / 2f) - viewportSpan / 2f
            listState.animateScrollBy(delta)
        } else {
            // An off-screen row has no layout info to center on, so the list jumps it into view
            // instead.
            listState.animateScrollToItem(idx)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .limitVerticalKeyRepeat(),
        propagateMinConstraints = false,
    ) {
        val localPosterColumns = 7
        val width = maxWidth
        val availableWidth = width - horizontalPadding * 2
        // Width a poster would need to fit 7 per row. For example, 900dp available with 20dp gaps
        // gives (900 − 120) / 7 ≈ 111dp.
        val fittedPosterWidth =
            ((availableWidth - cardSpacingDp * (localPosterColumns - 1)) / localPosterColumns)
        // Clamped so posters shrink on narrow screens but never grow past their natural width or
        // below 30%.
        val groupPosterScale = (fittedPosterWidth / posterWidth).coerceIn(0.3f, 1f)
        // Five cards with four 9dp gaps. For example, 912dp available gives (912 − 36) / 5 =
        // 175.2dp per card.
        val serviceCardWidth = (availableWidth - SERVICE_GAP * (SERVICE_COLUMNS - 1)) / SERVICE_COLUMNS
        val serviceCardStyle = if (isServicePage) {
            ServiceCardStyle(serviceCardWidth, true) {}
        } else {
            null
        }
        // With a header action, the title row stays visible even when empty so the action remains
        // reachable.
        if (items.isEmpty() && headerAction != null && !loading) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = MangoDimens.navBarHeight + 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BrowseTitleRow(
                    screenTitle,
                    headerAction,
                    BrowseHeaderFocus(headerFocus, navFocus, null),
                )
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        text = emptyMessage,
                        modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal),
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        } else if (items.isEmpty() && !loading && !hasTopTen) {
            Text(
                text = emptyMessage,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = MangoDimens.screenPaddingHorizontal),
                color = textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            // Focus changes do not auto-scroll the list; vertical scrolling is driven by the
            // centering effect above.
            CompositionLocalProvider(LocalBringIntoViewSpec provides MangoMotion.disabledBringIntoViewSpec) {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .nestedScroll(navLock),
                contentPadding = PaddingValues(
                    top = MangoDimens.navBarHeight + MangoDimens.focusScaleHeadroom * 2,
                    bottom = MangoDimens.screenPaddingVertical,
                ),
                verticalArrangement = Arrangement.spacedBy(rowSpacing),
            ) {
                item {
                    if (isServicePage) {
                        ServiceCategoryHeader(
                            title = screenTitle,
                            filterOptions = filterOptions,
                            selectedFilterIndex = selectedFilterIndex,
                            filterFocusRequesters = filterChipFocusRequesters,
                            headerAction = headerAction?.invoke(
                                BrowseHeaderFocus(headerFocus, navFocus, null),
                            ),
                            onFilterSelected = onFilterSelected,
                            navFocusRequester = navFocus,
                            onNavigate = { navOn ->
                                if (navOn) navFocusRestored.value = true
                                coroutineScope.launch { listState.animateScrollToItem(0) }
                            },
                            coroutineScope = coroutineScope,
                            modifier = Modifier.padding(horizontal = horizontalPadding),
                            verticalPadding = 12.dp,
                            startFocusRequester = if (hasTopTen) sortBarFocus else null,
                            pageRoute = navLabel,
                        )
                    } else {
                        SortFilterRow(
                            options = filterOptions,
                            selectedIndex = selectedFilterIndex,
                            onSelected = onFilterSelected,
                            modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal),
                            autoFocus = !hasHeaderAction,
                            focusRequesters = filterChipFocusRequesters,
                            navFocusRequester = navFocus,
                            onNavigate = { navOn ->
                                if (navOn) navFocusRestored.value = true
                                coroutineScope.launch { listState.animateScrollToItem(0) }
                            },
                            coroutineScope = coroutineScope,
                            verticalPadding = 12.dp,
                            trailingFocusRequester = if (hasTopTen) sortBarFocus else null,
                        )
                    }
                }

                if (isServicePage && hasTopTen) {
                    item {
                        TopTenRow(
                            topTen = topTen,
                            onNavigate = onNavigate,
                            navFocusRequester = navFocus,
                            onItemFocused = { navFocusRestored.value = false },
                            cardWidth = serviceCardWidth,
                            sortAboveFocusRequester = null,
                            modifier = Modifier.padding(bottom = 12.dp),
                            sortBarFocusRequester = sortBarFocus,
                            onSortFocusReceived = { isLastFocusInTopTen.value = true },
                        )
                    }
                }

                itemsIndexed(
                    items = rows,
                    key = { _, row -> row.joinToString("-") { it.id } },
                ) { rowIndex, row ->
                    val cells = row + List(columns - row.size) { null }
                    if (isServicePage) {
                        ServiceContentGridRow(
                            contents = cells,
                            onNavigate = onNavigate,
                            navFocusRequester = navFocus,
                            onItemFocused = { navFocusRestored.value = false },
                            columns = columns,
                            rowSpacing = cardSpacing,
                            topPadding = 0.dp,
                            placeholders = placeholders,
                            itemKeysToSkip = lastFocusedContentId.value,
                            styleForContent = serviceCardStyle,
                            onItemFocusedContent = { id ->
                                isLastFocusInTopTen.value = false
                                lastFocusedContentId.value = id
                                focusedRowIndex.value = rowIndex
                            },
                            modifier = Modifier.padding(horizontal = horizontalPadding),
                            firstItemFocusRequester = if (rowIndex == 0 && !hasTopTen && filterOptions.isEmpty())
                                sortBarFocus
                            else if (rowIndex == 0 && !hasTopTen)
                                filterChipFocusRequesters.getOrNull(selectedFilterIndex)
                            else
                                null,
                            firstRowNavFocusRequester = if (
                                hasTopTen &&
                                filterOptions.isEmpty() &&
                                !isLastFocusInTopTen.value &&
                                rowIndex == 0
                            ) {
                                sortBarFocus
                            } else {
                                null
                            },
                            itemFocusRequester = if (rowIndex == targetRowIndex.value) {
                                firstPosterFocus
                            } else {
                                null
                            },
                            itemFocusRequesterIndex = targetColIndex.value,
                        )
                    } else {
                        Row(
                            modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal),
                        ) {
                            cells.forEachIndexed { columnIndex, content ->
                                Box(modifier = Modifier.weight(1f)) {
                                    if (content != null) {
                                        PosterCard(
                                            content = content,
                                            onClick = { onNavigate("ContentDetail/${content.id}") },
                                            navFocusRequester = navFocus,
                                            posterScale = groupPosterScale,
                                            focusRequester = if (
                                                rowIndex == targetRowIndex.value &&
                                                columnIndex == targetColIndex.value
                                            ) firstPosterFocus else null,
                                            onFocused = {
                                                navFocusRestored.value = false
                                                lastFocusedContentId.value = content.id
                                                focusedRowIndex.value = rowIndex
                                            },
                                            shape = MangoShapes.servicePoster,
                                            showTitle = false,
                                            showLogo = true,
                                            showRating = true,
                                            compactInfo = true,
                                        )
                                    } else if (placeholders) {
                                        PlaceholderPosterCard(
                                            posterScale = groupPosterScale,
                                        )
                                    } else {
                                        // Keeps empty trailing cells at poster height so the last
                                        // row matches the others.
                                        Spacer(Modifier.height(MangoDimens.posterHeight))
                                    }
                                }
                                // Spacers go only between cells, giving columns − 1 gaps per row.
                                if (columnIndex < columns - 1) {
                                    Spacer(modifier = Modifier.width(cardSpacingDp))
                                }
                            }
                        }
                    }
                }
            }
            }
        }

        val navBarVisible = rememberNavBarVisible(listState)
        // The nav bar overlays the list, so it is declared after it in the Box.
        TopNavBar(
            isFocused = true,
            modifier = Modifier.align(Alignment.TopCenter),
            externalActiveLabel = navLabel,
            focusRequester = navFocus,
            firstItemFocusRequester = if (hasHeaderAction) {
                headerFocus
            } else if (!hasContent) {
                null
            } else if (isServicePage) {
                if (hasTopTen) sortBarFocus else firstPosterFocus
            } else {
                // Without a header action, nav DOWN lands on the selected filter chip, or on the sort bar.
                if (hasFilters) filterChipFocusRequesters.getOrNull(selectedFilterIndex) else sortBarFocus
            },
            onItemSelected = { label ->
                routeForNavLabel(label)?.let(onNavigate)
            },
            onSelectedItemFocused = when {
                // An empty screen with a header action sends focus straight to that action.
                items.isEmpty() && hasHeaderAction -> {
                    { runCatching { headerFocus.requestFocus() } }
                }
                hasContent -> {
                    {
                        // Cleared before restoring, so the centering effect runs again for the
                        // tracked row.
                        navFocusRestored.value = false
                        coroutineScope.launch {
                            restoreRowFocus(isServicePage, hasTopTen, listState, sortBarFocus, targetRowIndex.value, hasHeaderAction, headerFocus, firstPosterFocus, hasFilters, filterChipFocusRequesters, selectedFilterIndex)
                        }
                    }
                }
                else -> null
            },
            isVisible = navBarVisible,
        )
    }
}

private const val SERVICE_COLUMNS = 5
private const val DefaultColumns = 7

private val SERVICE_GAP = 9.dp
private val SERVICE_SIDE_PADDING = 24.dp
