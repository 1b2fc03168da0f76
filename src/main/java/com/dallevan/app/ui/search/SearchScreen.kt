/*
 * Builds a search screen driven by focus and D-pad keys. SearchScreen owns the query text, the
 * editing flag, the field-focus flag and the focused-row key as MutableState holders, and passes
 * those same holders down to SearchScreenContent and the item helpers, so every part reads and
 * writes one shared copy. The view model's search state and recent terms are collected once at the
 * top and handed down as State. Focus moves down from the top nav to the first result or to the
 * query field, and back up from the first result row to the field. Results render as a heading
 * plus lazily composed rows of seven posters.
 */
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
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
import kotlinx.coroutines.CoroutineScope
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
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // body reads the last value delivered while the screen was active.
    val uiState = model.uiState.collectAsStateWithLifecycle()
    val recents = model.recents.collectAsStateWithLifecycle()
    // The query is held here with remember, so it survives recomposition but starts empty each
    // time the screen enters composition again.
    val query = remember { mutableStateOf("") }

    // Three requesters: focusNav targets the selected nav item, firstResultFocusRequester the
    // first card of the first grid row, and searchFocusRequester the query field.
    val focusNav = remember { FocusRequester() }
    val firstResultFocusRequester = remember { FocusRequester() }
    val searchFocusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    val fieldFocused = remember { mutableStateOf(false) }
    val focusedRowKey = remember { mutableStateOf<String?>(null) }
    // isEditing is the only trigger for showing the keyboard; goToResults sets it back to false
    // when focus moves into the results.
    val isEditing = remember { mutableStateOf(false) }

    // The soft keyboard only opens while the query is being edited.
    LaunchedEffect(isEditing.value) {
        // This effect only ever shows the keyboard, and goToResults hides it. When no keyboard
        // controller is provided, keyboard is null and nothing happens.
        if (isEditing.value) keyboard?.show()
    }
    // The screen opens with focus on the top nav.
    LaunchedEffect(Unit) {
        // requestFocus throws when its requester is not attached to any node yet. runCatching
        // turns that case into a silent no-op instead of a crash on first frame.
        runCatching { focusNav.requestFocus() }
    }
    // Keep the focused result row centred in the viewport.
    LaunchedEffect(focusedRowKey.value) {
        // The effect restarts on each key change. A null key, which backToTop sets, or a row that
        // is not currently laid out leaves the scroll position alone.
        val key = focusedRowKey.value ?: return@LaunchedEffect
        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key } ?: return@LaunchedEffect
        val layoutInfo = listState.layoutInfo
        val viewportSize =
            layoutInfo.viewportStartOffset + layoutInfo.beforeContentPadding + layoutInfo.viewportEndOffset
        // Scrolls by the row's centre minus half of viewportSize. Example: offset 400, size 200,
        // viewportSize 1080 gives 400 + 100 - 540 = -40, so the list moves back by 40 px.
        listState.animateScrollBy(info.offset + info.size / 2f - viewportSize / 2f)
    }

    Box(modifier = Modifier.fillMaxSize().background(MangoBackground)) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            SearchConstraintsContent(
                listState = listState,
                viewModel = model,
                keyboardController = keyboard,
                scope = scope,
                uiState = uiState,
                recents = recents,
                onNavigate = onNavigate,
                firstResultFocusRequester = firstResultFocusRequester,
                fieldFocused = fieldFocused,
                fieldFocusRequester = searchFocusRequester,
                navFocusRequester = focusNav,
                query = query,
                isEditing = isEditing,
                focusedRowKey = focusedRowKey,
            )(this)
        }
        // Floating nav over the scrolling body; hides while the list scrolls.
        val barVisible = rememberNavBarVisible(listState)
        // Results with both lists empty count as having no results, which is the same check
        // goToResults makes before moving focus.
        val hasResults = (uiState.value as? SearchUiState.Results)?.let { it.movies.isNotEmpty() || it.tvShows.isNotEmpty() } == true
        // Keyed on onNavigate, so TopNavBar receives the same lambda instance until the callback
        // changes. Labels for which routeForNavLabel returns null are ignored.
        val onNavSelect = remember(onNavigate) {
            { label: String ->
                val route = routeForNavLabel(label)
                if (route != null) onNavigate(route)
            }
        }
        TopNavBar(
            true,
            modifier = Modifier.align(Alignment.TopCenter),
            selectedLabel = "Search",
            selectedItemFocusRequester = focusNav,
            // The first result's requester is attached only while results show; without them Down
            // goes to the query field.
            contentFocusRequester = if (hasResults) firstResultFocusRequester else searchFocusRequester,
            onItemClick = onNavSelect,
            navBarShown = barVisible,
        )
    }
}

/**
 * The scrolling body: the query field, the recent searches with the helper text, and below them
 * the search state: the Movies / TV Shows result grids, the no-results and the error message.
 */
@Composable
internal fun SearchScreenContent(
    listState: LazyListState,
    viewModel: SearchViewModel,
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    uiState: State<SearchUiState>,
    recents: State<List<String>>,
    posterScaleFactor: Float,
    onNavigate: (String) -> Unit,
    firstResultFocusRequester: FocusRequester,
    fieldFocused: MutableState<Boolean>,
    fieldFocusRequester: FocusRequester,
    navFocusRequester: FocusRequester,
    query: MutableState<String>,
    isEditing: MutableState<Boolean>,
    focusedRowKey: MutableState<String?>,
) {
    // resultsFocused is local to this composable. onRowFocused sets it when a result row gains
    // focus, and the UP handler on the first row clears it.
    var resultsFocused by remember { mutableStateOf(false) }
    val state = uiState.value
    val results = state as? SearchUiState.Results

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
    ) {
        // Start the list clear of the floating header.
        item(key = "top_spacer") {
            // The 72 dp spacer keeps the first real item below the floating top nav when the list
            // is scrolled to the top.
            Spacer(Modifier.height(72.dp))
        }
        item(key = "search_field") {
            val field = SearchFieldItem(
                fieldFocused, viewModel, keyboardController, fieldFocusRequester, scope, listState, uiState,
                navFocusRequester, query, isEditing, focusedRowKey, firstResultFocusRequester,
            )
            with(field) { invoke() }
        }
        // Recent searches and the helper text only while no results are shown.
        if (!resultsFocused && results == null) {
            item(key = "recent_searches") {
                SearchHeaderItem(viewModel, scope, listState, fieldFocusRequester, recents, query, focusedRowKey)
            }
        }
        // Results fall into else because their grids are added after this block. Each of the three
        // messages gets its own key, so switching between states swaps the item rather than
        // reusing it.
        when (state) {
            is SearchUiState.Searching -> item(key = "searching") {
                Text(
                    text = "Searching…",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextTertiary,
                    modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal),
                )
            }
            is SearchUiState.NoResults -> item(key = "no_results") { SearchNoResultsItem(state) }
            is SearchUiState.Error -> item(key = "error") { SearchErrorItem(state) }
            else -> Unit
        }

        if (results != null) {
            // Both grids share one open action and one focus callback, so a card's behaviour does
            // not depend on whether it is a movie or a TV show.
            val onOpen: (Content) -> Unit = SearchResultNavigation(viewModel, onNavigate, query)
            // Writing the key starts the centring effect in SearchScreen, which scrolls the newly
            // focused row toward the middle of the viewport.
            val onRowFocused: (String) -> Unit = { key ->
                focusedRowKey.value = key
                resultsFocused = true
            }
            // UP on the first row returns to the query field.
            val onUpFromFirstRow: () -> Unit = {
                resultsFocused = false
                backToTop(scope, focusedRowKey, listState)
                runCatching { fieldFocusRequester.requestFocus() }
            }
            if (results.movies.isNotEmpty()) {
                // When movies exist they always take the first-row role, so the first movie card
                // is the one attached to firstResultFocusRequester.
                resultGrid(
                    keyPrefix = "movies",
                    heading = "Movies",
                    items = results.movies,
                    posterScale = posterScaleFactor,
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
                    posterScale = posterScaleFactor,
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

// Forgets the focused row and scrolls back to the top of the list.
internal fun backToTop(scope: CoroutineScope, focusedRowKey: MutableState<String?>, listState: LazyListState) {
    // Clearing the key first restarts the centring effect with null, which returns at once, so no
    // centring animation keeps running against the scroll to item 0.
    focusedRowKey.value = null
    scope.launch { listState.animateScrollToItem(0) }
}

// Moves focus from the query field to the first result; false when there is nothing to show.
internal fun goToResults(
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    uiState: State<SearchUiState>,
    isEditing: MutableState<Boolean>,
    listState: LazyListState,
    firstResultFocusRequester: FocusRequester,
): Boolean {
    // Returns false for any state other than Results, and for Results whose movie and TV lists are
    // both empty; in those cases nothing changes.
    val results = uiState.value as? SearchUiState.Results ?: return false
    if (results.movies.isEmpty() && results.tvShows.isEmpty()) return false
    // Editing ends before focus leaves the field, so the keyboard effect does not open the
    // keyboard again while the results take focus.
    isEditing.value = false
    keyboardController?.hide()
    scope.launch {
        // The jump to the top runs before the focus request so the head of the list, where the
        // first grid row sits, is back in layout. If the requester is still not attached,
        // runCatching drops the failure.
        listState.scrollToItem(0)
        runCatching { firstResultFocusRequester.requestFocus() }
    }
    return true
}

internal fun searchScreenNavigateToContent(
    viewModel: SearchViewModel,
    onNavigate: (String) -> Unit,
    query: MutableState<String>,
    content: Content,
) {
    // Content without a providerId is ignored entirely: the query is not recorded and no
    // navigation happens.
    val providerId = content.providerId ?: return
    // The order is fixed: the query is saved as a recent search, then the content is stashed, and
    // only then is the detail route pushed.
    viewModel.rememberSearch(query.value)
    PendingDetailCache.stash(content)
    onNavigate(MangoRoutes.detail(providerId, content.type, content.id))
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
    // Seven posters per row: 16 items give rows of 7, 7 and 2, keyed "movies_row_0" to
    // "movies_row_2". Keys are based on the row index, so the same key can hold different items
    // after a new search.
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
                    remember(onRowFocused, rowKey) { ResultRowFocusListener(onRowFocused, rowKey) },
                )
                .let { base ->
                    if (isFirstRow) {
                        // The preview pass sees the key before the cards do, so UP never reaches
                        // the default focus search.
                        base.onPreviewKeyEvent(remember(onUpFromFirstRow) { ResultGridUpKeyHandler(onUpFromFirstRow) })
                    } else {
                        // All rows after the first, and every TV Shows row when movies exist, keep
                        // the default key handling, so UP there moves to the row above.
                        base
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(MangoDimens.cardSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            // Only card 0 of the first row is given the requester, so exactly one card is attached
            // to firstResultFocusRequester at a time.
            rowItems.forEachIndexed { cardIndex, content ->
                ContentCard(
                    content = content,
                    onClick = remember(onOpen, content) { ResultItemOpenAction(onOpen, content) },
                    requester = if (isFirstRow && cardIndex == 0) firstResultFocusRequester else null,
                    scale = posterScale,
                )
            }
        }
    }
}

/**
 * Lays out a heading with a Clear pill, a horizontal row of chips (one per recent term) and a hint
 * line. upFocusRequester is both the pill's up target and each chip's up target, so UP from
 * anywhere in this section goes to the same place.
 */
@Composable
internal fun RecentSearches(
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
            // Clear takes no argument. Clearing is left entirely to the caller's onClear, and the
            // pill never shows as selected.
            FilterPill(
                text = "Clear",
                selected = false,
                onClick = onClear,
                upFocusRequester = upFocusRequester,
            )
        }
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

/**
 * Holds the query field's placeholder as a compile-time constant shared outside this file's
 * composables.
 */
internal object Strings {
    const val SearchPlaceholder = "Enter title, actor, genre"
}
