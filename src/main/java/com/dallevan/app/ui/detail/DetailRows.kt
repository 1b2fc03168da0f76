/*
 * Builds two horizontal rows for the detail screen: name chips for the cast, and compact cards for
 * related titles. Each row has a title from RowTitle. When the caller gives onUpPress, the row
 * takes the Up key through upPress and does not move focus.
 */
package com.dallevan.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.model.Content
import com.dallevan.app.ui.components.ContentCard
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary

/** The title's cast as a row of name chips. */
@Composable
internal fun CastRow(
    cast: List<String>,
    modifier: Modifier = Modifier,
    onUpPress: (() -> Unit)? = null,
    compact: Boolean = false,
) {
    // The caller's modifier goes on the outer column, so it places the title and the row together.
    Column(modifier) {
        RowTitle("Cast", compact)
        // The row's horizontal content padding matches RowTitle's, so the first chip lines up with
        // the heading.
        LazyRow(
            contentPadding = PaddingValues(horizontal = MangoDimens.screenPaddingHorizontal),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.upPress(onUpPress),
        ) {
            // Names are not keyed, so the same name may appear twice. The chips click to nothing,
            // but TvFocusSurface still plays its default click sound; they are focusable mainly so
            // the D-pad can scroll the row.
            items(cast) { name ->
                TvFocusSurface(onClick = {}, shape = RoundedCornerShape(50), containerColor = mangoSurfaceHigh) {
                    // The compact layout uses 8dp vertical padding and bodyMedium; otherwise it
                    // uses 10dp and titleSmall.
                    Text(
                        name,
                        Modifier.padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 10.dp),
                        color = textPrimary,
                        style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
    }
}

/** Compact cards of [items]; a card opens its title's detail through [onClick]. */
@Composable
internal fun SimilarRow(
    title: String,
    items: List<Content>,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    onUpPress: (() -> Unit)? = null,
) {
    Column(modifier) {
        // This row is always drawn with the compact heading, whatever the screen size.
        RowTitle(title, compact = true)
        LazyRow(
            contentPadding = PaddingValues(horizontal = MangoDimens.screenPaddingHorizontal),
            horizontalArrangement = Arrangement.spacedBy(MangoDimens.cardSpacing),
            modifier = Modifier.upPress(onUpPress),
        ) {
            // Items are keyed by id, so ids must be unique within items; LazyRow rejects a
            // repeated key.
            items(items, key = { it.id }) { item ->
                ContentCard(content = item, onClick = { navigateToContent(onClick, item) }, compact = true)
            }
        }
    }
}

/**
 * Gives both rows a heading with the same horizontal inset as the row content.
 */
@Composable
private fun RowTitle(text: String, compact: Boolean) {
    // A compact heading gets titleLarge with 6dp vertical padding; otherwise it gets headlineSmall
    // with 12dp.
    Text(
        text,
        Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal, vertical = if (compact) 6.dp else 12.dp),
        color = textPrimary,
        style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
    )
}

/** Up on the row calls [onUpPress] instead of moving focus. */
private fun Modifier.upPress(onUpPress: (() -> Unit)?): Modifier =
    if (onUpPress == null) this else onPreviewKeyEvent { event ->
        (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp).also { if (it) onUpPress() }
    }
