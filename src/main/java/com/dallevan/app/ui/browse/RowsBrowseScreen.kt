/*
 * Draws the catalog browse screens and picks a view from the load state. Loading and error states
 * show a skeleton or error view under the top nav bar, unless a top-ten state is given; then
 * loading shows the grid in its loading form. Loaded data becomes either separate rows or one
 * flat, sortable grid cut into rows of fixed width. The grid keeps shared state objects: focus
 * requesters, the saved id of the last focused item, target row and column, and a flag for whether
 * the nav region is active. It passes these to the body and the nav bar, while effects handle
 * first focus, load-more and centering of the focused row. The Movies, TV Shows and Anime screens
 * hand their view model to TypeBrowseScreen.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.streaming.TopTenState
import com.dallevan.app.navigation.MangoRoutes
import com.dallevan.app.navigation.routeForNavLabel
import com.dallevan.app.ui.components.FullScreenErrorState
import com.dallevan.app.ui.components.GridLoadingSkeleton
import com.dallevan.app.ui.components.RowsLoadingSkeleton
import com.dallevan.app.ui.components.ServiceCardStyle
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.components.limitVerticalKeyRepeat
import com.dallevan.app.ui.detail.PendingDetailCache
import com.dallevan.app.ui.home.TopNavBar
import com.dallevan.app.ui.home.rememberNavBarVisible
import com.dallevan.app.ui.theme.MangoBackground
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.MangoShapes
import com.dallevan.app.ui.theme.arcAccent
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

internal const val ALL_GENRES_LABEL = "All genres"
/**
 * Column count of the normal grid; poster width is also fitted to this count on service pages,
 * which use WIDE_COLUMNS for their rows.
 */
const val GRID_COLUMNS = 7
/**
 * Column count used whenever a top-ten state is present.
 */
private const val WIDE_COLUMNS = 5
internal const val PLACEHOLDER_ROWS = 3
/**
 * Used only on service pages, for the side padding and, with SERVICE_GAP, for both the card gap
 * and the row gap.
 */
private val SERVICE_SIDE_PADDING = 24.dp
private val SERVICE_GAP = 9.dp

/**
 * Loading carries no data, Error carries a message shown with a retry action, and Loaded carries
 * the sections shown in either layout.
 */
sealed interface RowsBrowseUiState {
    data object Loading : RowsBrowseUiState
    data class Error(val message: String) : RowsBrowseUiState
    data class Loaded(val sections: List<HomeSection>) : RowsBrowseUiState
}

/**
 * Chosen by the caller; it applies to loaded data and to the loading skeleton, but a non-null
 * top-ten state overrides it while loading.
 */
enum class RowsBrowseLayout { ROWS, GRID }

/** The header slot's focus: its own requester, the one above it (the nav bar) and the first content below. */
class BrowseHeaderFocus(val requester: FocusRequester, val up: FocusRequester, val down: FocusRequester?)

/**
 * Entry order sets the order of the sort pills, and label is the pill text; FEATURED keeps the
 * incoming item order.
 */
enum class CatalogSort(val label: String) { FEATURED("Featured"), NEWEST("Newest"), HIGHEST_RATED("Highest Rated") }

/** The empty message of a browse screen narrowed to [genre]. */
fun emptyBrowseMessage(title: String, genre: String): String = "No $genre titles in $title right now."

/**
 * genres, selectedIndex and onIndexChange have two roles: the grid uses them as filter chips, the
 * selected chip and the chip callback, while the rows layout uses them as row ids, the focused row
 * and the row-focus callback.
 */
@Composable
fun RowsBrowseContent(
    screenTitle: String,
    navLabel: String,
    uiState: RowsBrowseUiState,
    onNavigate: (String) -> Unit,
    onRetry: () -> Unit,
    emptyMessage: String = "Nothing to show here right now.",
    layout: RowsBrowseLayout = RowsBrowseLayout.ROWS,
    onLoadMore: () -> Unit = {},
    genres: List<String> = emptyList(),
    selectedIndex: Int = 0,
    onIndexChange: (Int) -> Unit = {},
    headerContent: (@Composable (BrowseHeaderFocus) -> Unit)? = null,
    topTen: TopTenState? = null,
    hasMore: Boolean = false,
) {
    // The shared background sits under every state, so switching between loading, error and loaded
    // views never shows a different backdrop.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MangoBackground)
    ) {
        when (uiState) {
            is RowsBrowseUiState.Loading -> {
                // While loading, a non-null top-ten state overrides layout.
                if (topTen != null) {
                    // With a top-ten state the loading view is the grid in its loading form.
                    RowsBrowseGridContent(
                        screenTitle = screenTitle,
                        navLabel = navLabel,
                        items = emptyList(),
                        onNavigate = onNavigate,
                        emptyMessage = emptyMessage,
                        onLoadMore = onLoadMore,
                        topTen = topTen,
                        loading = true
                    )
                } else {
                    // Without a top-ten state the loading view is a skeleton shaped like the
                    // chosen layout, under the nav bar.
                    RowsBrowseTransientState(
                        navLabel = navLabel,
                        onNavigate = onNavigate
                    ) {
                        RowsBrowseLoadingPlaceholder(
                            layout,
                            screenTitle
                        )
                    }
                }
            }
            is RowsBrowseUiState.Error -> {
                // The error view reuses the same wrapper, so the nav bar stays usable and takes
                // focus while the error is shown; onRetry is passed on unchanged.
                RowsBrowseTransientState(
                    navLabel = navLabel,
                    onNavigate = onNavigate
                ) {
                    FullScreenErrorState(
                        message = uiState.message,
                        onRetry = onRetry
                    )
                }
            }
            is RowsBrowseUiState.Loaded -> {
                // The grid flattens every section's items into one list, in section order, so
                // section titles are dropped; hasMore becomes the grid's placeholders flag.
                if (layout == RowsBrowseLayout.GRID) {
                    // In grid layout, selectedIndex is passed on as the selected genre index and
                    // onIndexChange as the genre-change callback.
                    RowsBrowseGridContent(
                        screenTitle = screenTitle,
                        navLabel = navLabel,
                        items = uiState.sections.flatMap { it.items },
                        onNavigate = onNavigate,
                        emptyMessage = emptyMessage,
                        onLoadMore = onLoadMore,
                        filterOptions = genres,
                        selectedFilterIndex = selectedIndex,
                        onFilterSelected = onIndexChange,
                        headerAction = headerContent,
                        placeholders = hasMore,
                        topTen = topTen
                    )
                } else {
                    // The rows layout keeps sections apart and gets no load more, header
                    // or top-ten state.
                    RowsBrowseLoadedContent(
                        title = screenTitle,
                        navRoute = navLabel,
                        sections = uiState.sections,
                        onNavigate = onNavigate,
                        emptyMessage = emptyMessage,
                        rowIds = genres,
                        focusedRow = selectedIndex,
                        onRowFocused = onIndexChange
                    )
                }
            }
        }
    }
}

// Transient state wrapper that places the top navigation bar
// over the browse content and moves focus to it when shown.
@Composable
private fun RowsBrowseTransientState(
    navLabel: String,
    onNavigate: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    // Remembered so the same requester stays attached to the nav bar across recompositions.
    val navFocusRequester = remember { FocusRequester() }
    // Runs once each time the wrapper enters composition; runCatching absorbs the exception
    // requestFocus throws if the requester is not yet attached to a focusable node.
    LaunchedEffect(Unit) { runCatching { navFocusRequester.requestFocus() } }
    // Children of a Box draw in order, so the content comes first and the nav bar is drawn over
    // it.
    Box(Modifier.fillMaxSize()) {
        content()
        // Labels for which routeForNavLabel returns null are ignored; any other label navigates
        // through onNavigate.
        TopNavBar(
            false,
            selectedLabel = navLabel,
            modifier = Modifier.align(Alignment.TopCenter),
            selectedItemFocusRequester = navFocusRequester,
            onItemClick = { label ->
                routeForNavLabel(label)?.let(onNavigate)
            },
        )
    }
}

/** Loading skeleton shaped like the layout it stands in for. */
@Composable
private fun RowsBrowseLoadingPlaceholder(layout: RowsBrowseLayout, screenTitle: String) {
    // Only the grid skeleton receives the screen title.
    if (layout == RowsBrowseLayout.GRID) GridLoadingSkeleton(screenTitle) else RowsLoadingSkeleton()
}

/**
 * Shows the title, then the trailing composable with the focus bundle; when there is no trailing
 * composable, neither the spacer nor anything after the title is drawn.
 */
@Composable
internal fun BrowseTitleRow(
    label: String,
    activeTrailing: (@Composable (BrowseHeaderFocus) -> Unit)?,
    focus: BrowseHeaderFocus,
) {
    Row(
        modifier =
            Modifier
                .padding(
                    horizontal = MangoDimens.screenPaddingHorizontal,
                    vertical = 4.dp,
                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = textPrimary,
            style = MaterialTheme.typography.displayMedium,
        )
        if (activeTrailing != null) {
            Spacer(Modifier.width(18.dp))
            activeTrailing.invoke(focus)
        }
    }
}

/**
 * Draws one pill per CatalogSort entry. Only the FEATURED pill gets entryFocusRequester, so focus
 * moving into the bar lands there, while every pill shares the same up and down targets.
 */
@Composable
internal fun CatalogSortBar(
    selected: CatalogSort,
    onSelected: (CatalogSort) -> Unit,
    modifier: Modifier = Modifier,
    entryFocusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null,
) {
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding =
            PaddingValues(
                horizontal = MangoDimens.screenPaddingHorizontal,
                vertical = 0.dp,
            ),
    ) {
        // Keying by enum name gives each pill a fixed identity, so its remembered focus flag stays
        // with it.
        items(
            items = CatalogSort.entries,
            key = { it.name },
        ) { sort ->
            CatalogSortPill(
                label = sort.label,
                selected = sort == selected,
                onClick = { onSelected(sort) },
                focusRequester = if (sort == CatalogSort.FEATURED) entryFocusRequester else null,
                upFocusRequester = upFocusRequester,
                downFocusRequester = downFocusRequester,
            )
        }
    }
}

/**
 * Selection wins over focus for the text colour. A selected pill has mangoBackground text on
 * arcAccent, whether focused or not. An unselected, focused pill has textPrimary on
 * mangoSurfaceHigh. Both are bold, while an unselected pill without focus is medium weight in
 * textSecondary.
 */
@Composable
private fun CatalogSortPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null,
) {
    // Local to each pill and updated only by onFocusChanged; it starts false whenever the pill
    // enters composition.
    var focused by remember { mutableStateOf(false) }
    // A 50 percent corner radius makes the ends fully round, whatever the pill's height.
    val pillShape = RoundedCornerShape(percent = 50)
    TvFocusSurface(
        shape = pillShape,
        containerColor = if (selected) arcAccent else mangoSurfaceHigh,
        onClick = onClick,
        onFocusChanged = { focused = it },
        focusRequester = focusRequester,
        upFocusRequester = upFocusRequester,
        downFocusRequester = downFocusRequester,
        content = {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = if (selected || focused) FontWeight.Bold else FontWeight.Medium,
                color =
                    when {
                        selected -> mangoBackground
                        focused -> textPrimary
                        else -> textSecondary
                    },
                maxLines = 1,
                overflow = TextOverflow.Clip,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            )
        },
    )
}

/**
 * Lays out the flat item list as a sorted grid, or as a service page with wider cards when a
 * top-ten state is given. State that must outlive recomposition or reach the body is held in State
 * objects created here and passed down by reference.
 */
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
    // Any non-null top-ten state marks a service page, even one that is not Ready; only a Ready
    // state counts as content.
    val isServicePage = topTen != null
    val hasTopTen = topTen is TopTenState.Ready
    // A service page with a Ready top ten has content even when items is empty, so the empty
    // message is skipped.
    val hasContent = items.isNotEmpty() || hasTopTen
    val hasFilters = filterOptions.isNotEmpty()
    val hasHeaderAction = headerAction != null
    val cardSpacing = if (isServicePage) SERVICE_GAP else MangoDimens.cardSpacing
    val rowSpacing = if (isServicePage) SERVICE_GAP else MangoDimens.rowSpacing
    val horizontalPadding = if (isServicePage) SERVICE_SIDE_PADDING else MangoDimens.screenPaddingHorizontal
    val columns = if (isServicePage) WIDE_COLUMNS else GRID_COLUMNS
    // Plain remember, not rememberSaveable, so the sort goes back to FEATURED whenever this grid
    // leaves composition; the State object itself is handed to the body.
    val selectedSortState = remember { mutableStateOf(CatalogSort.FEATURED) }
    var selectedSort by selectedSortState
    // Recomputed only when items or the sort change. sortedByDescending is stable, so ties keep
    // their incoming order.
    val sortedItems = remember(items, selectedSort) {
        when (selectedSort) {
            CatalogSort.FEATURED -> items
            // A missing year counts as -1 and sorts last; years 2020, null and 2023 become 2023,
            // 2020, null.
            CatalogSort.NEWEST -> items.sortedByDescending { it.year ?: -1 }
            // A missing rating counts as -1.0, so unrated items sort after any item with a rating
            // of zero or more.
            CatalogSort.HIGHEST_RATED -> items.sortedByDescending { it.rating ?: -1.0 }
        }
    }
    // Example: 17 items give rows of 7, 7 and 3 with 7 columns, or 5, 5, 5 and 2 with 5 columns;
    // an empty list gives no rows.
    val rows = remember(sortedItems, columns) { sortedItems.chunked(columns) }

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val navFocus = remember { FocusRequester() }
    val sortBarFocus = remember { FocusRequester() }
    val firstPosterFocus = remember { FocusRequester() }
    var initialFocusRequested by remember { mutableStateOf(false) }
    val headerFocus = remember { FocusRequester() }
    // One requester per chip, rebuilt only when the number of options changes.
    val filterChipFocusRequesters = remember(filterOptions.size) {
        List(filterOptions.size) { FocusRequester() }
    }
    // Saveable, so the id of the last focused item survives saved-state restoration; it is handed
    // to the body as lastFocusedContentIdState.
    val lastFocusedContentId = rememberSaveable { mutableStateOf<String?>(null) }
    // Position of the last focused item in the current sort order, if it is still present.
    val restoredFlatIndex = remember(sortedItems) {
        lastFocusedContentId.value?.let { id ->
            sortedItems.indexOfFirst { it.id == id }.takeIf { it >= 0 }
        }
    }
    // Flat index to grid position: index 16 with 7 columns gives row 2 and column 2. Both are
    // remembered without keys, so only the first composition's index is used here.
    val targetRowIndex = remember { mutableStateOf(restoredFlatIndex?.let { it / columns } ?: 0) }
    val targetColIndex = remember { mutableStateOf<Int?>(restoredFlatIndex?.let { it % columns } ?: 0) }
    val isLastFocusInTopTen = rememberSaveable { mutableStateOf(false) }
    // Starts true only when nothing was focused before, with no saved id and no saved top-ten
    // focus, so a fresh screen treats the nav region as active.
    val navFocusRestored = remember {
        mutableStateOf(
            lastFocusedContentId.value == null &&
                !isLastFocusInTopTen.value
        )
    }
    // Stays null until the body reports a focused grid row, and the centering effect does nothing
    // while it is null.
    val focusedRowIndex = remember { mutableStateOf<Int?>(null) }

    // Restarts whenever a new items list arrives, but the guard means only the first run does work
    // during this composition. A service page whose last focus was in a Ready top ten refocuses
    // the sort bar. With no restorable item, focus goes to the nav bar. Otherwise the target row
    // is scrolled into view and firstPosterFocus is requested.
    LaunchedEffect(items) {
        if (initialFocusRequested) return@LaunchedEffect
        initialFocusRequested = true
        if (isServicePage && isLastFocusInTopTen.value && hasTopTen) {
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
                // Scrolls only when the item is not already visible, so a restored screen that
                // already shows the row does not jump.
                if (!visible) listState.scrollToItem(idx)
            }
            runCatching { firstPosterFocus.requestFocus() }
        }
    }

    val navLock = remember { RowsBrowseGridContentNavScrollLock(navFocusRestored) }

    // Sets the nav-region flag to true whenever the list is exactly at its top, at index 0 with
    // offset 0. Nothing here sets it back to false; the nav bar's down action does that.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect {
                val atTop = listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset == 0
                if (atTop) navFocusRestored.value = true
            }
    }

    // Restarts when the row count changes, so the comparison uses the new count. With 3 rows it
    // fires once list index 3 or later is visible. Each new last-visible index that meets the test
    // calls onLoadMore again, so the callback must tolerate repeats.
    LaunchedEffect(listState, rows.size) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastVisible ->
                val totalRows = rows.size
                if (lastVisible != null && lastVisible >= totalRows) onLoadMore()
            }
    }

    // Scrolls the focused grid row towards the middle of the viewport. It does nothing while the
    // nav region is active, because the list is then left at the top.
    LaunchedEffect(focusedRowIndex.value, navFocusRestored.value) {
        val rowToTrack = focusedRowIndex.value ?: return@LaunchedEffect
        if (navFocusRestored.value) return@LaunchedEffect
        val idx = rowToTrack + 2
        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == idx }
        if (info != null) {
            val layout = listState.layoutInfo
            // Example: start offset 0, no padding and end offset 1000 give a centre of 500. A row
            // at offset 600 with size 200 has its middle at 700, so the list scrolls by 200.
            val viewportSpan = layout.viewportStartOffset + layout.beforeContentPadding + layout.viewportEndOffset
            val delta = (info.offset + info.size / 2f) - viewportSpan / 2f
            listState.animateScrollBy(delta)
        } else {
            // A row that is off screen is brought into view with animateScrollToItem, which aligns
            // it with the start of the viewport rather than centering it.
            listState.animateScrollToItem(idx)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .limitVerticalKeyRepeat(),
        propagateMinConstraints = false,
    ) {
        // Example with a service page: a maxWidth of 960dp leaves 912dp after two 24dp sides, so
        // each wide card is (912 - 4 × 9) / 5 = 175.2dp.
        val availableWidth = maxWidth - horizontalPadding * 2
        val fittedPosterWidth =
            ((availableWidth - MangoDimens.cardSpacing * (GRID_COLUMNS - 1)) / GRID_COLUMNS)
        // Posters fit seven columns and are never drawn larger than MangoDimens.posterWidth or
        // smaller than 30 percent of it.
        val groupPosterScale = (fittedPosterWidth / MangoDimens.posterWidth).coerceIn(0.3f, 1f)
        val serviceCardWidth = (availableWidth - SERVICE_GAP * (WIDE_COLUMNS - 1)) / WIDE_COLUMNS
        // A card style exists only on service pages; normal grids pass null and use posterScale
        // instead.
        val serviceCardStyle = if (isServicePage) {
            ServiceCardStyle(serviceCardWidth, true) {}
        } else {
            null
        }
        // First branch: no items, a header action and not loading. The title row and header stay,
        // with the message centred below, and the header's up target is the nav bar, with no down
        // target.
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
            // Gives the body MangoMotion.disabledBringIntoViewSpec in place of the default
            // bring-into-view spec; the effects above do their own scrolling.
            CompositionLocalProvider(LocalBringIntoViewSpec provides MangoMotion.disabledBringIntoViewSpec) {
            RowsBrowseGridContentBody(
                navScrollLock = navLock,
                servicePage = isServicePage,
                listState = listState,
                screenTitle = screenTitle,
                headerAction = headerAction,
                hasFilterBar = hasFilters,
                filterChipFocusRequesters = filterChipFocusRequesters,
                selectedFilterIndex = selectedFilterIndex,
                topTen = topTen ?: TopTenState.None,
                onNavigate = onNavigate,
                coroutineScope = coroutineScope,
                sidePadding = horizontalPadding,
                lastFocusInTopTenState = isLastFocusInTopTen,
                filterOptions = filterOptions,
                onFilterSelected = onFilterSelected,
                hasHeader = hasHeaderAction,
                rows = rows,
                rowGap = rowSpacing,
                topTenFocusable = hasTopTen,
                gap = cardSpacing,
                placeholders = placeholders,
                columns = columns,
                posterScale = groupPosterScale,
                lastFocusedContentIdState = lastFocusedContentId,
                serviceStyle = serviceCardStyle,
                wideWidth = serviceCardWidth,
                contentItems = items,
                loading = loading,
                emptyMessage = emptyMessage,
                headerFocusRequester = headerFocus,
                navFocusRequester = navFocus,
                sortBarFocusRequester = sortBarFocus,
                firstCardFocusRequester = firstPosterFocus,
                navRegionFocusedState = navFocusRestored,
                selectedSortState = selectedSortState,
                focusedGridRowIndexState = focusedRowIndex,
                targetRowIndexState = targetRowIndex,
                targetColIndexState = targetColIndex,
            )
            }
        }

        // Drawn after the content so it sits on top; its visibility is derived from the list
        // state.
        val navBarVisible = rememberNavBarVisible(listState)
        TopNavBar(
            hideScrim = true,
            modifier = Modifier.align(Alignment.TopCenter),
            selectedLabel = navLabel,
            selectedItemFocusRequester = navFocus,
            contentFocusRequester = if (hasHeaderAction) {
                headerFocus
            } else if (!hasContent) {
                null
            } else if (isServicePage) {
                if (hasTopTen) sortBarFocus else firstPosterFocus
            } else {
                // Without a header action, nav DOWN lands on the selected filter chip, or on the sort bar.
                if (hasFilters) filterChipFocusRequesters.getOrNull(selectedFilterIndex) else sortBarFocus
            },
            onItemClick = { label ->
                routeForNavLabel(label)?.let(onNavigate)
            },
            onNavigateDown = when {
                // With no items but a header, moving down focuses the header directly.
                items.isEmpty() && hasHeaderAction -> {
                    { runCatching { headerFocus.requestFocus() } }
                }
                hasContent -> {
                    {
                        // Clearing the flag before the coroutine starts lets the centering effect
                        // run again, since it returns early while the flag is true.
                        navFocusRestored.value = false
                        coroutineScope.launch {
                            restoreFocusAfterScroll(isServicePage, hasTopTen, listState, sortBarFocus, targetRowIndex, hasHeaderAction, headerFocus, firstPosterFocus, hasFilters, filterChipFocusRequesters, selectedFilterIndex)
                        }
                    }
                }
                else -> null
            },
            navBarShown = navBarVisible,
        )
    }
}

// Opens the detail screen for a grid item; items without a provider are ignored.
internal fun navigateToContent(onNavigate: (String) -> Unit, content: Content) {
    // Items without a provider id do nothing. Otherwise the item is stashed in PendingDetailCache
    // first, then the detail route is built from provider id, type and id.
    val providerId = content.providerId ?: return
    PendingDetailCache.stash(content)
    onNavigate(MangoRoutes.detail(providerId, content.type, content.id))
}

@Composable
fun MoviesScreen(onNavigate: (String) -> Unit, model: MoviesViewModel = viewModel()) {
    // Delegates to TypeBrowseScreen with the title and the given view model.
    TypeBrowseScreen("Movies", onNavigate, model)
}

@Composable
fun TvShowsScreen(onNavigate: (String) -> Unit, model: TvShowsViewModel = viewModel()) {
    // Same delegation as MoviesScreen, with the "TV Shows" title.
    TypeBrowseScreen("TV Shows", onNavigate, model)
}

@Composable
fun AnimeScreen(onNavigate: (String) -> Unit, model: AnimeViewModel = viewModel()) {
    // Collected in a lifecycle-aware way, so updates stop while the screen's lifecycle is below
    // the started state.
    val providers by ProviderRegistry.providers.collectAsStateWithLifecycle()

    // Leave the anime screen once providers are known and none of them offers anime.
    LaunchedEffect(providers) {
        // An empty list counts as not yet known and never redirects; the check runs again each
        // time the provider list changes.
        if (providers.isNotEmpty() && !ProviderRegistry.hasAnime(providers)) {
            onNavigate("home")
        }
    }

    TypeBrowseScreen(
        title = "Anime",
        onNavigate = onNavigate,
        viewModel = model,
        emptyMessage = "Your anime addons didn't return any titles right now.",
    )
}
