/*
 * Provides the two shared pieces of every player menu. The first is a full-screen scrim with a
 * fixed-width panel at the right edge, holding a title and the caller's content. The second is a
 * single-line, focusable row for one choice. Panels pass their rows into the scaffold's content
 * slot, so the rows stack under the title with the scaffold's spacing. A row shows a check mark
 * when selected, then an optional trailing composable. A row given a focus requester is the one
 * its panel can move focus to.
 */
package com.dallevan.app.ui.player.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.mangoBackgroundElevated
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary

/** A player menu: the video dimmed, and a panel at the right edge with [title] over [content]. */
@Composable
fun MenuOverlayScaffold(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The black fill at 45% alpha covers the whole screen, so the video shows dimmed behind the
    // menu. CenterEnd pins the panel to the right edge.
    Box(
        modifier = modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The panel is 440dp wide, full height and nearly opaque. It runs content in ColumnScope,
        // so callers can use column modifiers such as weight.
        Column(
            modifier = Modifier
                .width(440.dp)
                .fillMaxHeight()
                .background(mangoBackgroundElevated.copy(alpha = 0.97f))
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The title always comes first, then the caller's content, spaced 16dp apart.
            Text(title, color = textPrimary, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

/** One focusable row of a player menu, with a check mark when [isSelected]. */
@Composable
fun MenuOptionRow(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
) {
    // The row spans the panel's width with 10dp corners. Its focus look is set through
    // TvFocusSurface's parameters, with mangoSurfaceHigh as the focused container colour.
    TvFocusSurface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        focusedScale = 1f,
        glow = false,
        focusedContainerColor = mangoSurfaceHigh,
        focusRequester = focusRequester,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) lets the label take the width that is left, which keeps the check mark
            // and trailing content at the right end. Long labels are cut to one line with an
            // ellipsis.
            Text(
                text,
                modifier = Modifier.weight(1f),
                color = textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The check mark comes before any trailing content, so a row can show both.
            if (isSelected) Icon(Icons.Filled.Check, contentDescription = "Selected", tint = textPrimary, modifier = Modifier.size(20.dp))
            trailing?.invoke()
        }
    }
}
