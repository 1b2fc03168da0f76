/*
 * Shows Home as a loading skeleton, an error with retry, an empty state or populated content,
 * depending on the view model's state. When populated, it can return focus to the card saved in
 * rememberSaveable the last time Home was left. It keeps the hero from scrolling until the user
 * reaches the top or scrolls past the first item, and paints a fading coloured wash behind the
 * hero. The focus ids, pending restore, focused indices and wash source are created here and
 * handed to HomeHeroContent with the list states and focus requesters, and effects here react to
 * changes in them.
 */
package com.dallevan.app.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.data.model.Content
import com.dallevan.app.navigation.MangoRoutes
import com.dallevan.app.navigation.routeForNavLabel
import com.dallevan.app.ui.components.FullScreenErrorState
import com.dallevan.app.ui.components.HomeEmptyState
import com.dallevan.app.ui.components.HomeLoadingSkeleton
import com.dallevan.app.ui.components.LocalCardActionsMenu
import com.dallevan.app.ui.components.limitVerticalKeyRepeat
import com.dallevan.app.ui.detail.PendingDetailCache
import com.dallevan.app.ui.theme.MangoBackground
import com.dallevan.app.ui.theme.MangoMotion
import kotlinx.coroutines.launch
import kotlin.math.exp

@Composable
fun HomeScreen(
    onNavigate: (String) -> Unit,
    onResume: (Content) -> Unit,
    modifier: Modifier = Modifier,
    model: HomeViewModel = viewModel()
) {
    // Reading .value directly recomposes the screen on every new state; collection pauses while
    // the lifecycle is below STARTED.
    val state = model.uiState.collectAsStateWithLifecycle().value

    Box(modifier = modifier.fillMaxSize().background(MangoBackground)) {
        when (state) {
            is HomeUiState.Loading -> HomeLoadingSkeleton()
            is HomeUiState.Error -> FullScreenErrorState(state.message, model::load)
            is HomeUiState.Empty -> HomeEmptyScreen(onNavigate)
            is HomeUiState.Success -> {
                // Saved ids are collected only inside the Success branch, so the flow is observed
                // only while content is on screen.
                val saved = model.savedIds.collectAsStateWithLifecycle().value
                HomeContent(
                    state = state,
                    onNavigate = onNavigate,
                    onResume = onResume,
                    savedIds = saved,
                    onToggleMyList = model::toggleMyList,
                    findTrailer = model::findTrailer
                )
            }
        }
    }
}

@Composable
private fun HomeEmptyScreen(onNavigate: (String) -> Unit) {
    // The nav bar's selected item and the empty state share this requester, so both refer to the
    // same focus target.
    val firstFocusRequester = remember { FocusRequester() }
    val emptyActionFocusRequester = remember { FocusRequester() }

    // Focus starts on the empty action, not the nav bar.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not attached yet, so a failure is swallowed and
        // focus stays where Compose puts it.
        runCatching { emptyActionFocusRequester.requestFocus() }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Empty state uses the same top nav as the populated Home screen.
        TopNavBar(
            hideScrim = false,
            selectedIndex = 0,
            selectedItemFocusRequester = firstFocusRequester,
            contentFocusRequester = emptyActionFocusRequester,
            onItemClick = { it.routeForNavLabel()?.let(onNavigate) }
        )
        // weight(1f) gives the empty state all the height left below the nav bar.
        HomeEmptyState(
            onOpenSettings = { onNavigate("settings") },
            emptyActionFocusRequester = emptyActionFocusRequester,
            firstFocusRequester = firstFocusRequester,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun HomeContent(
    state: HomeUiState.Success,
    onNavigate: (String) -> Unit,
    onResume: (Content) -> Unit,
    savedIds: Set<String>,
    onToggleMyList: (Content) -> Unit,
    findTrailer: suspend (Content) -> String?,
    modifier: Modifier = Modifier
) {
    // Outer vertical list of hero and rows; restoreRowListState and rowListState scroll the
    // horizontal row used by the two restore paths.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val contentFocusRequester = remember { FocusRequester() }
    val topNavFocusRequester = remember { FocusRequester() }
    // Stops the restore effect from running again when a new Success state arrives after focus was
    // already restored.
    val restoredFocusForContent = remember { mutableStateOf(false) }
    // Saved across navigation so focus can return to the last focused card.
    val focusedSectionId = rememberSaveable { mutableStateOf<String?>(null) }
    val focusedItemId = rememberSaveable { mutableStateOf<String?>(null) }
    // The ids as they were when Home was entered; later focus changes don't move the restore target.
    val initialSectionId = remember { focusedSectionId.value }
    val initialItemId = remember { focusedItemId.value }
    // Recomputed on each recomposition from the current sections, but always with the ids captured
    // on entry; hasRestoredFocus is true only when a target is found.
    val restoreTarget = findFocusRestoreTarget(state.sections, initialSectionId, initialItemId)
    val restoreRow = restoreTarget?.rowIndex
    val restoreIndex = restoreTarget?.itemIndex
    val hasRestoredFocus = restoreTarget != null
    val restoreFocusRequester = remember { FocusRequester() }
    val restoreRowListState = rememberLazyListState()
    val focusedItemIndex = remember { mutableStateOf(0) }
    val pendingRestore = remember { mutableStateOf<FocusRestoreTarget?>(null) }
    val rowFocusRequester = remember { FocusRequester() }
    val rowListState = rememberLazyListState()
    val cardMenuState = LocalCardActionsMenu.current
    val latestSections = rememberUpdatedState(state.sections)
    // The callback is installed while this screen is composed and cleared on dispose, so the menu
    // never calls into a Home that has left composition.
    DisposableEffect(cardMenuState) {
        // When the card menu closes, focus goes back to the last focused card of the last focused row.
        cardMenuState.fallbackFocus = {
            val sections = latestSections.value
            val sectionIndex = sections.indexOfFirst { it.id == focusedSectionId.value }
            val section = sections.getOrNull(sectionIndex)
            val itemCount = section?.items?.size ?: 0
            if (sectionIndex >= 0 && itemCount > 0) {
                // The saved index is clamped to the row's size, e.g. index 12 in a row of 5 items
                // becomes 4; the itemCount > 0 check matters because coerceIn(0, -1) would throw.
                pendingRestore.value = FocusRestoreTarget(
                    rowIndex = sectionIndex,
                    itemIndex = focusedItemIndex.value.coerceIn(0, itemCount - 1)
                )
            }
        }
        onDispose {
            cardMenuState.fallbackFocus = null
        }
    }

    // Order matters: the outer list scrolls first so the row is composed, then the row scrolls to
    // the card, then focus is requested.
    LaunchedEffect(pendingRestore.value) {
        pendingRestore.value?.let { target ->
            listState.scrollToItem(target.rowIndex)
            rowListState.scrollToItem(target.itemIndex)
            runCatching { rowFocusRequester.requestFocus() }
        }
    }

    // Hero scrolling stays off after returning to a restored card until the user goes back to the top.
    val heroScrollEnabled = remember { mutableStateOf(!hasRestoredFocus) }
    // Once hero scrolling is on again the saved ids are cleared, so the next entry to Home does
    // not restore a stale card.
    LaunchedEffect(heroScrollEnabled.value) {
        if (heroScrollEnabled.value) {
            focusedSectionId.value = null
            focusedItemId.value = null
        }
    }

    val focusedRowIndex = remember { mutableStateOf<Int?>(null) }

    // Keyed on state so it runs again when the sections change; it acts only while a target exists
    // and has not been used.
    LaunchedEffect(state) {
        if (restoreTarget == null || restoreRow == null || restoreIndex == null) return@LaunchedEffect
        if (restoredFocusForContent.value) return@LaunchedEffect
        listState.scrollToItem(restoreRow)
        restoreRowListState.scrollToItem(restoreIndex)
        runCatching { restoreFocusRequester.requestFocus() }
        restoredFocusForContent.value = true
    }

    // onPreScroll returns what it consumes: returning all of available while disabled leaves
    // nothing for the list, so it cannot scroll.
    val heroScrollLock = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
                if (heroScrollEnabled.value) Offset.Zero else available
        }
    }

    // In this file hero scrolling is only ever switched on, never off; scrolling past the first
    // item is enough.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }.collect { index ->
            if (index > 0) heroScrollEnabled.value = true
        }
    }

    // While hero scrolling is enabled, a newly focused row is animated to the top of the list;
    // while locked it stays where the restore placed it.
    LaunchedEffect(focusedRowIndex.value, heroScrollEnabled.value) {
        val row = focusedRowIndex.value ?: return@LaunchedEffect
        if (heroScrollEnabled.value) listState.animateScrollToItem(row)
    }

    // Null means no wash; a colour here fades the wash in in that colour.
    val washSource = remember { mutableStateOf<Color?>(null) }
    val washRaw = remember { mutableStateOf(Color.Transparent) }

    LaunchedEffect(washSource.value) {
        // The last colour is kept when the source clears so the wash fades out in that colour.
        washSource.value?.let { source ->
            washRaw.value = source
        }
    }

    val heroWashColor by animateColorAsState(
        targetValue = washRaw.value,
        animationSpec = tween(900),
        label = "heroWashColor"
    )
    // The wash fades to 0.3 alpha while a source is set and back to 0 over the same 900 ms as the
    // colour.
    val heroWashAlpha by animateFloatAsState(
        targetValue = if (washSource.value != null) 0.3f else 0f,
        animationSpec = tween(900),
        label = "heroWashAlpha"
    )

    // Used when the user moves down from the nav bar: hero scrolling is unlocked, the list jumps
    // to its top, and focus moves into the content.
    fun revealNavAndScroll() {
        heroScrollEnabled.value = true
        scope.launch {
            listState.scrollToItem(0)
            runCatching { contentFocusRequester.requestFocus() }
        }
    }

    // Screen height in pixels, e.g. 540 dp at density 2 gives 1080 px; the wash geometry is sized
    // from it rather than from the canvas.
    val screenHeightPx = with(LocalDensity.current) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    Box(
        modifier = modifier
            .fillMaxSize()
            // Caps how fast held UP/DOWN keys repeat.
            .limitVerticalKeyRepeat()
    ) {
        // Bring-into-view scrolling is turned off, so focus changes do not scroll the list by
        // themselves; the effects above decide every scroll.
        CompositionLocalProvider(LocalBringIntoViewSpec provides MangoMotion.disabledBringIntoViewSpec) {
            // A full-size layer under the hero content that draws only the wash.
            Box(
                Modifier
                    .fillMaxSize()
                    .drawBehind { drawHeroWash(heroWashColor, heroWashAlpha, screenHeightPx) }
            )
            HomeHeroContent(
                state = state,
                listState = listState,
                restoreRowListState = restoreRowListState,
                rowListState = rowListState,
                heroScrollLock = heroScrollLock,
                heroScrollEnabled = heroScrollEnabled,
                savedIds = savedIds,
                hasRestoredFocus = hasRestoredFocus,
                restoreRow = restoreRow,
                restoreIndex = restoreIndex,
                focusedSectionId = focusedSectionId,
                focusedItemId = focusedItemId,
                focusedRowIndex = focusedRowIndex,
                focusedItemIndex = focusedItemIndex,
                pendingRestore = pendingRestore,
                washSource = washSource,
                contentFocusRequester = contentFocusRequester,
                topNavFocusRequester = topNavFocusRequester,
                restoreFocusRequester = restoreFocusRequester,
                rowFocusRequester = rowFocusRequester,
                navigateToContent = onNavigate::navigateToContent,
                openStreamingService = onNavigate::openStreamingService,
                onNavigate = onNavigate,
                onResume = onResume,
                onToggleMyList = onToggleMyList,
                findTrailer = findTrailer,
                scope = scope
            )
        }

        // Top nav overlays the content and hides as the list scrolls.
        val navBarVisible = rememberNavBarVisible(listState)
        TopNavBar(
            hideScrim = true,
            modifier = Modifier.align(Alignment.TopCenter),
            selectedIndex = 0,
            selectedItemFocusRequester = topNavFocusRequester,
            contentFocusRequester = contentFocusRequester,
            onItemClick = { it.routeForNavLabel()?.let(onNavigate) },
            onNavigateDown = ::revealNavAndScroll,
            navBarShown = navBarVisible
        )
    }
}

/** Opens [content]'s detail screen through this navigator. */
internal fun ((String) -> Unit).navigateToContent(content: Content) {
    // Content without a provider id has no detail route, so nothing happens; the item is stashed
    // before navigating so the detail screen can pick it up.
    val providerId = content.providerId ?: return
    PendingDetailCache.stash(content)
    // Navigate to detail screen, anchored with provider and type
    this(MangoRoutes.detail(providerId, content.type, content.id))
}

/** Opens the streaming service page of the service [tile] stands for, through this navigator. */
internal fun ((String) -> Unit).openStreamingService(tile: Content) {
    // Tiles whose id maps to no service are ignored.
    val service = serviceOfTileId(tile.id) ?: return
    this(MangoRoutes.streaming(service))
}

/**
 * Soft elliptical glow of [color] around the lower part of the hero: a radial gradient of nine
 * stops falling off as exp(-3·t²), squashed vertically to 0.78 of the screen height.
 */
private fun DrawScope.drawHeroWash(color: Color, alpha: Float, screenHeightPx: Float) {
    // Nothing is drawn when the wash is effectively invisible, which is also the state before any
    // source is set.
    if (alpha <= 0.001f || color.alpha == 0f) return

    // For a 1920 by 1080 canvas on a 1080 px screen: panelBottom 712.8, yRadius 421.2, centre y
    // 1134 (below the bottom edge), xRadius 1536.
    val panelBottom = size.height - 0.34f * screenHeightPx
    val yRadius = 0.78f * screenHeightPx / 2f
    val center = Offset(size.width / 2f, panelBottom + yRadius)
    val xRadius = size.width * 0.8f

    // Stops sit at t = 0, 0.125 … 1; at t = 0.5 the alpha is exp(-0.75) ≈ 0.47 of alpha, and the
    // last stop is forced to 0 because exp(-3) ≈ 0.05 would leave a visible edge.
    val drawStops = Array(9) { i ->
        val t = i / 8f
        t to color.copy(alpha = if (i == 8) 0f else exp(-3f * t * t) * alpha)
    }

    // With the numbers above, 421.2 / 1536 ≈ 0.274.
    val yScale = yRadius / xRadius

    // Scaling only the y axis about the centre squashes the circle of radius xRadius into an
    // ellipse with vertical radius yRadius.
    scale(scaleX = 1f, scaleY = yScale, pivot = center) {
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = drawStops,
                center = center,
                radius = xRadius
            ),
            radius = xRadius,
            center = center
        )
    }
}
