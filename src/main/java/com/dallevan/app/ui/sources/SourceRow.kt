/*
 * Draws one focusable, full-width row of the sources list. The top line holds the stream's title,
 * with a Recommended tag when asked for. Below it come the add-on's description, held to three
 * lines, and the add-on's name. A click goes straight to onClick, and the optional focus requester
 * lets the list send its first focus to one row.
 */
package com.dallevan.app.ui.sources

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.model.Stream
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.ArcAccent
import com.dallevan.app.ui.theme.MangoSurface
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary
import com.dallevan.app.ui.theme.TextTertiary

/** One stream: its name, the add-on's description and the add-on; [recommended] is tagged. */
@Composable
internal fun SourceRow(
    stream: Stream,
    recommended: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    // TvFocusSurface handles focus and the click. The focused scale is only 1.02 because the row
    // already spans the full width.
    TvFocusSurface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        focusedScale = 1.02f,
        containerColor = MangoSurface,
        focusRequester = focusRequester,
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no stream name the provider stands in as the title, so the provider's name
                // can show twice: here and on the bottom line.
                Text(
                    stream.name ?: stream.provider,
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The spacer sits inside the branch, so an untagged title has no gap after it.
                if (recommended) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Recommended",
                        color = Color.Black,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.background(ArcAccent, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            // A null description adds no line at all. A long one stops at three lines with an
            // ellipsis.
            stream.description?.let {
                Text(it, color = TextSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // Tertiary colour and the small label style rank the add-on name below the title and
            // the description.
            Text(stream.provider, color = TextTertiary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
