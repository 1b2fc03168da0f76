/*
 * Draws a pill-shaped filter chip on TvFocusSurface. A 50 percent corner radius rounds the ends
 * fully, the fill follows selected, and a local copy of the surface's focus state decides the text
 * weight and colour.
 */
package com.dallevan.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.theme.arcAccent
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/**
 * A round-ended filter chip: accent fill when [selected], bold text while focused. The neighbour
 * requesters override D-pad moves from the pill.
 */
@Composable
fun FilterPill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null,
    leftFocusRequester: FocusRequester? = null,
) {
    // It starts false and changes only through onFocusChanged, which TvFocusSurface calls only
    // when focus actually flips.
    var focused by remember { mutableStateOf(false) }
    // A null focusRequester lets TvFocusSurface create its own. No right neighbour is passed, so
    // Right always uses the default focus search.
    TvFocusSurface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(percent = 50),
        containerColor = if (selected) arcAccent else mangoSurfaceHigh,
        focusRequester = focusRequester,
        upFocusRequester = upFocusRequester,
        downFocusRequester = downFocusRequester,
        leftFocusRequester = leftFocusRequester,
        onFocusChanged = { focused = it },
    ) {
        // Selected wins over focused: a focused selected pill keeps the dark text on the accent.
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (selected || focused) FontWeight.Bold else FontWeight.Medium,
            color = when {
                // Worked through: selected and focused gives bold mangoBackground text, focused
                // but unselected gives bold textPrimary, and neither gives medium-weight
                // textSecondary.
                selected -> mangoBackground
                focused -> textPrimary
                else -> textSecondary
            },
            maxLines = 1,
            overflow = TextOverflow.Clip,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}
