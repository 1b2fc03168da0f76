/*
 * Builds a ranked, horizontally scrolling poster row: a header, then a lazy row that shows a fixed
 * number of placeholders while the list is null, and otherwise pairs each item with a large
 * outlined rank numeral and a content card. Focus is restored through one shared FocusRequester,
 * which is attached only to the card at the last focused index, and that index survives
 * recreation. Up-key presses are caught before the row sees them and handed to the caller.
 * Focusing a card can start an animated scroll, and the N mark is drawn on a canvas and passed
 * into each card's chrome.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dallevan.app.data.model.Content
import com.dallevan.app.ui.components.ContentCard
import com.dallevan.app.ui.components.PosterPlaceholder
import com.dallevan.app.ui.components.ServiceCardStyle
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.textPrimary

import kotlinx.coroutines.launch

/**
 * Number of placeholder posters composed while titles is null.
 */
private const val TOP_TEN_PLACEHOLDERS = 10
const val TOP_TEN_TITLE = "Top 10 Today"
/**
 * Shared by the rank numeral sizing and the card chrome, so numerals and posters scale together.
 */
internal val TOP_TEN_POSTER_WIDTH = 112.dp

/**
 * Draws the N logo mark: two red vertical bars joined by a darker diagonal.
 */
@Composable
fun NetflixN(logoWidth: Dp) {
    // Keeps a 24:40 width-to-height ratio, so a 24.dp logo draws on a 40.dp tall canvas.
    Canvas(modifier = Modifier.size(width = logoWidth, height = logoWidth * 40f / 24f)) {
        val width = size.width
        val height = size.height
        // Each bar takes one third of the width, leaving the middle third for the diagonal.
        val barWidth = width / 3f
        drawRect(
            color = Color(0xFFE50914),
            topLeft = Offset.Zero,
            size = Size(barWidth, height),
        )
        drawRect(
            color = Color(0xFFE50914),
            topLeft = Offset(2f * width / 3f, 0f),
            size = Size(barWidth, height),
        )
        // The quadrilateral runs from the top of the left bar to the bottom of the right bar,
        // spanning the middle third and overlapping both bars at their ends.
        val diagonal = Path().apply {
            moveTo(0f, 0f)
            lineTo(barWidth, 0f)
            lineTo(width, height)
            lineTo(2f * width / 3f, height)
            close()
        }
        // Drawn after both bars so the diagonal paints over them where they overlap.
        drawPath(diagonal, Color(0xFFB1060F))
    }
}

/**
 * Draws the rank as outlined digits in a box that reserves less width than the glyphs need, so the
 * last digit extends under the poster that follows it in the parent Row.
 */
@Composable
private fun RankNumber(rank: Int, posterWidth: Dp) {
    val density = LocalDensity.current
    val rankText = rank.toString()
    // Font size is 1.5 times the poster width (168.dp for 112.dp). Converting through density with
    // toSp divides by the font scale, so the on-screen size stays tied to dp.
    val fontSize = posterWidth * 1.5f
    // A '1' gets a narrower cell than other digits: 58.24.dp versus 94.08.dp at a 112.dp poster.
    val glyphWidths = rankText.map { glyph ->
        posterWidth * (if (glyph == '1') 0.52f else 0.84f)
    }
    // The widths are summed and 0.2 of the poster width is subtracted. Rank 10 gives 58.24 + 94.08
    // − 22.4 = 129.92.dp, and rank 3 gives 71.68.dp.
    val numberWidth = glyphWidths.fold(0.dp) { total, width -> total + width } -
        posterWidth * 0.2f
    val textStyle = TextStyle(
        fontSize = with(density) {
            fontSize.toSp()
        },
        fontWeight = FontWeight.Black,
    )
    // The height is 1.2 times the poster width, which is 134.4.dp at 112.dp.
    Box(
        modifier = Modifier
            .width(numberWidth)
            .height(posterWidth * 1.2f),
        contentAlignment = Alignment.TopStart,
    ) {
        // Unbounded wrapping lets the Row measure at its full glyph width despite the narrower
        // box, and start alignment pushes any overflow to the end side.
        Row(
            modifier = Modifier.wrapContentWidth(
                align = Alignment.Start,
                unbounded = true,
            ),
            verticalAlignment = Alignment.Top,
        ) {
            rankText.forEachIndexed { index, glyph ->
                Box(
                    modifier = Modifier
                        .width(glyphWidths[index])
                        .height(posterWidth * 1.2f),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // Unbounded in both axes so the oversized glyph is measured freely rather than
                    // squeezed into its cell. It is bottom-centred, then shifted down by 0.27 of
                    // the poster width (30.24.dp).
                    val glyphModifier = Modifier
                        .wrapContentWidth(
                            align = Alignment.CenterHorizontally,
                            unbounded = true,
                        )
                        .wrapContentHeight(
                            align = Alignment.Bottom,
                            unbounded = true,
                        )
                        .then(Modifier.offset(y = posterWidth * 0.27f))
                    // First pass: a 2.5.dp stroke with round joins draws the outline.
                    Text(
                        text = glyph.toString(),
                        modifier = glyphModifier,
                        softWrap = false,
                        maxLines = 1,
                        style = textStyle.copy(
                            color = Color(0xFF6F6F7A),
                            drawStyle = Stroke(
                                width = with(density) { 2.5.dp.toPx() },
                                join = StrokeJoin.Round,
                            ),
                        ),
                    )
                    // Second pass fills the same glyph with the background colour at the same
                    // position. It covers the inner half of the centred stroke, so only an outer
                    // rim stays visible.
                    Text(
                        text = glyph.toString(),
                        modifier = glyphModifier,
                        softWrap = false,
                        maxLines = 1,
                        style = textStyle.copy(color = mangoBackground),
                    )
                }
            }
        }
    }
}

/** Row of ranked posters with large outlined rank numerals; shows placeholders while [titles] is null. */
@Composable
fun TopTenRow(
    titles: List<Content>?,
    onItemClick: (Content) -> Unit,
    focusRequester: FocusRequester,
    onNavigateUp: () -> Unit,
    sidePadding: Dp = MangoDimens.screenPaddingHorizontal,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit = {},
) {
    // Drives both scrolling and the layout info read when a card gains focus.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Saveable so the card that receives the shared FocusRequester survives recreation.
    var lastFocusedIndex by rememberSaveable { mutableStateOf(0) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = TOP_TEN_TITLE,
            modifier = Modifier.padding(
                horizontal = sidePadding,
                vertical = 12.dp,
            ),
            color = textPrimary,
            style = MaterialTheme.typography.headlineSmall,
        )
        val density = LocalDensity.current
        // Keyed on density so the 20.dp edge margin is converted to pixels again when density
        // changes.
        val edgeSafeBringIntoViewSpec = remember(density) {
            MangoMotion.edgeSafeBringIntoViewSpec(with(density) { 20.dp.toPx() })
        }
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides edgeSafeBringIntoViewSpec,
        ) {
            LazyRow(
                modifier = Modifier.onPreviewKeyEvent { event ->
                    if (event.key == Key.DirectionUp) {
                        // Only KeyDown calls back, but KeyUp is consumed too, so no Up event
                        // reaches the row's own focus handling.
                        if (event.type == KeyEventType.KeyDown) onNavigateUp()
                        true
                    } else {
                        // Other keys pass through to normal focus navigation.
                        false
                    }
                },
                state = listState,
                contentPadding = PaddingValues(
                    horizontal = sidePadding,
                    vertical = 8.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                userScrollEnabled = titles != null,
            ) {
                if (titles == null) {
                    // Placeholders are scaled by the ratio of this row's poster width to the
                    // standard poster width.
                    items(TOP_TEN_PLACEHOLDERS) { PosterPlaceholder(scale = TOP_TEN_POSTER_WIDTH / MangoDimens.posterWidth) }
                } else {
                    // Items are keyed by id, so ids must be unique within the list, because lazy
                    // layouts reject duplicate keys.
                    itemsIndexed(titles, key = { _, item -> item.id }) { index, item ->
                        Row(verticalAlignment = Alignment.Bottom) {
                            // Ranks are 1-based, following list order.
                            RankNumber(
                                rank = index + 1,
                                posterWidth = TOP_TEN_POSTER_WIDTH,
                            )
                            ContentCard(
                                content = item,
                                requester = focusRequester.takeIf {
                                    // Clamping keeps the requester on an existing card when the
                                    // list shrinks: a saved index of 9 with 5 titles gives 4. For
                                    // an empty list no item is composed, so this never runs with a
                                    // negative upper bound.
                                    index == lastFocusedIndex.coerceIn(0, titles.size - 1)
                                },
                                onFocusChanged = { focused ->
                                    if (focused) {
                                        // Recorded before the callback so later recompositions
                                        // move the requester to this card.
                                        lastFocusedIndex = index
                                        onFocused()
                                        // Scroll the focused card into view when it is the
                                        // first one or clipped at the leading edge.
                                        coroutineScope.launch {
                                            // Null when the item is not currently visible.
                                            val itemInfo = listState.layoutInfo.visibleItemsInfo
                                                .find { it.index == index }
                                            // A negative offset means the leading edge is clipped.
                                            // The first item always scrolls back to the start,
                                            // while a missing item counts as offset 0 and does not
                                            // scroll.
                                            if (index == 0 || (itemInfo?.offset ?: 0) < 0) {
                                                listState.animateScrollToItem(index)
                                            }
                                        }
                                    }
                                },
                                onClick = { onItemClick(item) },
                                chrome = ServiceCardStyle(
                                    width = TOP_TEN_POSTER_WIDTH,
                                    wide = false,
                                ) {
                                    // At 24.dp wide the mark is 40.dp tall.
                                    NetflixN(logoWidth = 24.dp)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
