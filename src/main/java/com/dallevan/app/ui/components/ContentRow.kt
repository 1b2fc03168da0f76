/*
 * Renders one home section as a header followed by a horizontally scrolling lazy list of
 * ContentCard items. The outer Column measures its own width into rowWidthPx, which feeds every
 * card's fixedWidth. It also reports whether focus is anywhere inside the row through
 * onRowFocusChanged. The header is the section title, except for STREAMING_SERVICES sections,
 * which get a plain gap instead. Cards are keyed by content id, only the card at targetItemIndex
 * receives the FocusRequester, and each card reports its index when it gains focus. When
 * onNavigateUpPastRow is supplied, the row consumes Up key presses itself.
 */
package com.dallevan.app.ui.components

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.model.RowStyle
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.textPrimary

/**
 * A horizontally scrolling row of content cards.
 */
@Composable
fun ContentRow(
    section: HomeSection,
    onItemClick: (Content) -> Unit,
    modifier: Modifier = Modifier,
    /** When non-null, pressing Up on this row invokes the callback instead of moving focus. */
    onNavigateUpPastRow: (() -> Unit)? = null,
    compact: Boolean = false,
    posterScale: Float = 1f,
    onRowFocusChanged: (Boolean) -> Unit = {},
    /** Assigned to exactly one card when [targetItemIndex] matches. */
    firstItemFocusRequester: FocusRequester? = null,
    targetItemIndex: Int = 0,
    onItemFocusChanged: (Int) -> Unit = {},
    listState: LazyListState = rememberLazyListState(),
) {
    // Starts at 0 before the first layout pass; onSizeChanged writes the measured pixel width,
    // which recomposes the row so the cards get a real width.
    var rowWidthPx by remember { mutableIntStateOf(0) }
    // Converted with the current density, so 1920 px at density 2 becomes 960 dp; this stays 0 dp
    // until the row has been measured.
    val rowWidthDp = with(LocalDensity.current) { rowWidthPx.toDp() }

    // hasFocus stays true while any card inside holds focus, so moving between cards does not
    // report a loss. The row takes the full width, so tiles sized from it don't shrink it.
    Column(
        modifier = modifier.fillMaxWidth().onSizeChanged { rowWidthPx = it.width }
            .onFocusChanged { onRowFocusChanged(it.hasFocus) },
    ) {
        // Streaming provider rows skip the section header.
        if (section.style == RowStyle.STREAMING_SERVICES) {
            // Keeps 12 dp of vertical space above the cards in place of a title.
            Spacer(modifier = Modifier.height(12.dp))
        } else {
            // Compact mode uses a smaller type style and halves the vertical padding, from 12 dp
            // to 6 dp.
            Text(
                text = section.title,
                style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
                color = textPrimary,
                modifier = Modifier.padding(
                    horizontal = MangoDimens.screenPaddingHorizontal,
                    vertical = if (compact) 6.dp else 12.dp,
                ),
            )
        }

        // Reserve ~20dp of margin at the row edges when bringing focused cards into view.
        val density = LocalDensity.current
        // Keyed on density so the pixel margin is recomputed if density changes; for example, 20
        // dp at density 2 gives 40 px.
        val peekSpec = remember(density) {
            MangoMotion.edgeSafeBringIntoViewSpec(peekPx = with(density) { 20.dp.toPx() })
        }

        // Scopes the edge-margin spec to bring-into-view requests from inside this LazyRow, such
        // as the scrolling that happens when focus moves to a partly hidden card.
        CompositionLocalProvider(LocalBringIntoViewSpec provides peekSpec) {
            LazyRow(
                modifier = if (onNavigateUpPastRow != null) {
                    // A preview handler sees the key event before the focused card does, so the
                    // card never handles Up.
                    Modifier.onPreviewKeyEvent { event ->
                        when (event.key) {
                            Key.DirectionUp -> {
                                // Only KeyDown fires the callback, so one press calls it exactly
                                // once; the matching KeyUp is still consumed below.
                                if (event.type == KeyEventType.KeyDown) {
                                    onNavigateUpPastRow()
                                }
                                // Returning true for both down and up stops the default focus
                                // search from also moving focus upward.
                                true
                            }
                            else -> false
                        }
                    }
                } else {
                    // Without the callback no key handling is added, and Up moves focus through
                    // the normal focus search.
                    Modifier
                },
                state = listState,
                contentPadding = PaddingValues(horizontal = MangoDimens.screenPaddingHorizontal),
                horizontalArrangement = Arrangement.spacedBy((if (compact) 12.dp else MangoDimens.cardSpacing) * posterScale),
            ) {
                // Stable keys let the list keep item state and focus across data changes, and
                // LazyRow rejects duplicate keys, so ids must be unique within a section. Each
                // card's click and focus lambdas are remembered per callback and item or index,
                // and the focus lambda reports only gains, not losses.
                itemsIndexed(
                    items = section.items,
                    key = { _, content -> content.id },
                ) { index, item ->
                    ContentCard(
                        content = item,
                        onClick = remember(onItemClick, item) { { onItemClick(item) } },
                        style = section.style,
                        compact = compact,
                        scale = posterScale,
                        // Explicit width once the row has been measured.
                        fixedWidth = rowWidthDp.takeIf { rowWidthPx > 0 },
                        requester = firstItemFocusRequester.takeIf { index == targetItemIndex },
                        onFocusChanged = remember(onItemFocusChanged, index) {
                            { hasFocus -> if (hasFocus) onItemFocusChanged(index) }
                        },
                    )
                }
            }
        }
    }
}
