/*
 * Renders rows-based browse screens, with a top navigation bar laid over a scrolling column. The
 * column holds either one row per row id or a single card row built from the first section. Focus
 * moves between the bar and the content through shared FocusRequesters, and explicit scroll calls
 * place the content before focus is requested. StreamingScreen and TypeBrowseScreen collect their
 * view models' state flows and hand them to RowsBrowseContent in grid layout; TypeBrowseScreen
 * adds a genre dropdown as a header. Small helpers at the end read or write the value of one
 * MutableState each.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.navigation.routeForNavLabel
import com.dallevan.app.ui.components.ContentRow
import com.dallevan.app.ui.home.TopNavBar
import com.dallevan.app.ui.home.rememberNavBarVisible
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.data.provider.ProviderRegistry

// Loaded content of the rows browse screen: the rows (or the first section) below the top
// navigation bar, with remembered focus and scroll state shared between them.
@Composable
internal fun RowsBrowseLoadedContent(
    title: String,
    navRoute: String,
    sections: List<HomeSection>,
    onNavigate: (String) -> Unit,
    emptyMessage: String,
    rowIds: List<String> = emptyList(),
    focusedRow: Int = 0,
    onRowFocused: (Int) -> Unit = {}
) {
    // hasRows chooses the layout: a non-empty rowIds gives one row per id, otherwise the first
    // section is shown as a single card row.
    val hasRows = rowIds.isNotEmpty()
    // One requester per row, rebuilt only when the number of ids changes; replacing the ids with
    // the same count keeps the old requesters.
    val rowRequesters = remember(rowIds.size) { List(rowIds.size) { FocusRequester() } }
    val rowsState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val navRequester = remember { FocusRequester() }
    val contentRequester = remember { FocusRequester() }
    val sectionState = rememberLazyListState()
    var focusedCard by remember { mutableStateOf(0) }
    val primarySection = sections.firstOrNull()
    val filledItems = primarySection?.items?.size ?: 0
    // Clamps the remembered card to the first section's items, e.g. 5 items and focusedCard 7
    // gives 4. With no items the upper bound is raised to 0, because coerceIn(0, -1) would throw.
    val currentCard = focusedCard.coerceIn(0, (filledItems - 1).coerceAtLeast(0))
    // pendingFocus stays true after the first run, so later section updates never pull focus back
    // to the navigation bar.
    var pendingFocus by remember { mutableStateOf(false) }
    var navScrollEnabled by remember { mutableStateOf(true) }
    var lastRow by remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(sections) {
        if (!pendingFocus) {
            pendingFocus = true
            delay(50)
            navRequester.requestFocus()
        }
    }

    // Blocks upward scrolling of the content while scrolling under the nav bar is disabled.
    val navScrollLock = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // The guard applies only while navScrollEnabled is false and the delta has a
                // negative y; every other delta passes on with nothing consumed.
                return if (!navScrollEnabled && available.y < 0f) {
                    Offset(available.x, 0f)
                } else {
                    Offset.Zero
                }
            }
        }
    }

    // Any change in the first visible index or its offset turns navScrollEnabled back on. Keying
    // on rowsState runs this collector once for the life of the list state.
    LaunchedEffect(rowsState) {
        snapshotFlow { rowsState.firstVisibleItemIndex to rowsState.firstVisibleItemScrollOffset }
            .collectLatest {
                navScrollEnabled = true
            }
    }

    // Defers a scroll to lastRow, an item index in rowsState, until scrolling is enabled. Clearing
    // lastRow restarts the effect with a null target, which does nothing, so the scroll runs once.
    LaunchedEffect(lastRow, navScrollEnabled) {
        val target = lastRow
        if (target != null && navScrollEnabled) {
            rowsState.animateScrollToItem(target)
            lastRow = null
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        when {
            // The empty message shows only when both inputs are empty; ids without matching
            // sections still produce rows.
            sections.isEmpty() && !hasRows -> {
                Text(
                    text = emptyMessage,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = MangoDimens.screenPaddingHorizontal)
                )
            }
            else -> {
                // Supplies MangoMotion.disabledBringIntoViewSpec as the spec that focused children
                // use to bring themselves into view, so the column position comes from the
                // explicit animateScrollToItem calls below.
                CompositionLocalProvider(
                    LocalBringIntoViewSpec provides MangoMotion.disabledBringIntoViewSpec
                ) {
                    LazyColumn(
                        state = rowsState,
                        modifier = Modifier
                            .fillMaxSize()
                            .nestedScroll(navScrollLock),
                        userScrollEnabled = true,
                        contentPadding = PaddingValues(vertical = MangoDimens.contentTopPadding),
                        verticalArrangement = Arrangement.spacedBy(48.dp)
                    ) {
                        // In row mode the title is item 0 and row i sits at index i + 1.
                        if (hasRows) {
                            item {
                                Text(
                                    text = title,
                                    color = textPrimary,
                                    style = MaterialTheme.typography.headlineSmall,
                                    modifier = Modifier.padding(
                                        start = MangoDimens.screenPaddingHorizontal,
                                        bottom = MangoDimens.gridRowKeepFlat
                                    )
                                )
                            }
                            items(rowIds.size) { rowIndex ->
                                CompositionLocalProvider(
                                    LocalBringIntoViewSpec provides MangoMotion.disabledBringIntoViewSpec
                                ) {
                                    // A row takes the section whose title equals its id. Without a
                                    // match, a placeholder HomeSection with the id in its first
                                    // two fields and no items is used, so every id still gets a
                                    // row.
                                    ContentRow(
                                        section = sections.firstOrNull { it.title == rowIds[rowIndex] }
                                            ?: HomeSection(rowIds[rowIndex], rowIds[rowIndex], emptyList()),
                                        onItemClick = { navigateToContent(onNavigate, it) },
                                        onRowFocusChanged = { if (it) onRowFocused(rowIndex) },
                                        firstItemFocusRequester = rowRequesters[rowIndex],
                                        modifier = if (rowIndex == focusedRow) {
                                            Modifier.focusRequester(contentRequester)
                                        } else {
                                            Modifier
                                        }
                                    )
                                }
                            }
                        } else if (sections.isNotEmpty()) {
                            item {
                                // Single-row mode shows only the first section's items under the
                                // screen title; any further sections are not drawn.
                                ContentRow(
                                    section = HomeSection(title, title, sections.first().items),
                                    onItemClick = { navigateToContent(onNavigate, it) },
                                    targetItemIndex = currentCard,
                                    firstItemFocusRequester = contentRequester,
                                    listState = sectionState,
                                    onNavigateUpPastRow = {
                                        coroutineScope.launch {
                                            // Moving up from the row re-enables scrolling, brings
                                            // the column to its top and waits 120 ms before the
                                            // bar takes focus.
                                            navScrollEnabled = true
                                            rowsState.animateScrollToItem(0)
                                            delay(120)
                                            navRequester.requestFocus()
                                        }
                                    },
                                    onItemFocusChanged = { focusedCard = it }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Whether the bar is shown is derived from the rows list state.
        val topBarState = rememberNavBarVisible(rowsState)
        TopNavBar(
            hideScrim = true,
            modifier = Modifier.align(Alignment.TopCenter),
            selectedLabel = navRoute,
            selectedItemFocusRequester = navRequester,
            contentFocusRequester = when {
                // Gives the bar its way down: the focused row's first-item requester in row mode
                // (null if focusedRow is out of range), or contentRequester for the single card
                // row.
                hasRows -> rowRequesters.getOrNull(focusedRow)
                sections.isNotEmpty() -> contentRequester
                else -> null
            },
            onItemClick = { label ->
                routeForNavLabel(label)?.let { route ->
                    onNavigate(route)
                }
            },
            onNavigateDown = if (sections.isEmpty() && !hasRows) {
                null
            } else {
                {
                    coroutineScope.launch {
                        navScrollEnabled = true
                        if (hasRows) {
                            // Scrolls to item 0, the title, then focuses the first item of the row
                            // at focusedRow rather than row 0.
                            rowsState.animateScrollToItem(0)
                            val firstRowRequester = rowRequesters.getOrNull(focusedRow)
                            firstRowRequester?.requestFocus()
                        } else {
                            // Without rows the column holds the card row alone, at index 0.
                            rowsState.animateScrollToItem(0)
                            // The card row is scrolled to the remembered card before focus is
                            // requested, so focus returns to the card that was focused last.
                            sectionState.scrollToItem(currentCard)
                            contentRequester.requestFocus()
                        }
                    }
                }
            },
            navBarShown = topBarState
        )
    }
}

/**
 * Each of these helpers reads or writes the value of one MutableState; only readFocusedRow is
 * private.
 */
private fun readFocusedRow(state: MutableState<Int>): Int = state.value

internal fun setFocusedRow(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readPendingFocus(state: MutableState<Boolean>): Boolean = state.value

internal fun setPendingFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readNavScrollEnabled(state: MutableState<Boolean>): Boolean = state.value

internal fun setNavScrollEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLastRow(state: MutableState<Int?>): Int? = state.value

@Composable
fun StreamingScreen(
    onNavigate: (String) -> Unit,
    model: StreamingViewModel = viewModel(),
) {
    val providers by ProviderRegistry.providers.collectAsStateWithLifecycle()
    // Navigate home when the current service isn't offered by the loaded providers.
    LaunchedEffect(providers) {
        // An empty provider list skips the check, so no navigation happens until providers are
        // present. After that, a service that isn't among the streaming services sends the user to
        // the "home" route.
        if (providers.isNotEmpty()) {
            val services = ProviderRegistry.streamingServices(providers)
            if (model.service !in services) onNavigate("home")
        }
    }
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val moreComing by model.moreComing.collectAsStateWithLifecycle()
    val topTen by model.topTen.collectAsStateWithLifecycle()
    // The service name, or "Streaming" when the id is unknown, serves both as the screen title and
    // inside the empty message.
    val title = com.dallevan.app.data.provider.streamingServiceById(model.service)?.name ?: "Streaming"
    RowsBrowseContent(
        screenTitle = title,
        navLabel = "Home",
        uiState = uiState,
        onNavigate = onNavigate,
        onRetry = model::load,
        emptyMessage =
            "Your addons didn't return any $title titles right now.",
        layout = RowsBrowseLayout.GRID,
        onLoadMore = model::loadMore,
        headerContent = null,
        hasMore = moreComing,
        topTen = if (model.hasTopTen) topTen else null,
    )
}
@Composable
internal fun TypeBrowseScreen(
    title: String,
    onNavigate: (String) -> Unit,
    viewModel: TypeBrowseViewModel,
    emptyMessage: String = "Nothing to show here right now.",
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val selectedGenre by viewModel.selectedGenre.collectAsStateWithLifecycle()
    val genres by viewModel.genreOptions.collectAsStateWithLifecycle()
    // No genres means no header at all.
    val header: (@Composable (BrowseHeaderFocus) -> Unit)? =
        if (genres.isEmpty()) {
            null
        } else {
            @Composable { headerFocus ->
                com.dallevan.app.ui.components.DropdownPicker(
                    buttonLabel = selectedGenre ?: ALL_GENRES_LABEL,
                    options = listOf(ALL_GENRES_LABEL) + genres,
                    selectedIndex = selectedGenre?.let { genres.indexOf(it) + 1 } ?: 0,
                    onSelect = { index ->
                        viewModel.selectGenre(if (index == 0) null else genres[index - 1])
                    },
                    buttonRequester = headerFocus.requester,
                    upRequester = headerFocus.up,
                    downRequester = headerFocus.down,
                )
            }
        }
    RowsBrowseContent(
        screenTitle = title,
        navLabel = title,
        uiState = uiState,
        onNavigate = onNavigate,
        onRetry = viewModel::load,
        emptyMessage = selectedGenre?.let { emptyBrowseMessage(title, it) } ?: emptyMessage,
        layout = RowsBrowseLayout.GRID,
        onLoadMore = viewModel::loadMore,
        headerContent = header,
    )
}
