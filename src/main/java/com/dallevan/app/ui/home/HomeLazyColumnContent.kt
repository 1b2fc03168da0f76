/*
 * Lays out the home screen's vertical list and wires focus restoration into it. HomeHeroContent
 * holds the hero-focus flag and runs three effects: one turns hero scrolling back on, one feeds
 * scroll positions to HeroRegionScrollCollector, and one runs restoreInitialFocus whenever the
 * state changes. It then builds a HomeLazyColumnContent and invokes it. That class renders the
 * hero item, one ContentRow per section keyed by section id, and a bottom spacer. For each row it
 * picks a focus requester, a target item index and a list state, then passes callbacks that write
 * the focused row, item, section and content back into MutableStates shared with the caller.
 */
package com.dallevan.app.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.RowStyle
import com.dallevan.app.ui.components.ContentRow
import com.dallevan.app.ui.theme.MangoDimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The main vertical list of the home screen: the hero banner, one
 * [ContentRow] per section and a bottom spacer.
 *
 * Focus restoration: the row at [restoreRowIndex] (while [isRestoring]) or
 * the row of [fallbackTarget] gets its focus requester, initial item index
 * and row list state handed in; every other row keeps its own state.
 */
internal class HomeLazyColumnContent(
    val heroScrollLock: NestedScrollConnection,
    val listState: LazyListState,
    val success: HomeUiState.Success,
    val onNavigate: (String) -> Unit,
    val navigateToContent: (Content) -> Unit,
    val openStreamingService: (Content) -> Unit,
    val onToggleMyList: (Content) -> Unit,
    val findTrailer: suspend (Content) -> String?,
    val coroutineScope: CoroutineScope,
    val savedIds: Set<String>,
    val onResume: (Content) -> Unit,
    val isRestoring: Boolean,
    val restoreRowIndex: Int?,
    val restoreItemIndex: Int?,
    val restoreRowListState: LazyListState,
    val fallbackRowListState: LazyListState,
    val lastFocusedSectionId: MutableState<String?>,
    val lastFocusedContentId: MutableState<String?>,
    val playFocusRequester: FocusRequester,
    val homeNavFocusRequester: FocusRequester,
    val heroRegionFocused: MutableState<Boolean>,
    val washTarget: MutableState<Color?>,
    val restoreFocusRequester: FocusRequester,
    val fallbackFocusRequester: FocusRequester,
    val fallbackTarget: MutableState<FocusRestoreTarget?>,
    val focusedRowIndex: MutableState<Int?>,
    val lastFocusedItemIndex: MutableState<Int>,
) {
    /**
     * Invoked with a trailing () from HomeHeroContent. Because it is composable, each row reads
     * fallbackTarget.value during composition, so changing the target recomposes the rows that
     * read it.
     */
    @Composable
    operator fun invoke() {
        // heroScrollLock is attached as a nested-scroll connection, so it sees the list's scroll
        // deltas before and after the list consumes them.
        LazyColumn(
            modifier = Modifier
                .nestedScroll(heroScrollLock)
                .fillMaxSize(),
            state = listState,
        ) {
            // ── Hero banner ─────────────────────────────────────────────────
            HomeHeroItem(
                success = success,
                playFocusRequester = playFocusRequester,
                onNavigate = onNavigate,
                onToggleMyList = onToggleMyList,
                findTrailer = findTrailer,
                homeNavFocusRequester = homeNavFocusRequester,
                coroutineScope = coroutineScope,
                listState = listState,
                savedIds = savedIds,
                heroRegionFocused = heroRegionFocused,
                washTarget = washTarget,
            )

            // ── Rows ────────────────────────────────────────────────────────
            itemsIndexed(
                items = success.sections,
                key = { _, section -> section.id },
            ) { sectionIndex, section ->
                val onItemClick: (Content) -> Unit = when (section.style) {
                    // onResume is already a stable parameter, so it is used as is rather than
                    // wrapped in remember.
                    RowStyle.CONTINUE_WATCHING -> onResume
                    // Keyed on onNavigate, so the click lambda keeps its identity across
                    // recompositions. A service tile opens its streaming service page.
                    RowStyle.STREAMING_SERVICES -> remember(onNavigate) {
                        { content: Content -> openStreamingService(content) }
                    }
                    else -> remember(onNavigate) {
                        { content: Content -> navigateToContent(content) }
                    }
                }
                // The restore target takes precedence over fallbackTarget. For example, with
                // isRestoring true, restoreRowIndex 2 and fallbackTarget.rowIndex 2, row 2 gets
                // restoreFocusRequester. A row matching neither gets null, so ContentRow receives
                // no requester.
                val initialFocusRequester = if (isRestoring && restoreRowIndex != null && sectionIndex == restoreRowIndex) {
                    restoreFocusRequester
                } else if (fallbackTarget.value != null && fallbackTarget.value!!.rowIndex == sectionIndex) {
                    fallbackFocusRequester
                } else null
                // This uses the same precedence as the requester, so the index and the requester
                // always come from the same source. For example, with restoreRowIndex 3 and
                // restoreItemIndex null, row 3 targets item 0.
                val restoreItemIndexForRow = if (isRestoring && restoreRowIndex != null && sectionIndex == restoreRowIndex) {
                    restoreItemIndex ?: 0
                } else if (fallbackTarget.value != null && fallbackTarget.value!!.rowIndex == sectionIndex) {
                    // A non-target row, or a target with no item index, falls back to item 0.
                    fallbackTarget.value?.itemIndex ?: 0
                } else 0
                // Only the target row gets a list state from outside. Every row keeps its own
                // remembered scroll position, starting at the restored card, for when it is no
                // longer the target.
                val ownRowListState = rememberLazyListState(restoreItemIndexForRow)
                // Chosen in the same order as the requester and index. This keeps the state that
                // ContentRow scrolls consistent with the card it is asked to focus.
                val rowListState = if (isRestoring && restoreRowIndex != null && sectionIndex == restoreRowIndex) {
                    restoreRowListState
                } else if (fallbackTarget.value != null && fallbackTarget.value!!.rowIndex == sectionIndex) {
                    fallbackRowListState
                } else ownRowListState
                // Only the first row can move focus back up to the hero.
                val scrollToHero: (() -> Unit)? = if (sectionIndex == 0) {
                    // Keyed on coroutineScope and listState, so ContentRow receives the same
                    // lambda instance until one of them changes.
                    remember<() -> Unit>(coroutineScope, listState) {
                        {
                            // The launch returns at once, so the caller's key handling never waits
                            // on the animation.
                            coroutineScope.launch {
                                // animateScrollToItem suspends until the animation ends, so the
                                // flag and the focus request below run only after the hero is back
                                // at the top.
                                listState.animateScrollToItem(0)
                                // Setting this flag restarts HomeHeroContent's effect, which
                                // re-enables hero scrolling.
                                heroRegionFocused.value = true
                                playFocusRequester.requestFocus()
                            }
                        }
                    }
                } else null
                // Only focus gain writes. Losing focus leaves focusedRowIndex pointing at the last
                // row that had focus, which is what restoration later reads.
                val focusedRowIndexSetter = remember(sectionIndex) {
                    { focused: Boolean ->
                        if (focused) {
                            focusedRowIndex.value = sectionIndex
                        }
                    }
                }
                // Keyed on section, so a new section object rebuilds the lambda with its current
                // items. getOrNull stores a null content id when itemIndex is out of range, for
                // example index 7 in a five-item row.
                val rowFocusRecorder = remember(lastFocusedSectionId, section, lastFocusedContentId) {
                    { itemIndex: Int ->
                        lastFocusedItemIndex.value = itemIndex
                        // The section id, content id and item index are written together on every
                        // item focus, so the three always describe the same card.
                        lastFocusedSectionId.value = section.id
                        lastFocusedContentId.value = section.items.getOrNull(itemIndex)?.id
                    }
                }
                // Non-target rows still receive targetItemIndex 0, together with their own
                // remembered list state.
                ContentRow(
                    section = section,
                    onItemClick = onItemClick,
                    modifier = Modifier.padding(bottom = MangoDimens.rowSpacing),
                    onNavigateUpPastRow = scrollToHero,
                    onRowFocusChanged = focusedRowIndexSetter,
                    firstItemFocusRequester = initialFocusRequester,
                    targetItemIndex = restoreItemIndexForRow,
                    onItemFocusChanged = rowFocusRecorder,
                    listState = rowListState,
                )
            }

            // This gives 48dp of empty space after the last row, under a fixed key that stays
            // distinct from the section-id keys.
            item(key = "bottom_spacer") {
                Spacer(
                    modifier = Modifier.padding(bottom = 48.dp),
                )
            }
        }
    }
}

/**
 * Home's list as HomeScreen lays it out: [HomeLazyColumnContent] given the screen's focus,
 * restore and wash states. The hero region holds the list at the top while it has focus, and
 * turns hero scrolling back on; focus starts on the top nav unless a card is restored.
 */
@Composable
internal fun HomeHeroContent(
    state: HomeUiState.Success,
    listState: LazyListState,
    restoreRowListState: LazyListState,
    rowListState: LazyListState,
    heroScrollLock: NestedScrollConnection,
    heroScrollEnabled: MutableState<Boolean>,
    savedIds: Set<String>,
    hasRestoredFocus: Boolean,
    restoreRow: Int?,
    restoreIndex: Int?,
    focusedSectionId: MutableState<String?>,
    focusedItemId: MutableState<String?>,
    focusedRowIndex: MutableState<Int?>,
    focusedItemIndex: MutableState<Int>,
    pendingRestore: MutableState<FocusRestoreTarget?>,
    washSource: MutableState<Color?>,
    contentFocusRequester: FocusRequester,
    topNavFocusRequester: FocusRequester,
    restoreFocusRequester: FocusRequester,
    rowFocusRequester: FocusRequester,
    navigateToContent: (Content) -> Unit,
    openStreamingService: (Content) -> Unit,
    onNavigate: (String) -> Unit,
    onResume: (Content) -> Unit,
    onToggleMyList: (Content) -> Unit,
    findTrailer: suspend (Content) -> String?,
    scope: CoroutineScope,
) {
    // Shared with the list (written when scrolling back to the hero) and with
    // HeroRegionScrollCollector. It starts false.
    val heroRegionFocused = remember { mutableStateOf(false) }
    // Remembered here and passed into restoreInitialFocus, so its value survives recompositions
    // and each new Success state.
    val hasRequestedInitialFocus = remember { mutableStateOf(false) }
    // The effect restarts on every change of the flag, but here it only ever sets
    // heroScrollEnabled to true.
    LaunchedEffect(heroRegionFocused.value) {
        if (heroRegionFocused.value) heroScrollEnabled.value = true
    }
    // snapshotFlow emits a new index–offset pair whenever either value changes during scrolling.
    // Keying on listState restarts collection if a different state object is passed in.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect(HeroRegionScrollCollector(listState, heroRegionFocused))
    }
    // This restarts for each new Success state. A FocusRestoreTarget is built only when both
    // values are present. For example, restoreRow 2 with restoreIndex null gives a null target,
    // while restoreRowIndex 2 is still passed.
    LaunchedEffect(state) {
        restoreInitialFocus(
            restoreSectionId = focusedSectionId.value,
            restoreTarget = if (restoreRow != null && restoreIndex != null) FocusRestoreTarget(restoreRow, restoreIndex) else null,
            state = state,
            restoreRowIndex = restoreRow,
            restoreItemIndex = restoreIndex,
            listState = listState,
            restoreRowListState = restoreRowListState,
            hasRequestedInitialFocus = hasRequestedInitialFocus,
            restoreFocusRequester = restoreFocusRequester,
            homeNavFocusRequester = topNavFocusRequester,
        )
    }
    // Parameters are renamed on the way in: hasRestoredFocus becomes isRestoring, rowListState
    // becomes fallbackRowListState, pendingRestore becomes fallbackTarget, and washSource becomes
    // washTarget. The trailing () runs the composable invoke.
    HomeLazyColumnContent(
        heroScrollLock = heroScrollLock,
        listState = listState,
        success = state,
        onNavigate = onNavigate,
        navigateToContent = navigateToContent,
        openStreamingService = openStreamingService,
        onToggleMyList = onToggleMyList,
        findTrailer = findTrailer,
        coroutineScope = scope,
        savedIds = savedIds,
        onResume = onResume,
        isRestoring = hasRestoredFocus,
        restoreRowIndex = restoreRow,
        restoreItemIndex = restoreIndex,
        restoreRowListState = restoreRowListState,
        fallbackRowListState = rowListState,
        lastFocusedSectionId = focusedSectionId,
        lastFocusedContentId = focusedItemId,
        playFocusRequester = contentFocusRequester,
        homeNavFocusRequester = topNavFocusRequester,
        heroRegionFocused = heroRegionFocused,
        washTarget = washSource,
        restoreFocusRequester = restoreFocusRequester,
        fallbackFocusRequester = rowFocusRequester,
        fallbackTarget = pendingRestore,
        focusedRowIndex = focusedRowIndex,
        lastFocusedItemIndex = focusedItemIndex,
    )()
}
