package com.dallevan.app.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dallevan.app.ui.components.PosterPlaceholder
import com.dallevan.app.ui.components.WidePlaceholder

/**
 * A loading row of the grid. Half of rowGap above and below each row adds up to one full rowGap
 * between rows.
 */
@Composable
internal fun RowsBrowseGridPlaceholder(
    sidePadding: Dp,
    rowGap: Dp,
    gap: Dp,
    columns: Int,
    servicePage: Boolean,
    wideWidth: Dp,
    posterScale: Float,
) {
    Row(
        modifier = Modifier.padding(horizontal = sidePadding, vertical = rowGap / 2),
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        // Exactly `columns` placeholders per row keep the loading row as wide as the grid; zero
        // columns gives an empty row.
        repeat(columns) {
            if (servicePage) {
                WidePlaceholder(width = wideWidth)
            } else {
                PosterPlaceholder(posterScale)
            }
        }
    }
}
