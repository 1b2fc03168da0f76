/*
 * Draws one tappable pill for a recent search query by wrapping a TvFocusSurface. Click runs the
 * query through onSearch and long click removes it through onRemove. Focus uses the
 * mangoSurfaceHigh border and a focused scale of 1f. Inside, a history icon and the query text sit
 * in one padded row, centred vertically.
 */
package com.dallevan.app.ui.search

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textTertiary

/**
 * Draws one pill for a recent query: a click runs it and a long click removes it.
 */
@Composable
internal fun RecentSearchChip(
    term: String,
    onSearch: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) is a percentage, which gives a full pill. Focus neighbours and focus
    // callbacks come with the caller's modifier.
    TvFocusSurface(
        onClick = onSearch,
        onLongClick = onRemove,
        modifier = modifier,
        shape = RoundedCornerShape(50),
        focusedBorderColor = mangoSurfaceHigh,
        focusedScale = 1f,
    ) {
        // Asymmetric padding, 12dp at the start and 16dp at the end, balances the icon on the left
        // against the text edge on the right.
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // read only the query text.
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null,
                tint = textTertiary,
                modifier = Modifier.size(16.dp),
            )
            // Keeps an 8dp gap between the icon and the text.
            Spacer(Modifier.width(8.dp))
            // Long queries stay on one line and are cut with an ellipsis at 220dp, so every chip
            // stays a bounded width.
            Text(
                text = term,
                style = MaterialTheme.typography.labelLarge,
                color = textPrimary,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 220.dp),
            )
        }
    }
}
