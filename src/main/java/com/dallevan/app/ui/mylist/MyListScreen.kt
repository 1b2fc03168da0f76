/*
 * Reads the saved titles from the application's my-list repository, turns each into a Content for
 * ContentCard, and lays them out in a LazyColumn of fixed-width rows under a TopNavBar overlaid at
 * the top of the same Box. Until the repository's flow emits, only the nav bar is drawn. After
 * that, an empty list shows EmptyState and a non-empty one shows the grid. Focus starts on the nav
 * bar's selected item, and the nav bar is given the first card's requester as its way down into
 * the grid only when that card exists.
 */
package com.dallevan.app.ui.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.Content
import com.dallevan.app.navigation.routeForNavLabel
import com.dallevan.app.ui.browse.GRID_COLUMNS
import com.dallevan.app.ui.browse.ScreenTitleHeader
import com.dallevan.app.ui.browse.navigateToContent
import com.dallevan.app.ui.components.ContentCard
import com.dallevan.app.ui.components.EmptyState
import com.dallevan.app.ui.home.TopNavBar
import com.dallevan.app.ui.home.rememberNavBarVisible
import com.dallevan.app.ui.theme.MangoBackground
import com.dallevan.app.ui.theme.MangoDimens

/** The titles on my list, newest first, as a poster grid under the top nav; each opens its detail. */
@Composable
fun MyListScreen(onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    // The repository comes from the application container and is looked up once, then kept across
    // recompositions by remember.
    val myList = remember { (context.applicationContext as DalleVanApplication).container.myListRepository }
    // A null starting value stands for "not loaded yet", so the empty message does not flash
    // before the first emission arrives.
    val saved by myList.items.collectAsStateWithLifecycle(initialValue = null)
    val navFocus = remember { FocusRequester() }
    val firstCardFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Runs once on entry and puts focus on the nav bar, not the grid; a failed focus request is
    // swallowed instead of crashing the screen.
    LaunchedEffect(Unit) { runCatching { navFocus.requestFocus() } }

    // A saved item carries what a card shows: id, type, title, poster, provider and watched.
    val titles = saved?.map {
        Content(it.contentId, it.contentType, it.title, posterUrl = it.posterUrl, providerId = it.providerId, watched = it.watched)
    }
    Box(Modifier.fillMaxSize().background(MangoBackground)) {
        // Three cases: titles is null (still loading, nothing but the nav bar), titles is empty
        // (EmptyState), or titles has items (the grid).
        if (titles != null && titles.isEmpty()) {
            EmptyState(
                icon = Icons.Filled.Add,
                title = "Your list is empty",
                message = "Titles you add to My List appear here.",
                modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
            )
        } else if (titles != null) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // The nav bar is drawn over this column, so this spacer of the bar's height keeps
                // the title and first row from starting underneath it.
                item(key = "top_spacer") { Spacer(Modifier.height(MangoDimens.navBarHeight)) }
                item(key = "title") { ScreenTitleHeader("My List") }
                // chunked splits the titles into rows of GRID_COLUMNS each, with the remainder in
                // a shorter last row. With 3 columns, 7 titles give rows of 3, 3 and 1. Keys
                // follow the row position.
                itemsIndexed(titles.chunked(GRID_COLUMNS), key = { index, _ -> "row_$index" }) { index, row ->
                    Row(
                        modifier = Modifier.padding(
                            horizontal = MangoDimens.screenPaddingHorizontal,
                            vertical = MangoDimens.rowSpacing / 2,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(MangoDimens.cardSpacing),
                    ) {
                        // Only the card at row 0, position 0 carries firstCardFocus; every other
                        // card gets null.
                        row.forEachIndexed { cardIndex, content ->
                            ContentCard(
                                content = content,
                                onClick = { navigateToContent(onNavigate, content) },
                                requester = if (index == 0 && cardIndex == 0) firstCardFocus else null,
                            )
                        }
                    }
                }
            }
        }
        // contentFocusRequester is null while loading or empty, because no card is attached to
        // firstCardFocus then. The bar's visibility follows the grid's scroll state.
        TopNavBar(
            true,
            modifier = Modifier.align(Alignment.TopCenter),
            selectedLabel = "My List",
            selectedItemFocusRequester = navFocus,
            contentFocusRequester = if (titles.isNullOrEmpty()) null else firstCardFocus,
            onItemClick = { label -> routeForNavLabel(label)?.let(onNavigate) },
            navBarShown = rememberNavBarVisible(listState),
        )
    }
}
