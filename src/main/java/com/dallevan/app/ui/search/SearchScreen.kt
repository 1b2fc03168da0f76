package com.dallevan.app.ui.search

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.data.model.Content
import com.dallevan.app.navigation.MangoRoutes
import com.dallevan.app.navigation.routeForNavLabel
import com.dallevan.app.ui.components.ContentCard
import com.dallevan.app.ui.components.FilterPill
import com.dallevan.app.ui.detail.PendingDetailCache
import com.dallevan.app.ui.home.TopNavBar
import com.dallevan.app.ui.home.rememberNavBarVisible
import com.dallevan.app.ui.theme.MangoBackground
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextTertiary
import kotlinx.coroutines.launch

/**
 * Search screen: a query field, the recent searches and the Movies / TV Shows
 * result grids, laid out under the floating top nav.
 */
@Composable
fun SearchScreen(
    onNavigate: (String) -> Unit,
    model: SearchViewModel = viewModel(),
) {
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val recents by model.recents.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }

    val focusNav = remember { FocusRequester() }
    val firstResultFocusRequester = remember { FocusRequester() }
    val searchFocusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    var resultsFocused by remember { mutableStateOf(false) }
    var focusedRowKey by remember { mutableStateOf<String?>(null) }
    var isEditing by remember { mutableStateOf(false) }

    // The soft keyboard only opens while the query is being edited.
    LaunchedEffect(isEditing) {
        if (isEditing) keyboard?.show()
    }
    // The screen opens with focus on the top nav.
    LaunchedEffect(Unit) {
        // Guarded because the nav's requester may not be attached yet on the first frame.
        runCatching { focusNav.requestFocus() }
    }
    // Keep the focused result row centred in the viewport.
    LaunchedEffect(focusedRowKey) {
        val key = focusedRowKey ?: return@LaunchedEffect
        // Only rows already laid out can be centred. If the focused row is not among the visible
        // items, no scroll happens.
        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key } ?: return@LaunchedEffect
        val layoutInfo = listState.layoutInfo
        val viewportSize =
            layoutInfo.viewportStartOffset + layoutInfo.beforeContentPadding + layoutInfo.viewportEndOffset
        // With no content padding this is the viewport height. Example: viewport 1000, row offset
        // 600, size 200 gives a scroll of 600 + 100 - 500 = 200, which puts the row's centre at
        // 500. A negative result scrolls up.
        listState.animateScrollBy(info.offset + info.size / 2f - viewportSize / 2f)
    }

    // Forgets the focused row and scrolls back to the top of the list.
    fun backToTop() {
        focusedRowKey = null
        // Clearing the key lets the centring effect run again when the same row regains focus,
        // because LaunchedEffect only restarts when its key changes.
        scope.launch { listState.animateScrollToItem(0) }
    }

    // Moves focus from the query field to the first result; false when there is nothing to show.
    fun goToResults(): Boolean {
        val results = uiState as? SearchUiState.Results ?: return false
        // With no matches the field keeps focus and the keyboard stays open.
        if (results.movies.isEmpty() && results.tvShows.isEmpty()) return false
        isEditing = false
        keyboard?.hide()
        scope.launch {
            // The first row's requester is attached only while that row is composed, so the list
            // scrolls to the top before focus is requested.
            listState.scrollToItem(0)
            // requestFocus throws when the requester is not attached to a node. A missed focus is
            // ignored rather than crashing.
            runCatching { firstResultFocusRequester.requestFocus() }
        }
        return true
    }

    fun navigateToContent(content: Content) {
        // Content without a provider id cannot be opened, so the click does nothing and the query
        // is not recorded.
        val providerId = content.providerId ?: return
        // The query is saved to recents only when a result is opened, not on each keystroke.
        model.rememberSearch(query)
        // The content is stashed before onNavigate is called, so the stash is always in place
        // before the route changes.
        PendingDetailCache.stash(content)
        onNavigate(MangoRoutes.detail(providerId, content.type, content.id))
    }

    Box(modifier = Modifier.fillMaxSize().background(MangoBackground)) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Posters shrink a little in portrait so a full row still fits.
            val posterScale = if (maxWidth > maxHeight) 1f else 0.8f
            val results = uiState as? SearchUiState.Results

            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Start the list clear of the floating header.
                item(key = "top_spacer") {
                    Spacer(Modifier.height(72.dp))
                }
                item(key = "search_field") {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { text ->
                            query = text
                            model.onQueryChange(text)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = MangoDimens.screenPaddingHorizontal, vertical = 12.dp)
                            .focusRequester(searchFocusRequester)
                            .focusProperties { up = focusNav }
                            .onFocusChanged { isEditing = it.isFocused },
                        placeholder = { Text("Enter title, actor, genre") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { resultsFocused = goToResults() }),
                    )
                }
                // Recent searches only while no results are shown.
                if (!resultsFocused && results == null && recents.isNotEmpty()) {
                    item(key = "recent_searches") {
                        // Focusing a chip clears the focused row and scrolls back to the top.
                        RecentSearches(
                            recents = recents,
                            onSearch = { term ->
                                query = term
                                model.onQueryChange(term)
                            },
                            onRemove = { term -> model.removeSearch(term) },
                            onClear = { model.clearRecents() },
                            onFocused = { backToTop() },
                            upFocusRequester = searchFocusRequester,
                        )
                    }
                }

                if (results != null) {
                    val onOpen: (Content) -> Unit = { content -> navigateToContent(content) }
                    val onRowFocused: (String) -> Unit = { key ->
                        focusedRowKey = key
                        resultsFocused = true
                    }
                    // UP on the first row returns to the query field.
                    val onUpFromFirstRow: () -> Unit = {
                        resultsFocused = false
                        backToTop()
                        runCatching { searchFocusRequester.requestFocus() }
                    }
                    // Movies come first, so when they exist their first row is the screen's first
                    // grid row.
                    if (results.movies.isNotEmpty()) {
                        resultGrid(
                            keyPrefix = "movies",
                            heading = "Movies",
                            items = results.movies,
                            posterScale = posterScale,
                            firstGridRowOfScreen = true,
                            firstResultFocusRequester = firstResultFocusRequester,
                            onRowFocused = onRowFocused,
                            onUpFromFirstRow = onUpFromFirstRow,
                            onOpen = onOpen,
                        )
                    }
                    if (results.tvShows.isNotEmpty()) {
                        // TV Shows take the first-result requester only when there are no movies.
                        resultGrid(
                            keyPrefix = "tv",
                            heading = "TV Shows",
                            items = results.tvShows,
                            posterScale = posterScale,
                            firstGridRowOfScreen = results.movies.isEmpty(),
                            firstResultFocusRequester = firstResultFocusRequester,
                            onRowFocused = onRowFocused,
                            onUpFromFirstRow = onUpFromFirstRow,
                            onOpen = onOpen,
                        )
                    }
                }
            }
        }
        // Floating nav over the scrolling body; hides while the list scrolls.
        val barVisible = rememberNavBarVisible(listState)
        // Keyed on onNavigate so TopNavBar gets a stable lambda across recompositions. Labels with
        // no route are ignored.
        val onNavSelect = remember(onNavigate) {
            { label: String ->
                val route = routeForNavLabel(label)
                if (route != null) onNavigate(route)
            }
        }
        TopNavBar(
            true,
            modifier = Modifier.align(Alignment.TopCenter),
            activeNavLabel = "Search",
            focusNav = focusNav,
            firstResultFocusRequester = firstResultFocusRequester,
            onNavSelect = onNavSelect,
            visible = barVisible,
        )
    }
}

/**
 * Renders a result block as a heading plus rows of seven posters, so each row
 * is composed lazily on its own.
 */
private fun LazyListScope.resultGrid(
    keyPrefix: String,
    heading: String,
    items: List<Content>,
    posterScale: Float,
    firstGridRowOfScreen: Boolean,
    firstResultFocusRequester: FocusRequester,
    onRowFocused: (String) -> Unit,
    onUpFromFirstRow: () -> Unit,
    onOpen: (Content) -> Unit,
) {
    item(key = "${keyPrefix}_heading") {
        Row(
            modifier = Modifier.padding(
                start = MangoDimens.screenPaddingHorizontal,
                top = 16.dp,
                end = MangoDimens.screenPaddingHorizontal,
                bottom = 6.dp,
            ),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = heading,
                style = MaterialTheme.typography.titleLarge,
                color = TextPrimary,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = if (items.size == 1) "1 result" else "${items.size} results",
                style = MaterialTheme.typography.bodyMedium,
                color = TextTertiary,
            )
        }
    }
    // Example: 16 items give rows of 7, 7 and 2. An empty list gives no rows, only the heading.
    val rows = items.chunked(7)
    itemsIndexed(
        items = rows,
        key = { index, _ -> "${keyPrefix}_row_$index" },
    ) { index, rowItems ->
        val rowKey = "${keyPrefix}_row_$index"
        // Only the first row of the screen carries the first-result requester and the UP handler.
        val isFirstRow = firstGridRowOfScreen && index == 0
        Row(
            modifier = Modifier
                .padding(
                    horizontal = MangoDimens.screenPaddingHorizontal,
                    vertical = MangoDimens.rowSpacing / 2,
                )
                .onFocusChanged(
                    remember(onRowFocused, rowKey) {
                        { focusState: FocusState ->
                            if (focusState.hasFocus) onRowFocused(rowKey)
                        }
                    },
                )
                .let { base ->
                    if (isFirstRow) {
                        // The preview pass sees the key before the cards do. Only UP key-down is
                        // intercepted; key-up and other keys pass through.
                        base.onPreviewKeyEvent(
                            remember(onUpFromFirstRow) {
                                { event: KeyEvent ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                                        onUpFromFirstRow()
                                        // Consuming the event stops the default focus search from
                                        // also moving focus upward.
                                        true
                                    } else {
                                        false
                                    }
                                }
                            },
                        )
                    } else {
                        base
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(MangoDimens.cardSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            rowItems.forEachIndexed { cardIndex, content ->
                ContentCard(
                    content = content,
                    onClick = remember(onOpen, content) { { onOpen(content) } },
                    focusRequester = if (isFirstRow && cardIndex == 0) firstResultFocusRequester else null,
                    posterScale = posterScale,
                )
            }
        }
    }
}

@Composable
private fun RecentSearches(
    recents: List<String>,
    onSearch: (String) -> Unit,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
    onFocused: () -> Unit,
    upFocusRequester: FocusRequester,
) {
    Column(modifier = Modifier.padding(bottom = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = MangoDimens.screenPaddingHorizontal),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Recent searches",
                style = MaterialTheme.typography.titleMedium,
                color = TextPrimary,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(16.dp))
            FilterPill(
                label = "Clear",
                selected = false,
                onClick = onClear,
                upFocusRequester = upFocusRequester,
            )
        }
        // Terms must be distinct because they are the item keys, and duplicate keys in a lazy list
        // throw.
        LazyRow(
            contentPadding = PaddingValues(
                horizontal = MangoDimens.screenPaddingHorizontal,
                vertical = 12.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keyed by the term so a focused chip stays put when the list changes.
            items(recents, key = { it }) { term ->
                RecentSearchChip(
                    term = term,
                    onSearch = { onSearch(term) },
                    onRemove = { onRemove(term) },
                    modifier = Modifier
                        .focusProperties { up = upFocusRequester }
                        .onFocusChanged { if (it.isFocused) onFocused() },
                )
            }
        }
        // Long-press is the only way to remove a single search.
        Text(
            text = "Hold OK on a search to remove it",
            style = MaterialTheme.typography.labelSmall,
            color = TextTertiary,
            modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal),
        )
    }
}
